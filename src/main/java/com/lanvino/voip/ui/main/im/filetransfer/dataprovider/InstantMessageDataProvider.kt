/*
 * Keeps the ordered list of chat items for one conversation, either a one-on-one conversation or a
 * chat room, and turns database, upload and download changes into updated lists for the UI. Every
 * change arrives as an Event paired with converted items. Manual requests go through the publish
 * processors, and repository callbacks are filtered to the current conversation and converted on
 * imExecutorService. sourceOfMessages merges all of these and applies each event to the shared
 * list, inserting in sorted position and adding date dividers, an unread bar and a group header.
 * It then emits the list, filtered by text when a filter is set. Selection lives both in the items
 * and in selectedIms, and setChatData must be called before loading, because loading reads
 * chatRoom or imConversationData.
 */
package com.lanvino.voip.ui.main.im.filetransfer.dataprovider

import android.content.Context
import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.ConversationMessage
import com.lanvino.common.controller.im.ConversationMessageId
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.im.filetransfer.FileDownloads
import com.lanvino.common.controller.im.filetransfer.FileUpload
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.isFileTransferUnread
import com.lanvino.common.controller.im.storiodb.entities.isIncomingFT
import com.lanvino.common.controller.im.storiodb.entities.isOutgoingFT
import com.lanvino.common.controller.im.storiodb.entities.isTransfer
import com.lanvino.common.controller.im.storiodb.entities.markRead
import com.lanvino.common.controller.im.util.ImHelper
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.Avatar
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.Log
import com.lanvino.common.xmpp.BareJid
import com.lanvino.voip.ui.main.im.filetransfer.dataprovider.InstantMessageDataProvider.Event.*
import filenamehelper.getExtension
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.PublishProcessor
import io.reactivex.rxkotlin.Flowables
import io.reactivex.rxkotlin.combineLatest
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import snapandsend.itsAnImage

private const val TAG = "InstantMessageDataProvider"

/**
 * Constructor parameters are callbacks into the screen plus the IM, account, buddy and
 * file-transfer services. The callbacks are handed into the file-share items this class builds, so
 * the item buttons act through them, and onListLoaded receives the size of each full reload.
 */
class InstantMessageDataProvider(
        private val mContext: Context,
        private val getString: (id: Int) -> String,
        private val resendMessage: (MessageListItemData) -> Unit,
        private val cancelFileUpload: (FileUpload.Upload) -> Unit,
        private val retryFileUpload: (MessageListItemData) -> Unit,
        private val cancelDownload: (FileDownloads.Info) -> Unit,
        private val onListLoaded: (numberOfLoadedMessages: Int) -> Unit,
        private val imExecutorService: ScheduledExecutorService,
        private val fileUpload: FileUpload,
        private val xmppBuddies: XmppBuddies,
        private val accounts: IAccounts,
        private val fileDownloads: FileDownloads,
        private val startADownload: (ConversationId, ConversationMessageId, String, String) -> Unit,
        private val imData: ImData
) {

    /**
     * Whenever chatRoom is non-null, loading, read marking, deleting and copying take the chat
     * room path, whatever imConversationData holds.
     */
    var chatRoom: ChatRoom? = null
    /**
     * Used for one-on-one conversations. The one-on-one item constructors read it with !!, so
     * converting such a message while it is null throws, and dbListToUIList turns that into an
     * empty batch.
     */
    private var imConversationData: ImConversationData? = null
    val hasConversation: Boolean get() = imConversationData != null || chatRoom != null

    /**
     * Shared, sorted list that every event changes and that is emitted to subscribers. The
     * copy-on-write list lets readers on other threads iterate a snapshot while the executor
     * changes it.
     */
    private var list = CopyOnWriteArrayList<MessageListItemData>()
    val disposables = CompositeDisposable()
    /**
     * Ids of messages dropped as deleted or as local join/leave notices. calculateOffset adds this
     * count so that paging skips database rows that never became items. It is cleared on reload
     * and on clean.
     */
    private val removedMessagesId = HashSet<Long>()
    /**
     * Selected ids in the order they were chosen, kept in step with each item's selected flag by
     * toggleSelection, clearSelection and removeMessagesFromList.
     */
    private val selectedIms = CopyOnWriteArrayList<Long>()
    /**
     * BehaviorSubject starting at 0, so a new subscriber gets the current count at once. It is
     * serialized because counts are pushed both from the caller's thread and from the executor.
     */
    private val mSelectedMessageCountObservable: Subject<Int> = BehaviorSubject.createDefault(0).toSerialized()
    val selectedMessageCountObservable: Observable<Int> get() = mSelectedMessageCountObservable
    val selectedMessagesCount: Int
        get() = selectedIms.size

    /**
     * True only for a one-on-one conversation whose stored type maps to an SMS chat type; false
     * when no one-on-one data is set.
     */
    fun isSms(): Boolean = imConversationData?.let {
        ChatType.typeFromInt(it.type).isSMS()
    } ?: false

    /**
     * True only for a chat room whose type id is PCR_GROUPCHAT; this decides whether
     * sourceOfMessages inserts the group chat header.
     */
    fun isGroupChat(): Boolean = chatRoom?.let {
        it.type == ChatType.PCR_GROUPCHAT.typeId
    } ?: false

    /**
     * Clears the list and selection when the one-on-one conversation currently shown is removed;
     * removals of other conversations are filtered out.
     */
    init {

        disposables.add(
                imData.conversationRemoved
                        .filter {
                            it?.id == imConversationData?.id
                        }.subscribe({
                            clean()
                        }, {
                            Log.fail(TAG, it)
                        })
        )

    }

    /**
     * Size to request on a full reload: real items with dividers excluded, but never fewer than
     * 50, so a reload keeps what paging has loaded. For example, 30 messages plus 4 date dividers
     * give 30, which is raised to 50, while 120 messages give 120. The unread bar and the group
     * header are not filtered out here, so they count too.
     */
    private fun numberOfLoadedMessages() = list
            .filter { it !is MessageListItemData.DateDivider }
            .filter { it !is MessageListItemData.NoMoreMessagesDivider }
            .size.coerceAtLeast(50)

    /**
     * Set when a reload is requested and cleared once the NEW_LIST_EVENT has been processed in
     * sourceOfMessages.
     */
    var loading = AtomicBoolean(false)
    /**
     * Text filter applied at the end of each emission from the event pipeline; a blank value means
     * no filtering.
     */
    var filter = ""

    /**
     * Stores the filter and pushes FILTER_LIST_EVENT. That event changes nothing in the list but
     * makes the pipeline emit again with the new filter applied.
     */
    fun filterData(filter: String) {
        this.filter = filter
        sourceOfNewConversation.onNext(FILTER_LIST_EVENT to emptyList())
    }

    /**
     * Deselects everything first, so the count drops to 0, then queues CLEAN_LIST, which empties
     * the list and the removed-id set on the executor.
     */
    fun clean() {
        Log.d(TAG, "Clean")
        clearSelection()
        cleanData()
    }

    private fun cleanData() {
        Log.d(TAG, "CleanData")
        sourceOfNewConversation.onNext(CLEAN_LIST to listOf())
    }

    /**
     * Resets only when the id derived from the new pair differs from the current one. Passing the
     * same conversation again keeps the loaded list, the pages loaded by scrolling and the
     * selection.
     */
    fun setChatData(imConversationData: ImConversationData?, chatRoom: ChatRoom?) {
        Log.d(TAG, "Set Im Conversation: " +
                "oldId: ${getConversationId(this@InstantMessageDataProvider.imConversationData, this@InstantMessageDataProvider.chatRoom)}, " +
                "new id: ${getConversationId(imConversationData, chatRoom)}")

        if (getConversationId(this@InstantMessageDataProvider.imConversationData, this@InstantMessageDataProvider.chatRoom) !=
                getConversationId(imConversationData, chatRoom)) {
            this.imConversationData = imConversationData
            this.chatRoom = chatRoom
            // Selection is cleared before the reload so that ids from the previous conversation do
            // not stay counted.
            clearSelection()
            reloadConversationMessages()
        }
    }

    /**
     * Marks loading and queues NEW_LIST_EVENT. The database read happens on the executor inside
     * sourceOfMessages, so nothing loads unless that flowable is subscribed.
     */
    fun reloadConversationMessages() {
        Log.d(TAG, "Loading messages...")
        loading.set(true)
        sourceOfNewConversation.onNext(NEW_LIST_EVENT to listOf())
    }

    /**
     * Queues MORE_MESSAGES_EVENT; the next page of 50 older messages is read at the offset
     * computed from what is already loaded.
     */
    fun loadMoreMessages() {
        sourceOfLoadedMoreMessages.onNext(MORE_MESSAGES_EVENT to listOf())
    }

    /**
     * Linear search by id that returns -1 when the id is absent.
     */
    private fun getMessagePosition(messageList: MutableList<MessageListItemData>, messageId: Long): Int {
        return messageList.indexOfFirst { (messageId == it.id) }
    }

    /**
     * Public variant that maps the -1 not-found result to null.
     */
    fun getMessagePosition(id: Long): Int? {
        val messagePosition = getMessagePosition(list, id)
        return if (messagePosition == -1) null else messagePosition
    }

    /**
     * Bounds-checked access; any index outside 0 until size gives null instead of throwing.
     */
    fun getMessageAtPositionOrNull(pos: Int): MessageListItemData? {
        return if (pos in 0 until list.size)
            list[pos]
        else null
    }

    fun getMessageWithId(id: Long): MessageListItemData? {
        return list.firstOrNull { it.id == id }
    }

    /**
     * Inserts one item in sorted position using calculateMessagePosition. An item judged already
     * present is dropped, -1 means append at the end, and any other index is an insertion point.
     */
    private fun addMessageToTheList(messageList: MutableList<MessageListItemData>, message: MessageListItemData) {
        val pair = calculateMessagePosition(messageList, message)
        if (!pair.first) {
            if (pair.second == -1) {
                messageList.add(message)
            } else {
                messageList.add(pair.second, message)
            }
        }
    }

    /**
     * Adds a batch of converted items under this object's lock. Deleted items and local join/leave
     * notices are not shown; their ids go to removedMessagesId instead. The remaining items get
     * link parsing and are inserted unless an item with the same id is already listed, so
     * repeating an add does not duplicate anything.
     */
    @Synchronized
    private fun addMessagesToList(inputList: List<MessageListItemData>, outputList: MutableList<MessageListItemData>, event: Event) {
        removedMessagesId.addAll(
                inputList.asSequence()
                        .filter { it.deleted || it.isJoinedLeavedLocalMessage() }
                        .map { it.id }
                        .toList()
        )
        inputList.filter { !it.deleted && !it.isJoinedLeavedLocalMessage() }
                .forEach {
                    parseLink(it)
                    if (outputList.none { message -> message.id == it.id })
                        addMessageToTheList(outputList, it)
                }
        // The unread bar is only placed on a full reload; later additions and removals just adjust
        // or remove an existing bar through updateOrRemoveUnreadBar.
        if (event == NEW_LIST_EVENT) {
            addUnreadBar(outputList)
        }

        // A page of older messages lands ahead of the existing ones, so the divider pass scans the
        // whole list for it. Other events only scan from the last divider onward.
        addDateTimeDividers(outputList, event == MORE_MESSAGES_EVENT)
    }

    /**
     * Removes each item by id and drops it from the selection, pushing the new count. It then
     * checks whether the item just above the removed slot is a date divider left with no messages
     * under it.
     */
    @Synchronized
    private fun removeMessagesFromList(inputList: List<MessageListItemData>, outputList: MutableList<MessageListItemData>) {
        for (message in inputList) {
            val previousPosition = getMessagePosition(outputList, message.id)
            if (previousPosition >= 0) {
                outputList.removeAt(previousPosition)
            }
            if (selectedIms.contains(message.id)) {
                selectedIms.remove(message.id)
                mSelectedMessageCountObservable.onNext(selectedIms.size)
            }
            // When the id was not found, previousPosition is -1, so index -2 is checked; getOrNull
            // then returns null and nothing is removed.
            checkDateTimeDividers(outputList, previousPosition - 1)
        }
    }


    /**
     * Adds a DateDivider whenever a message falls on a later local day than the message before it.
     * When isMoreMessagesEvent is false, only the tail starting at the last existing divider is
     * scanned. Items with a time of 0 or less are skipped, and each new divider is inserted
     * through addMessageToTheList, which sorts it among the messages.
     */
    private fun addDateTimeDividers(list: MutableList<MessageListItemData>, isMoreMessagesEvent: Boolean) {
        if (list.isEmpty()) {
            return
        }

        val dividers = ArrayList<MessageListItemData>()
        var previous: MessageListItemData? = null
        val iterable = if (!isMoreMessagesEvent) {
            val lastOrNull = list.lastOrNull { it is MessageListItemData.DateDivider }
            list.subList(if (lastOrNull == null) 0 else list.indexOf(lastOrNull), list.size)
        } else list

        iterable.filter { it.time > 0 }.forEach { message ->

            val midnightTime = ImpsUtils.getLocalMidnightTime(message.time)
            // The first scanned message always gets a divider. After that, a divider is needed
            // when the previous time plus 300000 is still below this message's local midnight. For
            // example, a previous time of 1000 and a midnight of 400000 give 301000 < 400000, so a
            // divider is added; with a previous time of 150000 the sum 450000 is not below 400000,
            // so none is added.
            val needsDivider = previous?.let {
                it.time + 300000L < midnightTime
            } ?: true

            // Looking up midnightTime as an id stops a later pass over the same day from adding a
            // second divider when an item with that id is already listed.
            if (needsDivider && getMessagePosition(list, midnightTime) == -1)
                dividers.add(MessageListItemData.DateDivider.build(midnightTime))

            previous = message
        }
        dividers.forEach {
            addMessageToTheList(list, it)
        }
    }

    /**
     * Removes the item at previousPosition only when both it and the item after it are date
     * dividers, which is what remains when a day's only message has just been taken out.
     */
    private fun checkDateTimeDividers(list: MutableList<MessageListItemData>, previousPosition: Int) {
        val divider = list.getOrNull(previousPosition)
        if (divider != null && divider is MessageListItemData.DateDivider &&
                list.getOrNull(previousPosition + 1) is MessageListItemData.DateDivider) {
            list.removeAt(previousPosition)
        }
    }

    /**
     * Builds the unread bar from the unread items. File transfers count as unread by their own
     * transfer state, and other items by isRead.
     */
    private fun addUnreadBar(outputList: MutableList<MessageListItemData>) {
        //no need to add bar If we already have one.
        if (outputList.any { it is MessageListItemData.UnreadMessagesBar }) return

        val unreadMessages = outputList.filter { message ->
            if (message.isTransfer) message.isFileTransferUnread()
            else !message.isRead
        }

        // firstOrNull picks the earliest unread item in list order, which is the item the bar is
        // placed against.
        val lastUnreadMessage = unreadMessages.firstOrNull()
        val size = unreadMessages.size

        //no need to add bar If we don't have any unread messages.
        if (lastUnreadMessage == null) return

        // The bar gets the total unread count and a time one less than that item's time, and is
        // then inserted by comparison like any other item.
        val createdTime = lastUnreadMessage.time - 1
        addMessageToTheList(outputList, MessageListItemData.UnreadMessagesBar.build(size, createdTime))
    }

    /**
     * Keeps the bar accurate after additions or removals. It is removed when nothing follows it or
     * when any outgoing message or transfer appears after it; otherwise its count becomes the
     * number of incoming items after it. For example, bar, incoming, incoming gives 2, while bar,
     * incoming, outgoing removes the bar.
     */
    @Synchronized
    private fun updateOrRemoveUnreadBar(list: MutableList<MessageListItemData>) {
        val bar = list.filterIsInstance<MessageListItemData.UnreadMessagesBar>().firstOrNull() ?: return
        val nextIndex = list.indexOf(bar) + 1

        // The bar is the last item, so no message remains below it.
        if (nextIndex > list.size - 1) {
            list.remove(bar)
        } else {
            val messagesAfterBar = list.subList(nextIndex, list.size)
            if (messagesAfterBar.isEmpty()) {
                list.remove(bar)
                return
            }

            val outgoingMessage = messagesAfterBar.firstOrNull { it.isOutgoing || it.isOutgoingFT() }

            if (outgoingMessage != null) {
                list.remove(bar)
            } else {
                bar.numberOfUnreadMessages = messagesAfterBar.count { it.isIncoming || it.isIncomingFT() }
            }
        }
    }

    /**
     * Replaces each listed item with its new version at the same index, carrying over the UI-only
     * selected and tap-to-show flags and running link parsing again. Items not currently in the
     * list are ignored, so an update never inserts anything.
     */
    @Synchronized
    private fun updateMessages(inputList: List<MessageListItemData>, outputList: MutableList<MessageListItemData>) {
        inputList.map { it to getMessagePosition(outputList, it.id) }.filter { it.second >= 0 }.forEach {
            val message = it.first
            val pos = it.second
            val findMessage = outputList.removeAt(pos)
            message.selected = findMessage.selected
            message.isTapToShowStatusActive = findMessage.isTapToShowStatusActive
            parseLink(message)
            outputList.add(pos, message)
        }
    }

    /**
     * Carries NEW_LIST_EVENT, CLEAN_LIST and FILTER_LIST_EVENT requests; the paired list is always
     * empty because the pipeline reads the data itself.
     */
    private val sourceOfNewConversation = PublishProcessor.create<Pair<Event, List<MessageListItemData>>>()
    /**
     * Carries MORE_MESSAGES_EVENT requests from loadMoreMessages.
     */
    private val sourceOfLoadedMoreMessages = PublishProcessor.create<Pair<Event, List<MessageListItemData>>>()
    /**
     * Emits the current list directly and is merged after the event map, so selection changes and
     * refreshes reach subscribers without running event handling or the text filter.
     */
    private val sourceOfManuallyChangedList = PublishProcessor.create<List<MessageListItemData>>()

    /**
     * Converts one-on-one rows into items tagged with their conversation id. Any exception during
     * the batch is logged and the whole batch becomes an empty list, so that event leaves the
     * shown list unchanged.
     */
    private fun dbListToUIList(oldLIst: List<InstantMessageData>, uploads: Collection<FileUpload.Upload>, downloadInfos: Collection<FileDownloads.Info>): List<MessageListItemData> {
        return try {
            oldLIst.map {
                createMessageListItemData(
                        ConversationId.OneOnOneId(it.conversationId),
                    ConversationMessage.OneOnOne(it),
                        uploads,
                        downloadInfos
                )
            }
        } catch (e: Exception) {
            Log.fail(TAG, e)
            emptyList()
        }
    }

    /**
     * Same conversion for chat room rows, keyed by chatId, with the same all-or-nothing handling
     * of failures.
     */
    private fun roomDbListToUIList(oldLIst: List<Message>, uploads: Collection<FileUpload.Upload>, downloadInfos: Collection<FileDownloads.Info>): List<MessageListItemData> {
        return try {
            oldLIst.map {
                createMessageListItemData(
                        ConversationId.ChatRoomId(it.chatId),
                    ConversationMessage.ChatRoom(it),
                        uploads,
                        downloadInfos
                )
            }
        } catch (e: Exception) {
            Log.fail(TAG, e)
            emptyList()
        }
    }

    /**
     * Pairs the latest upload and download collections. It emits only after both sources have
     * emitted once, and then on every change to either.
     */
    private fun getUploadsAndDownloads(): Flowable<Pair<Collection<FileUpload.Upload>, Collection<FileDownloads.Info>>> {
        return Flowables.combineLatest(
                fileUpload.flowable,
                fileDownloads.flowable
        )
    }

    /**
     * New chat room messages arrive one at a time. Each is checked against the current room id on
     * the executor and converted with the current upload and download snapshots.
     */
    private fun sourceOfChatAddedMessages(): Flowable<Pair<Event, List<MessageListItemData>>> {
        return imData.chatRepo.onMessageAddedObservable
                .toFlowable(BackpressureStrategy.BUFFER)
                .observeOn(Schedulers.from(imExecutorService))
                .filter { it.chatId == chatRoom?.id }
                .map {
                    roomDbListToUIList(listOf(it), fileUpload.currentState, fileDownloads.currentState)
                }
                .map { MESSAGES_ADDED_EVENT to it }
    }

    /**
     * Removal batches are matched to the room by the chatId of their first element only. The
     * converted items are then used for their ids when removing.
     */
    private fun sourceOfChatRoomRemovedMessages(): Flowable<Pair<Event, List<MessageListItemData>>> {
        return imData.chatRepo.onMessagesRemovedObservable
                .toFlowable(BackpressureStrategy.BUFFER)
                .observeOn(Schedulers.from(imExecutorService))
                .filter { it.isNotEmpty() && it[0].chatId == chatRoom?.id }
                .map {
                    roomDbListToUIList(it, fileUpload.currentState, fileDownloads.currentState)
                }
                .map { MESSAGES_REMOVED_EVENT to it }
    }

    /**
     * Chat room updates come from two places: database update callbacks, and messages read again
     * because an upload or download changed. Because of combineLatest, the last update batch is
     * converted again whenever upload or download state changes, which is how progress reaches the
     * item.
     */
    private fun sourceOfChatRoomUpdatedMessages(): Flowable<Pair<Event, List<MessageListItemData>>> {

        val roomOnMessagesUpdatedFlowable = imData.chatRepo.onMessagesUpdatedObservable.toFlowable(BackpressureStrategy.BUFFER)

        val roomMessagesMergedWithMessagesFromUploadDownloadHelper = roomOnMessagesUpdatedFlowable.mergeWith(
                getChatRoomMessagesToBeUpdatedForFileUploadAndDownload()
        )

        return roomMessagesMergedWithMessagesFromUploadDownloadHelper
                .observeOn(Schedulers.from(imExecutorService))
                .filter {
                    it.isNotEmpty() && it[0].chatId == chatRoom?.id
                }
                .combineLatest(
                        getUploadsAndDownloads()
                )
                .map {
                    roomDbListToUIList(it.first, it.second.first, it.second.second)
                }
                .map { MESSAGES_UPDATED_EVENT to it }
    }

    /**
     * Messages read one by one are converted again and replace the listed items through
     * MESSAGES_UPDATED_EVENT.
     */
    private fun sourceOfChatRoomReadMessages(): Flowable<Pair<Event, List<MessageListItemData>>> {
        return imData.chatRepo.onMessagesReadObservable
                .toFlowable(BackpressureStrategy.BUFFER)
                .observeOn(Schedulers.from(imExecutorService))
                .filter { it.isNotEmpty() && it[0].chatId == chatRoom?.id }
                .map {
                    roomDbListToUIList(it, fileUpload.currentState, fileDownloads.currentState)
                }
                .map { MESSAGES_UPDATED_EVENT to it }
    }

    /**
     * When the whole room is marked read, the listed unread items are flipped to read in place and
     * sent as an update. updateMessages then puts each one back at its own position.
     */
    private fun sourceOfChatRoomRead(): Flowable<Pair<Event, List<MessageListItemData>>> {
        return imData.chatRepo.onRoomReadObservable
                .toFlowable(BackpressureStrategy.BUFFER)
                .observeOn(Schedulers.from(imExecutorService))
                .filter { it.isNotEmpty() && it[0].id == chatRoom?.id }
                .map {
                    list.filter { !it.isRead }.apply {
                        forEach { message -> message.isRead = true }
                    }
                }
                .map { MESSAGES_UPDATED_EVENT to it }
    }

    /**
     * One-on-one additions: null batches become empty lists, then each batch is matched by its
     * first message's conversation id.
     */
    private fun sourceOfAddedMessages(): Flowable<Pair<Event, List<MessageListItemData>>> {
        return imData.getMessagesAdded().map { it.orEmpty() }.toFlowable(BackpressureStrategy.BUFFER)
                .observeOn(Schedulers.from(imExecutorService))
                .filter { it.isNotEmpty() && it[0].conversationId == imConversationData?.id }
                .map {
                    dbListToUIList(it, fileUpload.currentState, fileDownloads.currentState)
                }
                .map { MESSAGES_ADDED_EVENT to it }
    }

    /**
     * One-on-one removals, matched and converted the same way as additions.
     */
    private fun sourceOfRemovedMessages(): Flowable<Pair<Event, List<MessageListItemData>>> {
        return imData.getMessagesRemoved().map { it.orEmpty() }.toFlowable(BackpressureStrategy.BUFFER)
                .observeOn(Schedulers.from(imExecutorService))
                .filter { it.isNotEmpty() && it[0].conversationId == imConversationData?.id }
                .map {
                    dbListToUIList(it, fileUpload.currentState, fileDownloads.currentState)
                }
                .map { MESSAGES_REMOVED_EVENT to it }
    }

    /**
     * Turns upload and download activity into one-on-one message rows to refresh. The ids of every
     * one-on-one download and upload are gathered, buffered for 3 seconds, and each id is then
     * reloaded from the store and sent as a single-element list. An id whose message is gone gives
     * null, which Maybe.fromCallable turns into an empty result, so it is skipped.
     */
    private fun getOneOnOneMessagesToBeUpdatedForFileUploadAndDownload(): Flowable<List<InstantMessageData>> {
        return fileDownloads
                .flowable
                .flatMapIterable { it }
                .filter {
                    it.conversationMessageId is ConversationMessageId.OneOnOneId
                }
                .map {
                    (it.conversationMessageId as ConversationMessageId.OneOnOneId).id
                }
                .mergeWith(
                        fileUpload
                                .flowable
                                .flatMapIterable { it }
                                .map {
                                    it.messageId
                                }
                                .filter {
                                    it is ConversationMessageId.OneOnOneId
                                }
                                .map {
                                    (it as ConversationMessageId.OneOnOneId).id
                                }
                )
                // progress updates are batched so the list isn't refreshed on every tick
                .buffer(3, TimeUnit.SECONDS, Schedulers.io())
                .flatMapIterable { it }
                .flatMapMaybe {
                    Maybe.fromCallable {
                        imData.getMessageById(it)
                    }
                }
                .map {
                    listOf(it)
                }
    }

    /**
     * Chat room counterpart, with the same gathering and 3 second buffering, but the database read
     * is moved to the io scheduler and uses the chat repository's synchronous lookup.
     */
    private fun getChatRoomMessagesToBeUpdatedForFileUploadAndDownload(): Flowable<List<Message>> {
        return fileDownloads
                .flowable
                .flatMapIterable { it }
                .filter {
                    it.conversationMessageId is ConversationMessageId.ChatRoomId
                }
                .map {
                    (it.conversationMessageId as ConversationMessageId.ChatRoomId).id
                }
                .mergeWith(
                        fileUpload
                                .flowable
                                .flatMapIterable { it }
                                .map {
                                    it.messageId
                                }
                                .filter {
                                    it is ConversationMessageId.ChatRoomId
                                }
                                .map {
                                    (it as ConversationMessageId.ChatRoomId).id
                                }
                )
                // progress updates are batched so the list isn't refreshed on every tick
                .buffer(3, TimeUnit.SECONDS, Schedulers.io())
                .flatMapIterable { it }
                .observeOn(Schedulers.io())
                .flatMapMaybe {
                    Maybe.fromCallable {
                        imData.chatRepo.getMessageByIdSynchronously(it)
                    }
                }
                .map {
                    listOf(it)
                }
    }

    /**
     * One-on-one updates merge database callbacks with rows read again for transfer activity. They
     * are then combined with the latest transfer state, so every item is built with current upload
     * and download progress, and the last batch is rebuilt whenever that state changes.
     */
    private fun sourceOfUpdatedMessages(): Flowable<Pair<Event, List<MessageListItemData>>> {

        val messagesFromUploadDownloadHelper = imData.getMessagesUpdated().map { it.orEmpty() }
                .toFlowable(BackpressureStrategy.BUFFER)
                .mergeWith(
                        getOneOnOneMessagesToBeUpdatedForFileUploadAndDownload()
                )

        return messagesFromUploadDownloadHelper
                .observeOn(Schedulers.from(imExecutorService))
                .filter {
                    it.isNotEmpty() && it[0].conversationId == imConversationData?.id
                }
                .combineLatest(
                        getUploadsAndDownloads()
                )
                .map {
                    dbListToUIList(it.first, it.second.first, it.second.second)
                }
                .map { MESSAGES_UPDATED_EVENT to it }
    }

    /**
     * Read receipts for one-on-one messages are converted again and applied as updates.
     */
    private fun sourceOfReadMessages(): Flowable<Pair<Event, List<MessageListItemData>>> {
        return imData.getMessagesRead().map { it.orEmpty() }.toFlowable(BackpressureStrategy.BUFFER)
                .observeOn(Schedulers.from(imExecutorService))
                .filter { it.isNotEmpty() && it[0].conversationId == imConversationData?.id }
                .map {
                    dbListToUIList(it, fileUpload.currentState, fileDownloads.currentState)
                }
                .map { MESSAGES_UPDATED_EVENT to it }
    }

    /**
     * Builds the UI item for one stored message. File-share messages become either a thumbnail or
     * a full file-share item, and everything else becomes a plain item. One-on-one items need
     * imConversationData to be set, while chat room items resolve the sender's buddy for a name
     * and avatar.
     */
    private fun createMessageListItemData(
            conversationId: ConversationId,
            conversationMessage: ConversationMessage,
            uploads: Collection<FileUpload.Upload>,
            downloads: Collection<FileDownloads.Info>
    ): MessageListItemData {
        return if (conversationMessage.isCpFileShare) {
            val metaData: FileUpload.Metadata?
            if (conversationMessage.text.startsWith("cp-file-share://")) {
                metaData = FileUpload.tryParseMetadata(conversationMessage.text)
            } else {
                metaData = null
            }
            // Upload and download states are matched to this message by its conversation message
            // id; null means no transfer is tracked for it.
            val uploadState = uploads.firstOrNull { it.messageId == conversationMessage.id }
            val downloadState = downloads.firstOrNull { it.conversationMessageId == conversationMessage.id }
            when (conversationMessage) {
                is ConversationMessage.OneOnOne -> {
                    // A thumbnail is used only when four things hold: file info and metadata
                    // exist, any upload has reached Uploaded, no download is tracked, and the
                    // filename extension counts as an image. Otherwise the full item shows the
                    // transfer state and its controls.
                    if (conversationMessage.fileInfo != null && metaData != null &&
                            (uploadState == null || uploadState.stage == FileUpload.Upload.Stage.Uploaded) &&
                            downloadState == null && itsAnImage(metaData.filename.getExtension())) {
                        MessageListItemData.CpFileShareThumbnail(
                                metaData,
                                conversationMessage,
                                conversationMessage.entity,
                                imConversationData!!,
                                {
                                    // The thumbnail's download always uses the uri and filename
                                    // from the metadata.
                                    startADownload(conversationId, conversationMessage.id, metaData.uri, metaData.filename)
                                }
                        )
                    } else {
                        MessageListItemData.CpFileShareMessage(
                                getString,
                                resendMessage,
                                conversationMessage,
                                metaData,
                                conversationMessage.entity,
                                imConversationData!!,
                                cancelFileUpload,
                                retryFileUpload,
                                uploadState,
                                downloads,
                                cancelDownload,
                                {
                                    // The full item supplies the uri to download; the filename
                                    // falls back to an empty string when there is no metadata.
                                    startADownload(conversationId, conversationMessage.id, it, metaData?.filename
                                            ?: "")
                                }
                        )
                    }
                }
                is ConversationMessage.ChatRoom -> {
                    // The room's account is looked up as an XMPP account by its id, using an empty
                    // id when no room is set. With no account, getXmppBuddy returns null, and the
                    // raw remote address and Avatar.None are used.
                    val account = accounts.getAccount(AccountsFilter.ALL_USER_AT_DOMAIN(
                            chatRoom?.accountId ?: "", EAccountType.Xmpp
                    ))
                    val xmppBuddy = getXmppBuddy(
                            account,
                            conversationMessage.entity.remoteAddress
                    )
                    // Shows the buddy's display name when the buddy is known, and the raw remote
                    // address otherwise.
                    val remoteAddress = xmppBuddy?.formattedNames?.nameForDisplay
                            ?: conversationMessage.entity.remoteAddress

                    if (conversationMessage.fileInfo != null && metaData != null &&
                            (uploadState == null || uploadState.stage == FileUpload.Upload.Stage.Uploaded) &&
                            downloadState == null && itsAnImage(metaData.filename.getExtension())) {
                        MessageListItemData.CpFileShareThumbnail(
                                metaData,
                                remoteAddress,
                                xmppBuddy?.let { Avatar.of(it) } ?: Avatar.None,
                                conversationMessage,
                                conversationMessage.entity,
                                {
                                    startADownload(conversationId, conversationMessage.id, metaData.uri, metaData.filename)
                                }
                        )
                    } else {
                        MessageListItemData.CpFileShareMessage(
                                remoteAddress,
                                xmppBuddy?.let { Avatar.of(it) } ?: Avatar.None,
                                getString,
                                resendMessage,
                                conversationMessage,
                                metaData,
                                conversationMessage.entity,
                                cancelFileUpload,
                                retryFileUpload,
                                uploadState,
                                downloads,
                                cancelDownload,
                                {
                                    startADownload(conversationId, conversationMessage.id, it, metaData?.filename
                                            ?: "")
                                }
                        )
                    }
                }
            }
        } else {
            // Non-file-share messages become plain items; the one-on-one form also takes the
            // conversation data.
            when (conversationMessage) {
                is ConversationMessage.OneOnOne -> {
                    MessageListItemData(conversationMessage.entity, imConversationData!!)
                }
                is ConversationMessage.ChatRoom -> {
                    MessageListItemData(conversationMessage.entity)
                }
            }
        }
    }

    /**
     * Single stream of lists for the UI. All request and repository sources are merged and moved
     * to the executor. Each event updates the shared list, the group header is ensured, and the
     * list is emitted, filtered when a filter is set. Manual emissions are merged in after this
     * step and are not filtered.
     */
    fun sourceOfMessages(): Flowable<List<MessageListItemData>> {
        return sourceOfNewConversation.mergeWith(sourceOfLoadedMoreMessages)
                .mergeWith(sourceOfAddedMessages())
                .mergeWith(sourceOfRemovedMessages())
                .mergeWith(sourceOfUpdatedMessages())
                .mergeWith(sourceOfReadMessages())
                .mergeWith(sourceOfChatAddedMessages())
                .mergeWith(sourceOfChatRoomRemovedMessages())
                .mergeWith(sourceOfChatRoomUpdatedMessages())
                .mergeWith(sourceOfChatRoomReadMessages())
                .mergeWith(sourceOfChatRoomRead())
                .observeOn(Schedulers.from(imExecutorService))
                .map {
                    Log.d(TAG, "Event: ${it.first}")
                    when (it.first) {
                        // Full reload. It reads numberOfLoadedMessages items from offset 0,
                        // reports the count, resets the removed ids and rebuilds the list, then
                        // restores selection and tap-to-show state on items equal to the saved
                        // ones. clearSelection also runs here, so the count drops to 0 before
                        // items are selected again.
                        NEW_LIST_EVENT -> {
                            val listOfMessages = getNewListOfMessages(0, numberOfLoadedMessages(), fileUpload.currentState, fileDownloads.currentState)
                            loading.set(false)
                            onListLoaded(listOfMessages.size)
                            removedMessagesId.clear()
                            // States are captured before clearing because the reloaded items are
                            // new objects without them.
                            val selectedOrToggledMessages = list.filter { it.isTapToShowStatusActive || it.selected }
                            list.clear()
                            clearSelection()
                            addMessagesToList(listOfMessages, list, NEW_LIST_EVENT)
                            // Matching uses item equality; a saved item with no equal in the new
                            // list loses its state.
                            selectedOrToggledMessages.forEach { savedMessageState ->
                                list.firstOrNull { it == savedMessageState }?.let {
                                    run {
                                        it.isTapToShowStatusActive = savedMessageState.isTapToShowStatusActive
                                        if (savedMessageState.selected) {
                                            toggleSelection(it.id)
                                        }
                                    }
                                }
                            }
                        }
                        // Additions may push messages below the unread bar or add a reply after
                        // it, so the bar is rechecked.
                        MESSAGES_ADDED_EVENT -> {
                            addMessagesToList(it.second, list, MESSAGES_ADDED_EVENT)
                            updateOrRemoveUnreadBar(list)
                        }
                        // Removals can leave the bar with nothing after it, so it is rechecked
                        // here as well.
                        MESSAGES_REMOVED_EVENT -> {
                            removeMessagesFromList(it.second, list)
                            updateOrRemoveUnreadBar(list)
                        }
                        MESSAGES_UPDATED_EVENT -> {
                            updateMessages(it.second, list)
                        }
                        // A page of 50 older messages from the offset of what is already loaded;
                        // an empty page yields the NoMoreMessagesDivider.
                        MORE_MESSAGES_EVENT -> {
                            val newList = getNewListOfMessages(calculateOffset(), 50, fileUpload.currentState, fileDownloads.currentState)
                            addMessagesToList(newList, list, MORE_MESSAGES_EVENT)
                        }
                        // Empties the list and the removed-id set without touching the selection
                        // count; clean clears the selection beforehand.
                        CLEAN_LIST -> {
                            list.clear()
                            removedMessagesId.clear()
                        }
                        // Nothing changes in the list; the filter step below produces the new
                        // emission.
                        FILTER_LIST_EVENT -> {
                        }
                    }

                    // Group chats always keep one GroupChatHeader, inserted by comparison like
                    // other items and added again after a clean or reload.
                    if (isGroupChat()) {
                        if (list.filterIsInstance<MessageListItemData.GroupChatHeader>().isEmpty()) {
                            addMessageToTheList(list, MessageListItemData.GroupChatHeader)
                        }
                    }

                    // A blank filter emits the shared list itself. Otherwise matching is a
                    // case-insensitive search of each item's display text. It drops items with
                    // msgType 3, date dividers, the unread bar and the header, and always keeps
                    // the NoMoreMessagesDivider.
                    if (filter.isBlank())
                        list
                    else
                        list.filter {
                            (it.getMessage(mContext).contains(filter, true) &&
                                    it.msgType != 3 &&
                                    it !is MessageListItemData.DateDivider &&
                                    it !is MessageListItemData.UnreadMessagesBar &&
                                    it !is MessageListItemData.GroupChatHeader)
                                    || it is MessageListItemData.NoMoreMessagesDivider
                        }
                }.mergeWith(sourceOfManuallyChangedList)
    }

    /**
     * Reads one page, from the chat repository when a room is set and otherwise from the
     * one-on-one store, which needs imConversationData to be set. An empty page beyond offset 0
     * becomes a single NoMoreMessagesDivider that marks the end of history; an empty first page
     * stays empty.
     */
    private fun getNewListOfMessages(offset: Int, numberOfLoadedMessages: Int, uploads: Collection<FileUpload.Upload>, downloadInfos: Collection<FileDownloads.Info>): List<MessageListItemData> {

        var newListOfMessages: List<MessageListItemData>

        if (chatRoom != null) {
            val id = chatRoom!!.id
            Log.d(TAG, "Retrieving chat room messages for id $id")
            newListOfMessages = this@InstantMessageDataProvider.roomDbListToUIList(
                    imData.chatRepo.getNMessageWithOffsetForChat(id, offset, numberOfLoadedMessages),
                    uploads, downloadInfos)
        } else {
            val id = imConversationData?.id
            Log.d(TAG, "Retrieving IM messages for id $id")
            newListOfMessages = this@InstantMessageDataProvider.dbListToUIList(
                    imData.getNMessageWithOffsetForConversation(id!!, offset, numberOfLoadedMessages),
                    uploads, downloadInfos)
        }

        if (newListOfMessages.isEmpty()) {
            newListOfMessages = if (offset > 0) listOf(MessageListItemData.NoMoreMessagesDivider)
            else emptyList()
        }
        return newListOfMessages
    }

    /**
     * Finds where an item belongs with a binary search over compareTo, relying on the list being
     * sorted already. It returns whether the item is already present, plus an index. The index is
     * 0 for an empty list, -1 to append when the item sorts after the last one, the matching index
     * when an equal item has the same id, and otherwise the insertion point. For items that
     * compare as 10, 20, 30 and a new item of 25: mid 1 gives compare > 0, so min becomes 2; mid 2
     * gives compare < 0, so max becomes 1; the loop ends and the result is false to 2.
     */
    private fun calculateMessagePosition(messageList: List<MessageListItemData>, message: MessageListItemData): Pair<Boolean, Int> {
        if (messageList.isEmpty())
            return false to 0

        //skip position calculation if it can be added at the end of the list
        if (message > messageList[messageList.size - 1]) {
            return false to -1
        }

        var minIndex = 0
        var maxIndex = messageList.size - 1
        var index: Int
        var compare: Int
        while (minIndex <= maxIndex) {
            index = (minIndex + maxIndex) / 2
            compare = message.compareTo(messageList[index])
            when {
                compare > 0 -> {
                    minIndex = index + 1
                }
                compare < 0 -> {
                    maxIndex = index - 1
                }
                else -> {
                    // An equal comparison with a different id returns that index as not present,
                    // so the new item is inserted just before the equal one.
                    return (messageList[index].id == message.id) to index
                }
            }
        }

        return false to maxIndex + 1
    }

    /**
     * Flips the item's flag and keeps selectedIms in step, then pushes the new count and the
     * current list. An id that is not in the list changes nothing.
     */
    fun toggleSelection(id: Long) {
        list.firstOrNull { it.id == id }?.let {
            it.selected = !it.selected
            if (it.selected) {
                selectedIms.add(id)
            } else {
                selectedIms.remove(id)
            }
            mSelectedMessageCountObservable.onNext(selectedIms.size)
            sourceOfManuallyChangedList.onNext(list)
        }
    }

    /**
     * Unselects every item and clears the id list, then emits the list and a count of 0.
     */
    fun clearSelection() {
        for (d in list) {
            d.selected = false
        }
        selectedIms.clear()
        sourceOfManuallyChangedList.onNext(list)
        mSelectedMessageCountObservable.onNext(selectedIms.size)
    }

    /**
     * Marks messages in the visible range as read, on the executor. Nothing happens for an empty
     * list, when no conversation is set, or when no item is unread. When the last visible index
     * reaches the end of the list, the whole room or conversation is marked read; otherwise only
     * the visible unread messages are, and only if both indices lie inside the list.
     */
    fun setVisibleMessages(first: Int, last: Int) {
        imExecutorService.execute {
            var firstVisibleMessage = first
            val listSize = list.size
            val hasUnreadMessages = list.any { !it.isRead }
            if (listSize > 0 && (imConversationData != null || chatRoom != null) &&
                    hasUnreadMessages) {
                if (last >= listSize - 1) {
                    if (chatRoom != null) {
                        imData.chatRepo.markReadChatRoom(chatRoom!!.id)
                    } else {
                        imData.markMessagesRead(imConversationData!!.id)
                    }
                } else {
                    if (firstVisibleMessage >= 0 && last >= 0 &&
                            list.size > firstVisibleMessage &&
                            list.size > last) {
                        if (chatRoom != null) {
                            // Chat room: the ids of unread items in first..last inclusive are
                            // loaded from the repository, and those not yet READ are set to READ
                            // and saved in one call.
                            val subList = list.subList(firstVisibleMessage, last + 1)
                            val filter = subList.filter { !it.isRead }
                            val ids = filter.map { it.id }
                            if (ids.isNotEmpty())
                                disposables.add(
                                        imData.chatRepo.getMessagesWithIds(ids)
                                                .observeOn(Schedulers.from(imExecutorService))
                                                .subscribe({ messages ->
                                                    messages.filter { it.readState != MessageReadState.READ }
                                                            .apply {
                                                        forEach { it.readState = MessageReadState.READ }
                                                    }.let {
                                                        imData.chatRepo.markRead(it)
                                                    }
                                                }, {
                                                    Log.e(TAG, "No messages found")
                                                })
                                )
                        } else {
                            // One-on-one: walks first..last inclusive, skipping items that are
                            // read and are not an unread transfer. Each remaining stored message
                            // is marked read and all are saved together. For first 3 and last 5
                            // with only item 4 unread, only item 4 is loaded and marked.
                            val readMessages = mutableListOf<InstantMessageData>()
                            while (firstVisibleMessage <= last) {
                                if (list[firstVisibleMessage].isRead && !list[firstVisibleMessage].isFileTransferUnread()) {
                                    firstVisibleMessage++
                                    continue
                                }
                                val instantMessage = imData.getMessageById(list[firstVisibleMessage].id)
                                if (instantMessage != null) {
                                    instantMessage.markRead()
                                    readMessages.add(instantMessage)
                                }
                                if (firstVisibleMessage == last)
                                    break
                                firstVisibleMessage++
                            }
                            if (readMessages.isNotEmpty())
                                imData.markMessagesRead(readMessages)
                        }
                    }
                }
            }
        }
    }

    /**
     * Offset for the next page. It counts the real message items, leaving out the unread bar,
     * dividers, header and end divider, and adds the ids hidden as deleted or join/leave, since
     * those rows were also read from the database. For 48 listed messages, 3 dividers, a bar and 2
     * hidden ids, the offset is 50.
     */
    private fun calculateOffset() = list
            .filter { it !is MessageListItemData.UnreadMessagesBar }
            .filter { it !is MessageListItemData.DateDivider }
            .filter { it !is MessageListItemData.GroupChatHeader }
            .filter { it !is MessageListItemData.NoMoreMessagesDivider }.size + removedMessagesId.size


    /**
     * Dividers and headers count here too, so a group chat list holding only its header is not
     * empty.
     */
    fun isEmpty() = list.isEmpty()


    /**
     * Deletes the selected messages. For chat rooms, reading and deleting happen on the io
     * scheduler. For one-on-one conversations, messages are read and removed on the calling thread
     * and then reported to fileUpload by id. The selection is not cleared here.
     */
    fun deleteSelectedMessages() {
        if (chatRoom != null) {
            disposables.add(Observable.fromCallable {
                getSelectedMessagesNew()
            }.subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe({
                        imData.chatRepo.deleteMessages(it)
                    }, {
                        Log.fail(TAG, it)
                    })
            )
        } else {
            val messages = getSelectedMessages()
            if (messages.isEmpty()) {
                return
            }

            imData.removeBulkMessages(messages)
            fileUpload.handleMessagesDeleted(messages.map { ConversationMessageId.OneOnOneId(it.id) })
        }
    }

    /**
     * Deletes one one-on-one message by database id on the io scheduler. It does nothing when no
     * one-on-one conversation is set or when the message is not found.
     */
    fun deleteMessageWithDbId(id: Long) {
        imConversationData?.let {

            disposables.add(
                    Completable.fromAction {
                        imData.getMessageById(id)?.also {
                            imData.removeBulkMessages(listOf(it))
                            fileUpload.handleMessagesDeleted(listOf(ConversationMessageId.OneOnOneId(id)))
                        }
                    }
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .subscribe({

                            }, {
                                Log.fail(TAG, it)
                            })
            )
        }
    }

    /**
     * Raw text of one listed item: the chat room message text, or the one-on-one message body.
     * Returns null when the id is not listed.
     */
    fun getSelectedMessageAsString(id: Long): String? {
        return getMessageWithId(id)?.let {
            if (chatRoom != null)
                it.message?.text
            else
                it.instantMessageData?.message
        }
    }

    /**
     * Loads the stored one-on-one messages for the selected ids in selection order, skipping ids
     * no longer in the store.
     */
    private fun getSelectedMessages(): MutableList<InstantMessageData> {
        val messages = mutableListOf<InstantMessageData>()
        for (iM in selectedIms) {
            imData.getMessageById(iM)?.let { messages.add(it) }
        }
        return messages
    }

    /**
     * Items whose ids are selected, in list order.
     */
    fun getSelectedUIMessages(): List<MessageListItemData> {
        return list.filter { selectedIms.contains(it.id) }
    }

    fun getSelectedFileTransferMessages(): List<MessageListItemData> {
        return getSelectedUIMessages().filter { it.isTransfer }
    }

    /**
     * Chat room counterpart of getSelectedMessages. It performs synchronous database reads, which
     * is why deleteSelectedMessages calls it on the io scheduler.
     */
    private fun getSelectedMessagesNew(): MutableList<Message> {
        val messages = mutableListOf<Message>()
        for (iM in selectedIms) {
            imData.chatRepo.getMessageByIdSynchronously(iM)?.let { messages.add(it) }
        }
        return messages
    }

    /**
     * Joins the text of the selected plain messages, ordered by time, with the platform line
     * separator. someWereSkipped is true when file-share items were selected, and for one-on-one
     * also when any file transfer was, because those are left out of the text. Room invites are
     * left out without setting it.
     */
    fun getSelectedMessagesAsString(): GetSelectedMessagesAsStringResult {
        return if (chatRoom != null) {

            val pickedMessages = getSelectedUIMessages()
                    .filter { it !is MessageListItemData.CpFileShareMessage }
                    .filter { it !is MessageListItemData.CpFileShareThumbnail }
                    .sortedBy { it.time }
            // Items without conversation message text are dropped rather than joined as empty
            // lines.
            val plainText = pickedMessages.mapNotNull { it.conversationMessage?.text }
                    .joinToString(separator = System.lineSeparator())
            val cpMessages = getSelectedUIMessages().filterIsInstance<MessageListItemData.CpFileShareMessage>()
            val thumbMessages = getSelectedUIMessages().filterIsInstance<MessageListItemData.CpFileShareThumbnail>()
            val allMessages = cpMessages.isNotEmpty() || thumbMessages.isNotEmpty()

            GetSelectedMessagesAsStringResult(
                    plainText,
                    allMessages
            )

        } else {

            val pickedMessages = getSelectedUIMessages()
                    .filter { !it.isTransfer && !it.isRoomInvite }
                    .filter { it !is MessageListItemData.CpFileShareMessage }
                    .filter { it !is MessageListItemData.CpFileShareThumbnail }
                    .sortedBy { it.instantMessageData?.time }
            // One-on-one items without message text each contribute an empty line.
            val plainText = pickedMessages.joinToString(separator = System.lineSeparator()) { it.instantMessageData?.message ?: "" }
            val cpMessages = getSelectedUIMessages().filterIsInstance<MessageListItemData.CpFileShareMessage>()
            val thumbMessages = getSelectedUIMessages().filterIsInstance<MessageListItemData.CpFileShareThumbnail>()
            val allMessages = getSelectedFileTransferMessages().isNotEmpty() || cpMessages.isNotEmpty() || thumbMessages.isNotEmpty()

            GetSelectedMessagesAsStringResult(
                    plainText,
                    allMessages
            )
        }
    }

    /**
     * Classifies an item once, from its raw text. A room invite sets msgType 10 for outgoing or 11
     * for incoming and stores the invite's jid and name. Otherwise, when collaboration is
     * available and the text parses to a non-empty web socket URL, msgType becomes 15 or 16. Only
     * these two outcomes set checkedForArticle, so other items are parsed again on every add or
     * update.
     */
    private fun parseLink(message: MessageListItemData) {
        if (message.checkedForArticle) {
            return
        }

        val description: String = message.rawText

        val roomInvite = ImHelper.parseRoomInvite(description)
        if (roomInvite != null) {
            val xmppChatRoomJid: String = roomInvite.first
            val xmppChatRoomName: String = roomInvite.second

            message.msgType = if (message.isOutgoing) {
                10
            } else {
                11
            }
            message.checkedForArticle = true
            message.roomInviteJid = xmppChatRoomJid
            message.roomInviteName = xmppChatRoomName

            return
        }

        if (BriaGraph.collaborationController.isCollabAvailable()) {
            val result = BriaGraph.collaborationController.parseLink(description)
            if (result != null && !TextUtils.isEmpty(result.outWebSocketURL)) {
                message.msgType = if (message.isOutgoing) {
                    15
                } else {
                    16
                }
                message.checkedForArticle = true
            }
        }
    }

    /**
     * Resolves the buddy for a JID under the given account. It logs and returns null when there is
     * no account or when the JID cannot be turned into a bare JID.
     */
    fun getXmppBuddy(account: Account?, jid: String): XmppBuddy? {
        if (account == null) {
            Log.bug(TAG, "No account.")
            return null
        }

        val bareJid = BareJid.from(jid)
        if (bareJid == null) {
            Log.bug(TAG, "Could not create bare JID from $jid")
            return null
        }

        val accountId = account.identifier
        val participantKey = XmppChatParticipantKey(accountId, bareJid)
        return xmppBuddies.getBuddy(participantKey)
    }

    /**
     * Emits the current list again unchanged, without event handling or filtering.
     */
    fun triggerRefresh() {
        sourceOfManuallyChangedList.onNext(list)
    }

    /**
     * Kinds of change the pipeline applies to the shared list; each is handled in the when block
     * of sourceOfMessages.
     */
    enum class Event {
        NEW_LIST_EVENT,
        MESSAGES_ADDED_EVENT,
        MESSAGES_REMOVED_EVENT,
        MESSAGES_UPDATED_EVENT,
        MORE_MESSAGES_EVENT,
        CLEAN_LIST,
        FILTER_LIST_EVENT
    }

    /**
     * Result of copying the selection: text holds the joined plain messages, and someWereSkipped
     * says that some selected items were left out.
     */
    data class GetSelectedMessagesAsStringResult(val text: String, val someWereSkipped: Boolean)
}
