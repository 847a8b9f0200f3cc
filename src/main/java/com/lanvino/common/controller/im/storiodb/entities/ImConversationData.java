package com.lanvino.common.controller.im.storiodb.entities;

import com.lanvino.common.controller.im.roomdb.entities.ChatType;

/**
 * A one-on-one (or SMS group) conversation of the owner's IM database. [type] is a ChatType id; [remoteKey] is the
 * buddy key of the other party and [participants] the buddy keys of everyone else (ParticipantsSet format);
 * [accountId] is the local account's user@domain. Deleted conversations wait for the sync server to confirm.
 * (Java, as callers use both isDeleted() and the isDeleted property, and the static helpers.)
 */
public class ImConversationData {
    public enum Kind { Sms, SmsApi, Xmpp, Sip }

    private Long id;
    private int type;
    private String remoteKey = "";
    private String participants;
    private String accountId = "";
    private String displayName;
    private long modTime;
    private boolean deleted;

    public ImConversationData() {}

    public ImConversationData(int type, String remoteKey, String participants, String accountId, String displayName, long modTime) {
        this.type = type;
        this.remoteKey = remoteKey;
        this.participants = participants;
        this.accountId = accountId;
        this.displayName = displayName;
        this.modTime = modTime;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getRemoteKey() { return remoteKey; }
    public void setRemoteKey(String remoteKey) { this.remoteKey = remoteKey; }
    public String getParticipants() { return participants; }
    public void setParticipants(String participants) { this.participants = participants; }
    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public long getModTime() { return modTime; }
    public void setModTime(long modTime) { this.modTime = modTime; }
    public boolean isDeleted() { return deleted; }
    public void setDeleted(boolean deleted) { this.deleted = deleted; }

    public Kind getKind() {
        ChatType chatType = ChatType.typeFromInt(type);
        if (chatType == ChatType.SMS) return Kind.Sms;
        if (chatType == ChatType.SMS_API) return Kind.SmsApi;
        if (chatType == ChatType.SIP) return Kind.Sip;
        return Kind.Xmpp;
    }

    /** The types of IM conversations (SIP and XMPP). */
    public static int[] isIMInts() { return new int[] { ChatType.SIP.getTypeId(), ChatType.XMPP.getTypeId() }; }

    /** The types of SMS conversations. */
    public static int[] isSMSInts() { return new int[] { ChatType.SMS.getTypeId(), ChatType.SMS_API.getTypeId() }; }

    @Override
    public String toString() { return "ImConversationData(" + id + ", " + type + ", " + remoteKey + ")"; }
}
