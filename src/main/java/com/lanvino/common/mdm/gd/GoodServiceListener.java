/*
 * Receives the messaging callbacks defined by IGoodServiceListenerWrapper and only logs them, so
 * no attachment, message or send event changes any state here. Each of the four callbacks checks
 * the client's debug-mode flag first and writes its arguments to the log only when that flag is
 * set.
 */
package com.lanvino.common.mdm.gd;

import com.lanvino.common.mdm.gd.wrapper_interfaces.IGoodServiceListenerWrapper;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.Log;

import java.util.Arrays;

public class GoodServiceListener implements IGoodServiceListenerWrapper {

    private static final String TAG = "GoodServiceListener";

    @Override
    public void onReceivingAttachments(String application, int numberOfAttachments, String requestId) {
        // Nothing happens outside debug mode, so this callback has no effect in normal runs.
        if (BriaGraph.INSTANCE.getClientConfig().isDebugMode())
            Log.d(TAG, "onReceivingAttachments() called with: application = [" + application + "], numberOfAttachments = [" + numberOfAttachments + "], requestId = [" + requestId + "]");
    }

    @Override
    public void onReceivingAttachmentFile(String application, String path, long size, String requestId) {
        if (BriaGraph.INSTANCE.getClientConfig().isDebugMode())
            Log.d(TAG, "onReceivingAttachmentFile() called with: application = [" + application + "], path = [" + path + "], size = [" + size + "], requestId = [" + requestId + "]");
    }

    @Override
    public void onReceiveMessage(String application, Object params, String[] attachments, String requestId) {
        // Attachment arrays go through Arrays.toString so the log shows their contents rather than
        // the array reference.
        if (BriaGraph.INSTANCE.getClientConfig().isDebugMode())
            Log.d(TAG, "onReceiveMessage() called with: application = [" + application + "], params = [" + params + "], attachments = [" + Arrays.toString(attachments) + "], requestId = [" + requestId + "]");
    }

    @Override
    public void onMessageSent(String application, String requestId, String[] attachments) {
        if (BriaGraph.INSTANCE.getClientConfig().isDebugMode())
            Log.d(TAG, "onMessageSent() called with: application = [" + application + "], requestId = [" + requestId + "], attachments = [" + Arrays.toString(attachments) + "]");
    }
}
