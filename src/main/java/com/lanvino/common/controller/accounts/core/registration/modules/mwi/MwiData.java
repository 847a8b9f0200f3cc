package com.lanvino.common.controller.accounts.core.registration.modules.mwi;

/** Message-waiting state of a voicemail box: counts (-1 when unknown) and the yes/no waiting flag. */
class MwiData {
    String mwiWaitingMsg;
    int newMessageCount;
    int savedMessageCount;

    String getMwiWaitingMsg() {
        return mwiWaitingMsg;
    }

    int getNewMessageCount() {
        return newMessageCount;
    }

    int getSavedMessageCount() {
        return savedMessageCount;
    }
}
