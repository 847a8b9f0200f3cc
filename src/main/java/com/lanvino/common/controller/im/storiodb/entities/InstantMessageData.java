package com.lanvino.common.controller.im.storiodb.entities;

/**
 * One message of a one-on-one conversation: text, or a file transfer (with [filePath] the sent or received file).
 * [status] is an ImStatusData code; [externalId] the id the network knows it by; [serverId] and [syncRev] the sync
 * server's (0 until synced). [swiped]: its notification was dismissed. Times are epoch ms.
 */
public class InstantMessageData {
    private Long id;
    private long conversationId;
    private String externalId = "";
    private long serverId;
    private long syncRev;
    private int status;
    private String message = "";
    private long time;
    private long modTime;
    private boolean deleted;
    private boolean swiped;
    private String filePath = "";
    private long fileSize;

    public InstantMessageData() {}

    public InstantMessageData(long conversationId, String externalId, int status, String message, long time) {
        this.conversationId = conversationId;
        this.externalId = externalId;
        this.status = status;
        this.message = message;
        this.time = time;
        this.modTime = time;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public long getConversationId() { return conversationId; }
    public void setConversationId(long conversationId) { this.conversationId = conversationId; }
    public String getExternalId() { return externalId; }
    public void setExternalId(String externalId) { this.externalId = externalId; }
    public long getServerId() { return serverId; }
    public void setServerId(long serverId) { this.serverId = serverId; }
    public long getSyncRev() { return syncRev; }
    public void setSyncRev(long syncRev) { this.syncRev = syncRev; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public long getModTime() { return modTime; }
    public void setModTime(long modTime) { this.modTime = modTime; }
    public boolean isDeleted() { return deleted; }
    public void setDeleted(boolean deleted) { this.deleted = deleted; }
    public boolean isSwiped() { return swiped; }
    public void setSwiped(boolean swiped) { this.swiped = swiped; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public long getFileSize() { return fileSize; }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }

    public boolean isRead() {
        for (int unread : getUnreadInts()) if (unread == status) return false;
        return true;
    }

    /** The sync server has it. */
    public boolean isAlreadySynced() { return serverId != 0; }

    /** The statuses of unread messages. */
    public static int[] getUnreadInts() { return new int[] { ImStatusData.INCOMING_UNREAD, ImStatusData.INCOMING_FT_UNREAD }; }

    /** The statuses of file transfers still under way. */
    public static int[] getUnfinishedFTInts() {
        return new int[] { ImStatusData.INCOMING_FT_UNREAD, ImStatusData.INCOMING_FT_OFFERED, ImStatusData.INCOMING_FT_RECEIVING, ImStatusData.OUTGOING_FT_WAITING };
    }

    @Override
    public String toString() { return "InstantMessageData(" + id + ", " + conversationId + ", " + externalId + ", " + status + ")"; }
}
