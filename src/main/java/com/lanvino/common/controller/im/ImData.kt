package com.lanvino.common.controller.im

import android.app.Application
import android.text.TextUtils

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.im.remotestorage.AddImItem
import com.lanvino.common.controller.im.remotestorage.FetchMoreMessages
import com.lanvino.common.controller.im.remotestorage.RemoveConItem
import com.lanvino.common.controller.im.remotestorage.RemoveImItems
import com.lanvino.common.controller.im.remotestorage.SyncModule
import com.lanvino.common.controller.im.remotestorage.SyncTask
import com.lanvino.common.controller.im.remotestorage.UpdateConAsSeen
import com.lanvino.common.controller.im.remotestorage.UpdateImsAsSeen
import com.lanvino.common.controller.im.remotestorage.UpdateOutgoingImStatus
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.messagingandpresence.ChatRooms
import com.lanvino.common.messagingandpresence.MessagingAndPresence
import com.lanvino.common.messagingandpresence.Sms
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.util.Log

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.Flowables
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.ScheduledExecutorService

import kotlinx.coroutines.rx2.asFlowable

class ImData private constructor(
    private val application: Application,
    private val imExecutorService: ScheduledExecutorService,
    private val mSettings: Settings,
    private val mAccounts: IAccounts,
    private val messagingAndPresence: MessagingAndPresence,
    private val sms: Sms,
    private val chatRooms: ChatRooms,
    private val groupChat: GroupChat
) {
    val chatRepo: ChatRepoImpl
    private val mLocalStorage: ImLocalStorage = ImLocalStorage(application, imExecutorService, mSettings, mAccounts)
    /**
     * Replays the latest storage to new subscribers. Each onNext, even with the same instance,
     * makes switchMap-based streams resubscribe.
     */
    private val mLocalStorageSubject: BehaviorSubject<ImLocalStorage> = BehaviorSubject.create()
    private val remotes: MutableList<SyncModule> = ArrayList()
    private val settingsOwnerObserver: ISettingsOwnerObserver

    /**
     * Looked up from the graph on every access rather than cached.
     */
    private val chatApi: ChatApi
        get() = BriaGraph.chatApi

    private fun destroy() {
        mSettings.detachOwnerObserver(settingsOwnerObserver)
        mLocalStorage.destroy()
    }

    val localStorage: ImLocalStorage
        get() = mLocalStorage

    /**
     * Runs on every owner switch. The chat repo is re-pointed first, then the same storage
     * instance is re-emitted so that every stream built with switchMap on the subject drops its
     * old subscription and subscribes again. Last, each attached sync module gets its storage
     * provider again.
     */
    private fun notifyLocalStorageChanged(owner: String) {
        chatRepo.changeOwner(owner)
        mLocalStorageSubject.onNext(mLocalStorage)
        for (module in remotes) {
            module.initStorage { mLocalStorage }
        }
    }

    private var mLastAddedMessage: InstantMessageData? = null

    init {
        // Kept in a field because the settings only hold a weak reference to it
        settingsOwnerObserver = object : ISettingsOwnerObserver {
            // Goes back through getInstance rather than touching this object directly. When the
            // stored owner differs, that re-points the live instance. After destroyInstance has
            // run, it builds a fresh one instead.
            override fun onOwnerChanged() {
                getInstance(
                    application = application,
                    settings = mSettings,
                    accounts = mAccounts,
                    imExecutorService = imExecutorService,
                    messagingAndPresence = messagingAndPresence,
                    sms = sms,
                    chatRooms = chatRooms,
                    groupChat = groupChat
                )
            }
        }
        mSettings.attachWeakOwnerObserver(settingsOwnerObserver)
        // Must be assigned before notifyLocalStorageChanged below, because that method calls
        // chatRepo.changeOwner.
        chatRepo = ChatRepoImpl(application, mSettings.owner, imExecutorService)
        notifyLocalStorageChanged(mSettings.owner)
    }

    fun addConversationBlocking(conversation: ImConversationData): Long {
        return mLocalStorage.addConversationNew(conversation)
    }

    /**
     * The last-added message is recorded before the storage write. The remote AddImItem is sent
     * only from the storage callback, so it never goes out before the local add reports back.
     */
    fun addMessageBlocking(im: InstantMessageData, sendToRemotes: Boolean = true) {
        mLastAddedMessage = im
        mLocalStorage.addMessageBlocking(im) {
            if (sendToRemotes) {
                this.sendToRemotes(AddImItem(im))
            }
        }
    }

    fun updateMessageSyncedSynchronously(im: InstantMessageData) {
        // Only statuses in the sync-ready list reach the remotes. An already-synced message sends
        // a status update, and any other sends a full add.
        if (ImStatusData.OUTGOING_SYNC_READY_STATE_LIST.contains(im.status)) {
            sendToRemotes(if (im.isAlreadySynced) UpdateOutgoingImStatus(im) else AddImItem(im))
        }
        mLocalStorage.updateMessageSynchronously(im)
    }

    fun updateMessageSynced(im: InstantMessageData) {
        if (ImStatusData.OUTGOING_SYNC_READY_STATE_LIST.contains(im.status)) {
            sendToRemotes(if (im.isAlreadySynced) UpdateOutgoingImStatus(im) else AddImItem(im))
        }
        mLocalStorage.updateMessage(im)
    }

    fun updateMessageNotSyncedSynchronously(im: InstantMessageData) = mLocalStorage.updateMessageSynchronously(im)

    fun updateMessagesNotSynced(listIm: List<InstantMessageData>) = mLocalStorage.updateMessages(listIm)

    fun updateConversation(conversation: ImConversationData) {
        mLocalStorage.updateConversation(conversation)
    }

    fun removeConversation(conversation: ImConversationData) {
        sendToRemotes(RemoveConItem(conversation))
        mLocalStorage.removeConversation(conversation)
    }

    /**
     * The remote removal is sent in every case. Locally, with remote sync on, the messages are
     * only marked deleted. Otherwise they are removed.
     */
    fun removeBulkMessages(listIm: List<InstantMessageData>) {
        sendToRemotes(RemoveImItems(listIm))
        if (mSettings.getBool(ESetting.FeatureRemoteSync)) {
            mLocalStorage.markMessagesAsDeleted(listIm)
        } else {
            mLocalStorage.removeMessagesNonBlocking(listIm)
        }
    }

    fun markMessagesRead(listIm: List<InstantMessageData>) {
        chatApi.notifyMessagesRead(listIm)
        mLocalStorage.markMessagesRead(listIm)
        sendToRemotes(UpdateImsAsSeen(listIm))
    }

    /**
     * Returns with no notification or remote task when the conversation is missing or has no
     * unread messages. Otherwise the remote is told the whole conversation is seen, not each
     * message.
     */
    fun markMessagesRead(conversationId: Long) {
        val conversation = mLocalStorage.getConversationById(conversationId)
        if (conversation == null) {
            Log.bug("ImData", "Unable to find conversation with id: $conversationId")
            return
        }

        val listIm = mLocalStorage.getUnreadMessagesForConversation(conversationId)
        if (listIm.isEmpty()) {
            return
        }

        chatApi.notifyMessagesRead(listIm)
        sendToRemotes(UpdateConAsSeen(conversation))
        mLocalStorage.markMessagesRead(conversation)
    }

    fun getConversationById(conversationId: Long): ImConversationData? {
        return mLocalStorage.getConversationById(conversationId)
    }

    /**
     * Returns null when the id has no matching room or conversation.
     */
    fun getConversation(conversationId: ConversationId): Conversation? {
        return when(conversationId) {
            is ConversationId.ChatRoomId -> chatRepo.getChatRoom(conversationId.id)?.let { chatRoom -> Conversation.ChatRoom(chatRoom) }
            is ConversationId.OneOnOneId -> mLocalStorage.getConversationById(conversationId.id)?.let { oneOneOne -> Conversation.OneOnOne(oneOneOne) }
        }
    }


    fun getConversationByParticipants(participants: String): ImConversationData? = mLocalStorage.getConversationByParticipants(participants)


    fun getConversationByRemoteKeyAndType(remoteKey : String, sessionType: Int) : ImConversationData? = mLocalStorage.getConversationByRemoteKeyAndType(remoteKey,sessionType)

    fun getMessageByExternalId(externalId: String) = mLocalStorage.getMessageByExternalId(externalId)

    fun getMessageById(id: Long) = mLocalStorage.getMessageById(id)

    fun getLastMessageForConversation(conversationId: Long): InstantMessageData? {
        return mLocalStorage.getLastMessageForConversation(conversationId)
    }

    /**
     * The remote fetch is fire-and-forget. The result always comes from local storage as it stands
     * now. An offset of 0 marks the fetch as a first page.
     */
    fun getNMessageWithOffsetForConversation(conversationId: Long, offset: Int, numberOfMessages: Int): List<InstantMessageData> {
        if (mSettings.getBool(ESetting.FeatureRemoteSync)) {
            val con = getConversationById(conversationId)
            if (con != null) {
                sendToRemotes(FetchMoreMessages(con, offset, numberOfMessages, offset == 0))
            }
        }
        return mLocalStorage.getNMessageWithOffsetForConversation(conversationId, offset, numberOfMessages)
    }

    fun getNumberOfUnreadMessagesForConversation(conversationId: Long): Int {
        return mLocalStorage.getNumberOfUnreadMessagesForConversation(conversationId)
    }

    /**
     * The set drops session types that appear in both lists. With both IM and SMS off, the type
     * array is empty.
     */
    fun getNumberOfOneToOneUnreadMessages(): Int {
        val linkedHashSet = linkedSetOf<Int>()
        if (mSettings.getBool(ESetting.ImPresence)) {
            linkedHashSet.addAll(ImConversationData.isIMInts().toList())
        }
        if (mSettings.getBool(ESetting.Sms)) {
            linkedHashSet.addAll(ImConversationData.isSMSInts().toList())
        }
        val sessionTypes = linkedHashSet.toIntArray()
        val status = InstantMessageData.getUnreadInts()
        return mLocalStorage.getNumberOfMessages(sessionTypes, status, 0)
    }

    /**
     * While SMS is disabled the count is forced to 0. Nothing is emitted until both sources have
     * emitted once.
     */
    fun getUnreadSmsThreadCountFlowable(): Flowable<Int> {
        val threadCountFlowable = mLocalStorageSubject.toFlowable(BackpressureStrategy.LATEST)
            .switchMap { it.getUnreadSmsThreadCountFlowable() }
        return Flowables.combineLatest(
            sms.isEnabledStateFlow().asFlowable(),
            threadCountFlowable
        ) { isEnabled, count -> if (isEnabled) count else 0 }
    }

    fun getUnreadImThreadCountFlowable(): Flowable<Int> {
        val threadCountFlowable: Flowable<Int> =
            mLocalStorageSubject.toFlowable(BackpressureStrategy.LATEST)
                .switchMap { it.getUnreadImThreadCountFlowable() }
        return Flowables.combineLatest(
            messagingAndPresence.isEnabledStateFlow.asFlowable(),
            threadCountFlowable
        ) { isEnabled, count -> if (isEnabled) count else 0 }
    }

    fun getUnreadRoomCountFlowable(): Flowable<Int> {
        val threadCountFlowable = chatRepo.getUnreadNonCollabThreadCountFlowable()
        return Flowables.combineLatest(
            chatRooms.areEnabledStateFlow.asFlowable(),
            threadCountFlowable
        ) { areEnabled, count -> if (areEnabled) count else 0 }
    }

    fun getUnreadGroupChatThreadCountFlowable(): Flowable<Int> {
        val threadCountFlowable = chatRepo.getUnreadGroupChatThreadCountFlowable()
        return Flowables.combineLatest(
            messagingAndPresence.isEnabledStateFlow.asFlowable(),
            threadCountFlowable
        ) { isEnabled, count -> if (isEnabled) count else 0 }
    }

    /**
     * Sum of the four per-kind counts, each already 0 when its feature is off. For example, 2 IM +
     * 1 SMS + 0 + 3 gives 6. No value arrives until all four have emitted.
     */
    fun getNumberOfUnreadThreadsFlowable(): Flowable<Int> {
        return Flowables.combineLatest(
            getUnreadImThreadCountFlowable(),
            getUnreadSmsThreadCountFlowable(),
            getUnreadGroupChatThreadCountFlowable(),
            getUnreadRoomCountFlowable()
        ) { im, sms, groupChat, rooms -> im + sms + groupChat + rooms }
    }

    /**
     * The last branch is taken whenever IM presence is off, whatever the SMS setting says.
     */
    fun getUnreadNotSwipedMessagesRx(): Single<List<InstantMessageData>> {
        return when {
            mSettings.getBool(ESetting.ImPresence) && mSettings.getBool(ESetting.Sms) -> mLocalStorage.getUnreadMessagesNotSwiped()
            mSettings.getBool(ESetting.ImPresence) -> mLocalStorage.getUnreadIMsNotSwiped()
            else -> mLocalStorage.getUnreadSMSsNotSwiped()
        }
    }

    class UnreadNotSwipedMessages(
        val oneOnOneMessages: List<InstantMessageData>,
        val groupChatMessages: List<Message>
    )

    /**
     * The group chat messages are read synchronously inside map, on whatever thread delivers the
     * one-on-one result.
     */
    fun getUnreadNotSwipedMessagesWithGroupChatSingle(): Single<UnreadNotSwipedMessages>  =
        getUnreadNotSwipedMessagesRx().map { instantMessageDatas ->
            UnreadNotSwipedMessages(
                oneOnOneMessages = instantMessageDatas,
                groupChatMessages = chatRepo.getUnreadNotSwipedGroupChatMessages()
            )
        }

    fun getUnreadMessagesForConversation(conversationId: Long) =
        mLocalStorage.getUnreadMessagesForConversation(conversationId)

    fun getAllConversationsForPeopleTab(): List<Conversation> {
        val oneOnOnes: List<Conversation> = mLocalStorage.allImConversationsByModTime.map {
            Conversation.OneOnOne(it)
        }
        val groupChats: List<Conversation> =
        if (groupChat.isEnabled) { chatRepo.getAllGroupChats().map {
            Conversation.ChatRoom(it) } } else { listOf<Conversation.ChatRoom>() }
        // Group chats are left out while group chat is disabled. The merged list is sorted newest
        // first by last modification.
        return (oneOnOnes + groupChats).sortedByDescending { it.lastModified }
    }

    val allSmsConversationsByModTime: List<ImConversationData>
        get() = mLocalStorage.getAllSmsConversationsByModTime()

    fun getAllConversationsByType(chatType: ChatType) =
        mLocalStorage.getAllConversationsByType(chatType.typeId)

    fun getUnfinishedFileTransfers(): MutableList<InstantMessageData> = mLocalStorage.getUnfinishedFileTransfers().toMutableList()
    fun getAllTextMessagesForConversationWithErrorStatus(conversationId: Long) =
        mLocalStorage.getAllTextMessagesForConversationWithErrorStatus(conversationId)

    fun getMessagesAdded(): Observable<List<InstantMessageData>?> {
        return mLocalStorageSubject.switchMap { it.messagesAdded() }
    }



    fun getMessagesRemoved(): Observable<List<InstantMessageData>?> {
        return mLocalStorageSubject.switchMap { it.messagesRemoved() }
    }

    fun getMessagesRead(): Observable<List<InstantMessageData>?> {
        return mLocalStorageSubject.switchMap { it.messagesRead() }
    }

    fun getMessagesUpdated(): Observable<List<InstantMessageData>?> {
        return mLocalStorageSubject.switchMap { it.messagesUpdated() }
    }

    val conversationAdded: Observable<ImConversationData?>
        get() = mLocalStorageSubject.switchMap { obj: ImLocalStorage -> obj.conversationAdded() }
    val conversationRemoved: Observable<ImConversationData?>
        get() = mLocalStorageSubject.switchMap { obj: ImLocalStorage -> obj.conversationRemoved() }
    val lastAddedMessage: InstantMessageData?
        get() = mLastAddedMessage

    /**
     * The storage provider is set before the module joins the list, so no attached module lacks
     * one. The list allows duplicates, so attaching the same module twice makes it run each task
     * twice. Detaching removes one entry.
     */
    fun attachSyncModule(module: SyncModule) {
        module.initStorage { mLocalStorage }
        remotes.add(module)
    }

    fun detachSyncModule(module: SyncModule) {
        remotes.remove(module)
    }

    /**
     * With no modules attached, the task is dropped. It is reported as a bug only when remote sync
     * is on for at least one account, or the SMS API feature is on.
     */
    fun sendToRemotes(task: SyncTask) {
        if (remotes.isNotEmpty()) {
            for (m in remotes) {
                m.execute(task)
            }
        } else {
            var hasRemoteAccounts = false
            if (mSettings.getBool(ESetting.FeatureRemoteSync)) {
                val accounts = mAccounts.getAccounts { account -> account.getBool(EAccountSetting.RemoteSyncEnabled) }
                hasRemoteAccounts = accounts.isNotEmpty()
            }

            if (hasRemoteAccounts || mSettings.getBool(ESetting.FeatureSMSApi)) {
                Log.bug("ImData", "No remotes but task is received! Task: ${task::class.java}")
            }
        }
    }

    val conversationIdsFlowable: Flowable<Set<Long>>
        get() = mLocalStorageSubject.toFlowable(BackpressureStrategy.LATEST)
            .switchMap { it.getConversationIdsFlowable() }

    fun trackAllOneOnOneConversationChanges(): Flowable<GenericSignal> {
        // switchMap follows the database flowable, so tracking moves to a new database when one is
        // emitted.
        return mLocalStorage.ownedImDatabase.flowable.switchMap {
            it.getConversationDao().trackAllConversationChanges()
        }.map { GenericSignal }
    }

    fun trackAllOneOnOneMessageChanges(): Flowable<GenericSignal> {
        return mLocalStorage.ownedImDatabase.flowable.switchMap {
            it.getMessageDao().trackAllMessageChanges()
        }.map { GenericSignal }
    }

    /**
     * The merged signals carry no payload. Any room, room message, one-on-one conversation or
     * message change emits a GenericSignal.
     */
    fun trackAll(): Flowable<GenericSignal> {
        return chatRepo.trackAllRoomChanges()
            .mergeWith(chatRepo.trackAllMessageChanges())
            .mergeWith(trackAllOneOnOneChanges())
    }

    fun trackAllOneOnOneChanges(): Flowable<GenericSignal> {
        return trackAllOneOnOneConversationChanges()
            .mergeWith(trackAllOneOnOneMessageChanges())
    }

    fun getMessage(id: ConversationMessageId): ConversationMessage? {
        return when (id) {
            is ConversationMessageId.OneOnOneId -> localStorage.getMessageById(id.id)?.let { ConversationMessage.OneOnOne(it) }
            is ConversationMessageId.ChatRoomId -> chatRepo.getMessageByIdSynchronously(id.id)?.let { ConversationMessage.ChatRoom(it) }
        }
    }

    /**
     * Chat room messages are updated in the repo only. No sync task is sent for them.
     */
    fun updateMessageSynced(message: ConversationMessage) {
        when (message) {
            is ConversationMessage.OneOnOne -> updateMessageSynced(message.entity)
            is ConversationMessage.ChatRoom -> chatRepo.updateMessages(listOf(message.entity))
        }
    }

    fun updateMessageSyncedSynchronously(message: ConversationMessage) {
        when (message) {
            is ConversationMessage.OneOnOne -> updateMessageSyncedSynchronously(message.entity)
            is ConversationMessage.ChatRoom -> chatRepo.updateMessages(listOf(message.entity))
        }
    }

    /**
     * Emits the union of both id sets, only after each source has emitted once.
     */
    fun getAllConversationIdsFlowable(): Flowable<Set<ConversationId>> {
        return Flowables.combineLatest(
            chatRepo.getRoomIdsFlowable().map { it.map { ConversationId.ChatRoomId(it) }.toSet() },
            conversationIdsFlowable.map { it.map { ConversationId.OneOnOneId(it) }.toSet() }
        ).map { (rooms, oneOnOnes) -> rooms + oneOnOnes }
    }

    /**
     * One-on-one inserts are stored without sending anything to the sync modules.
     */
    fun insertSynchronously(message: ConversationMessage) {
        when (message) {
            is ConversationMessage.OneOnOne -> addMessageBlocking(message.entity, false)
            is ConversationMessage.ChatRoom -> chatRepo.addMessage(message.entity)
        }
    }

    fun getCpFileShareMessagesToAutoDownload(): Flowable<ConversationMessage> {
        return Flowable.merge(
            chatRepo.getCpFileShareMessagesToAutoDownload().map { ConversationMessage.ChatRoom(it) },
            localStorage.getCpFileShareMessagesToAutoDownload().map { ConversationMessage.OneOnOne(it) }
        )
    }

    companion object {
        private var mInstance: ImData? = null
        private var mOwner: String? = null
        private val mLock = Any()

        fun getInstance(
            application: Application,
            settings: Settings,
            accounts: IAccounts,
            imExecutorService: ScheduledExecutorService,
            messagingAndPresence: MessagingAndPresence,
            sms: Sms,
            chatRooms: ChatRooms,
            groupChat: GroupChat
        ): ImData {
            // The first call creates the instance and records the owner. Later calls ignore every
            // argument except the owner. A different owner re-points the existing instance instead
            // of replacing it.
            if (mInstance == null) {
                synchronized(mLock) {
                    if (mInstance == null) {
                        mOwner = settings.owner
                        mInstance = ImData(
                            application = application,
                            imExecutorService = imExecutorService,
                            mSettings = settings,
                            mAccounts = accounts,
                            messagingAndPresence = messagingAndPresence,
                            sms = sms,
                            chatRooms = chatRooms,
                            groupChat = groupChat
                        )
                    }
                }
            } else if (!TextUtils.equals(mOwner, settings.owner)) {
                mOwner = settings.owner
                mInstance!!.notifyLocalStorageChanged(settings.owner)
            }
            return mInstance!!
        }

        /**
         * Throws if no instance exists, so it must follow getInstance. A later getInstance call
         * builds a new instance.
         */
        fun destroyInstance() {
            mInstance!!.destroy()
            mInstance = null
        }
    }

}
