/*
 * Wraps the IM database so the rest of the app can read, insert, update and delete messages and
 * conversations, and announces each successful write on one of six serialized PublishSubjects that
 * callers see as hidden Observables. Reads and the methods named Blocking or Synchronously, plus
 * the physicalRemove methods, run on the caller's thread; the other writes are subscribed on
 * Schedulers.io() and return at once. Adding or removing messages also moves the owning
 * conversation's modTime. The instance attaches itself as an accounts observer when built, so that
 * conversations of removed XMPP accounts are deleted; destroy() undoes the attach and cancels that
 * cleanup. Subscribers only receive events emitted after they subscribe.
 */
package com.lanvino.common.controller.im

import android.app.Application
import android.util.ArraySet
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.OwnedImDatabase
import com.lanvino.common.controller.im.storiodb.entities.getStatusDescription
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.markRead
import com.lanvino.common.controller.im.storiodb.sync.ImSyncDao
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.util.concurrent.Executor

class ImLocalStorage(
  application: Application,
  imExecutor: Executor,
  private val mSettings: Settings,
  private val mAccounts: IAccounts
) : IAccountsChangeObserver {

  /**
   * Every DAO call below reads `current` at the moment it runs instead of keeping a DAO, so each
   * operation uses whichever database instance `current` returns then; the executor is used only
   * here.
   */
  val ownedImDatabase: OwnedImDatabase = OwnedImDatabase(application, mSettings, imExecutor)

  /**
   * Re-evaluated on each access, so keeping the returned DAO pins whatever database was current
   * when it was read.
   */
  val syncDao: ImSyncDao
    get() = ownedImDatabase.current.getSyncDao()
  /**
   * Holds only the account-removal cleanup subscriptions; the other fire-and-forget subscriptions
   * in this class are not added, so destroy() does not cancel them.
   */
  private val composite = CompositeDisposable()

  // region messages add/remove/update subjects
  private val messagesReadSub: Subject<List<InstantMessageData>> = PublishSubject.create<List<InstantMessageData>>().toSerialized()

  private val messagesAddedSub: Subject<List<InstantMessageData>> = PublishSubject.create<List<InstantMessageData>>().toSerialized()

  private val messagesRemovedSub: Subject<List<InstantMessageData>> = PublishSubject.create<List<InstantMessageData>>().toSerialized()

  private val messagesUpdatedSub: Subject<List<InstantMessageData>> = PublishSubject.create<List<InstantMessageData>>().toSerialized()

  /**
   * Conversation events carry one conversation per emission, whereas the message subjects always
   * emit lists.
   */
  private val conversationAddedSub: Subject<ImConversationData> = PublishSubject.create<ImConversationData>().toSerialized()
  private val conversationRemovedSub: Subject<ImConversationData> = PublishSubject.create<ImConversationData>().toSerialized()
  // endregion

  init {
    // Attaches during construction; destroy() is the matching detach.
    mAccounts.attachChangeObserver(this)
  }

  /**
   * Only moves modTime forward: a conversation at 100 given a message time of 150 becomes 150,
   * while a time of 90 leaves it unchanged. The compared value is the message's `time`, and the
   * write happens asynchronously through updateConversation.
   */
  private fun updateConversationModTime(modTime: Long, conversationId: Long) {
    val conversationById = getConversationById(conversationId)
    if (conversationById != null && conversationById.modTime < modTime) {
      conversationById.modTime = modTime
      updateConversation(conversationById)
    }
  }

  /**
   * Acts only when the conversation's modTime is at or after the removed message's modTime, so the
   * removed message may have been the newest; then it takes the modTime of the last remaining
   * message. If no message remains, the conversation keeps its old modTime.
   */
  private fun updateConversationModTimeForRemovedMessage(modTime: Long, conversationId: Long) {
    // Fall back to the mod time of the last remaining message in the conversation
    val conversationById = getConversationById(conversationId)
    if (conversationById != null && conversationById.modTime >= modTime) {
      val lastMessageForConversation = getLastMessageForConversation(conversationId)
      if (lastMessageForConversation != null) {
        conversationById.modTime = lastMessageForConversation.modTime
        updateConversation(conversationById)
      }
    }
  }


  /**
   * Only removals matter here; added or changed accounts return at once.
   */
  override fun onAccountsChanged(changes: AccountsChangeInfo) {
    if (!changes.hasRemovedAccounts()) return

    // With provisioning enabled, skip unless logged in
    if (mSettings.getBool(ESetting.FeatureProvisioning) &&
      BriaGraph.provisioning.loginState != EProvisioningState.LoggedIn) {
      return
    }

    // A set, so two removed accounts with the same user and domain produce one entry.
    val uris = ArraySet<String>()

    for (acc in changes.removedAccounts) {
      if (acc.type != EAccountType.Xmpp) continue
      // The `!!` throws if a removed XMPP account has no Domain setting, which aborts the whole
      // cleanup.
      var domain = acc.getStr(EAccountSetting.Domain)!!
      val indexOfDelimiter = domain.indexOf(':')

      if (indexOfDelimiter != -1) {
        domain = domain.substring(0, indexOfDelimiter)
      }

      val uri = acc.getStr(EAccountSetting.UserName)+"@"+domain

      uris.add(uri)
    }

    // No removed XMPP accounts means no conversation query at all.
    if (uris.isEmpty()) {
      return
    }

    // Delete all chats that belong to removed accounts
    composite += Observable.fromIterable(allConversations)
      .subscribeOn(Schedulers.io())
      .observeOn(Schedulers.io())
      .filter { it -> uris.contains(it.getAccountId())}
      .flatMapSingle { it -> Single.fromCallable { physicalRemoveConversation(it) }}
      .subscribe({Log.d(TAG, "Conversation removed")},
        {e -> Log.fail(TAG, "Error occurred", e)})
  }

  /**
   * Runs the insert on the caller's thread. A negative id counts as failure: it is logged, no
   * event is emitted and the id is still returned, so callers must check for it themselves.
   */
  fun addConversationNew(conversation: ImConversationData) : Long {
    val insertedId = ownedImDatabase.current.getConversationDao().insert(conversation)
    if (insertedId >= 0) {
      conversation.id = insertedId
      conversationAddedSub.onNext(conversation)
      val ids = ArrayList<ImConversationData>()
      ids.add(conversation)
    } else {
      Log.bug(TAG, "Failed to insert conversation. id: $insertedId")
    }

    return insertedId
  }

  /**
   * Runs on the caller's thread. Order on success: the id is written into `im`, messagesAdded
   * subscribers see it, the conversation's modTime is bumped by the message time, then
   * `onInserted` runs. On a negative id the callback is never called.
   */
  fun addMessageBlocking(im: InstantMessageData, onInserted: (Long) -> Unit) {
    Log.d(TAG, "Add to db: ${im.externalId} conv: ${im.conversationId} with callback blocking method ")

    val insertedId = ownedImDatabase.current.getMessageDao().insert(im)

    Log.d(TAG, "insertedId: $insertedId")
    if (insertedId >= 0) {
      im.id = insertedId
      val messages = ArrayList<InstantMessageData>()
      messages.add(im)
      messagesAddedSub.onNext(messages)
      updateConversationModTime(im.time, im.conversationId)
      onInserted.invoke(insertedId)
    }

  }

  /**
   * Asynchronous. After a successful update of a conversation flagged deleted, removeConversation
   * takes over; that path writes through the DAO directly rather than through this method, so it
   * does not recurse.
   */
  fun updateConversation(conversation: ImConversationData) {
    Single.fromCallable { ownedImDatabase.current.getConversationDao().update(conversation) }
      .subscribeOn(Schedulers.io())
      .subscribe({ affectedRows ->
        if (affectedRows > 0) {
          if (conversation.isDeleted()) {
            removeConversation(conversation)
          }
        } else {
          Log.bug(TAG, "No rows affected for " + conversation.id)
        }
      }
      ) { error -> Log.fail(TAG, error) }

  }

  /**
   * Same checks and event as updateMessage, but the write runs on the caller's thread, so when it
   * returns, subscribers have already been told.
   */
  fun updateMessageSynchronously(im: InstantMessageData) {
    Log.d(TAG,"UpdateMessage: ${im.id}, ${im.externalId}, conv: ${im.conversationId}, isRead: ${im.isRead}, revision: ${im.syncRev}")

    val affectedRows = ownedImDatabase.current.getMessageDao().update(im)
    if (affectedRows > 0) {
      val listIm = ArrayList<InstantMessageData>()
      listIm.add(im)
      messagesUpdatedSub.onNext(listIm)
    } else {
      Log.bug(TAG, "No rows affected for " + im.id)
    }
  }

  fun updateMessage(im: InstantMessageData) {
    Log.d(TAG, "UpdateMessage: ${im.id}, ${im.externalId}, conv: ${im.conversationId}, isRead: ${im.isRead}, revision: ${im.syncRev}")

    Single.fromCallable { ownedImDatabase.current.getMessageDao().update(im) }
      .subscribeOn(Schedulers.io())
      .subscribe({ affectedRows ->
        if (affectedRows > 0) {
          // Logged under a separate "FileTransfer" tag rather than TAG.
          Log.d("FileTransfer", "Message Status: " + im.getStatusDescription())
          val listIm = ArrayList<InstantMessageData>()
          listIm.add(im)
          messagesUpdatedSub.onNext(listIm)
        } else {
          Log.bug(TAG, "No rows affected for " + im.id)
        }
      }
      ) { error -> Log.fail(TAG, error) }
  }

  /**
   * If any row changed, the whole input list is emitted, e.g. three messages with one matching row
   * still emit all three. Zero rows emits nothing and, unlike the single-message updates, logs
   * nothing.
   */
  fun updateMessages(listIm: List<InstantMessageData>) {
    Single.fromCallable {
      for (im in listIm) {
        Log.d(TAG, "UpdateMessages: ${im.id}, ${im.externalId}, text: ${ImpsUtils.privateStringToLogFormat(im.message)}")
      }
      ownedImDatabase.current.getMessageDao().update(listIm)
    }
      .subscribeOn(Schedulers.io())
      .subscribe({ affectedRows ->
        if (affectedRows > 0) {
          messagesUpdatedSub.onNext(listIm)
        }
      }
      ) { error -> Log.fail(TAG, error) }
  }

  /**
   * Deletes the conversation's messages first in both branches. With remote sync on, the
   * conversation row stays, flagged isDeleted; otherwise the row is deleted. `affectedRows` counts
   * only the conversation write, not the deleted messages.
   */
  fun removeConversation(conversation: ImConversationData) {
    Single.fromCallable {
      Log.i(TAG, "Removing conversation: ${conversation.id}.")
      val messageDao = ownedImDatabase.current.getMessageDao()
      messageDao.deleteMessagesForConversation(conversation.id)
      // With remote sync on, only flag the conversation; the sync deletes it
      if (mSettings.getBool(ESetting.FeatureRemoteSync)) {
        conversation.isDeleted = true
        ownedImDatabase.current.getConversationDao().update(conversation)
      } else {
        ownedImDatabase.current.getConversationDao().delete(conversation)
      }
    }
      .subscribeOn(Schedulers.io())
      .subscribe({ affectedRows ->
        if (affectedRows > 0) {
          conversationRemovedSub.onNext(conversation)
        } else {
          Log.bug(TAG, "Affected rows: $affectedRows id: ${conversation.id}")
        }
      }
      ) { error -> Log.fail(TAG, error) }
  }

  /**
   * Synchronous query keyed only by the conversation's id.
   */
  fun getConversationSyncedMessages(conversation: ImConversationData): List<InstantMessageData> {
    val messageDao = ownedImDatabase.current.getMessageDao()
    return messageDao.getAllSyncedMessagesForConversation(conversation.id)
  }

  fun getConversationUnsyncedMessages(conversation: ImConversationData): List<InstantMessageData> {
    val messageDao = ownedImDatabase.current.getMessageDao()
    return messageDao.getAllUnSyncedMessagesForConversation(conversation.id)
  }

  /**
   * Deletes the row on the caller's thread whatever the remote-sync setting is, and issues no
   * message delete; the account cleanup chain calls this inside Single.fromCallable.
   */
  fun physicalRemoveConversation(conversation: ImConversationData): Int {
    Log.i(TAG, "Removing conversation: ${conversation.id}.")
    val affectedRows = ownedImDatabase.current.getConversationDao().delete(conversation)
    if (affectedRows != 0)
      conversationRemovedSub.onNext(conversation)
    return affectedRows
  }

  /**
   * Looks the conversation up by remote key and session type first; a missing row is logged and
   * returns 0 without emitting.
   */
  fun physicalRemoveConversationByRemoteKey(remoteKey: String, sessionType: Int): Int {
    val conversation = ownedImDatabase.current.getConversationDao()
      .getConversationByRemoteKeyAndType(remoteKey, sessionType)
    if (conversation == null) {
      Log.bug(
        TAG,
        "Trying to delete non existent conversation with remote key: $remoteKey and type: $sessionType"
      )
      return 0
    }

    Log.i(TAG, "Removing conversation: ${conversation.id}.")
    val affectedRows = ownedImDatabase.current.getConversationDao().delete(conversation)

    if (affectedRows > 0) {
      conversationRemovedSub.onNext(conversation)
    } else {
      Log.bug(TAG, "Affected rows: $affectedRows id: ${conversation.id}")
    }

    return affectedRows
  }

  /**
   * After a successful delete, the conversation's modTime is recalculated from the removed
   * message's modTime before removal subscribers are told.
   */
  fun removeMessage(im: InstantMessageData) {
    Log.d(TAG, "RemoveMessage: ${im.externalId}, conv: ${im.conversationId}")

    Single.fromCallable { ownedImDatabase.current.getMessageDao().delete(im) }
      .subscribeOn(Schedulers.io())
      .subscribe({ affectedRows ->
        if (affectedRows > 0) {
          updateConversationModTimeForRemovedMessage(im.modTime, im.conversationId)
          val messages = ArrayList<InstantMessageData>()
          messages.add(im)
          messagesRemovedSub.onNext(messages)
        } else {
          Log.bug(TAG, "No rows affected for " + im.id)
        }
      }
      ) { error -> Log.fail(TAG, error) }
  }

  /**
   * Runs on the caller's thread. The removal event is emitted even when no row was deleted, unlike
   * removeMessage, so subscribers can see messages that were never in the table.
   */
  fun removeMessagesBlocking(listIm: List<InstantMessageData>) {
    val msgIds = listIm.map { x -> x.id }

    Log.i(TAG, "Removing messages: $msgIds.")
    val affectedRows = ownedImDatabase.current.getMessageDao().delete(listIm)

    if (affectedRows > 0) {
      updateConversationModTime(listIm)
    }

    messagesRemovedSub.onNext(listIm)
  }

  fun removeMessagesNonBlocking(listIm: List<InstantMessageData>) {
    val msgIds = listIm.map { x -> x.id }

    Log.i(TAG, "Removing messages: $msgIds.")

    // Both the delete and the result handling run on io threads, so the modTime adjustment and the
    // event never reach the caller's thread.
    Single.fromCallable {
      ownedImDatabase.current.getMessageDao().delete(listIm)
    }
      .subscribeOn(Schedulers.io())
      .observeOn(Schedulers.io())
      .subscribe({ affectedRows ->
        if (affectedRows > 0) {
          updateConversationModTime(listIm)
        }

        messagesRemovedSub.onNext(listIm);
      }) { error -> Log.fail(TAG, error) }
  }

  /**
   * Soft delete: the passed objects are flagged on an io thread and stored with an update, and
   * then go out on messagesRemoved even though their rows remain. The flags are set before the
   * write, so they stay set in memory if the update fails.
   */
  fun markMessagesAsDeleted(listIm: List<InstantMessageData>) {
    Single
      .fromCallable {
        listIm.forEach { msg ->
          msg.setDeleted(true)
        }

        val msgIds = listIm.map { x -> x.id }

        Log.i(TAG, "Marking as deleted: $msgIds.")
        ownedImDatabase
          .current
          .getMessageDao()
          .update(listIm)
      }
      .subscribeOn(Schedulers.io())
      .observeOn(Schedulers.io())
      .subscribe({ affectedRows ->
        if (affectedRows > 0) {
          updateConversationModTime(listIm)
        }

        messagesRemovedSub.onNext(listIm)
      }) { error -> Log.fail(TAG, error) }
  }

  /**
   * Picks the message with the smallest `time`; ties go to the later element because of `>=`.
   * Times [50, 30, 30] pick the third message, whose modTime then drives the removed-message
   * fallback. An empty list changes nothing.
   */
  private fun updateConversationModTime(listIm: List<InstantMessageData>) {
    var msg: InstantMessageData? = null
    for (m in listIm) {
      if (msg == null || msg.time >= m.time) {
        msg = m
      }
    }

    if (msg != null) {
      updateConversationModTimeForRemovedMessage(msg.modTime, msg.conversationId)
    }
  }

  /**
   * Persists whatever read state the caller has already set on the messages; it changes no fields
   * itself. Subscribers hear about the whole list only when at least one row changed.
   */
  fun markMessagesRead(listIm: List<InstantMessageData>) {
    Log.d(TAG, "markMessagesRead ${listIm.size} without callback")

    Single.fromCallable {
      for (im in listIm) {
        Log.d(TAG, "UpdateMessage: ${im.id}, ${im.externalId}, text: ${ImpsUtils.privateStringToLogFormat(im.message)}")
      }
      ownedImDatabase.current.getMessageDao().update(listIm)
    }.subscribeOn(Schedulers.io())
      .subscribe({ affectedRows ->
        if (affectedRows > 0) {
          messagesReadSub.onNext(listIm)
        }
      }) { error -> Log.fail(TAG, error) }
  }

  /**
   * Splits the unread messages. INCOMING_UNREAD ones are set to INCOMING_READ in memory and stored
   * by one bulk status swap for the whole conversation; the rest go through markRead() and the
   * list update. The two writes run independently on io, so their messagesRead events can arrive
   * in either order, and the bulk branch emits even when its list is empty.
   */
  fun markMessagesRead(conversationData: ImConversationData) {
    Log.d(TAG, "markMessagesRead : without callback")

    val unreadMessages = getUnreadMessagesForConversation(conversationData.id)
    if (unreadMessages.isEmpty()) {
      return
    }

    val successMessages = ArrayList<InstantMessageData>()
    val pendingDisplayedMessages = ArrayList<InstantMessageData>()

    for (message in unreadMessages) {
      if(message.status == ImStatusData.INCOMING_UNREAD){
        message.status = ImStatusData.INCOMING_READ
        pendingDisplayedMessages.add(message)
      }else{
        message.markRead()
        successMessages.add(message)
      }

    }

    markMessagesRead(successMessages)

    Completable.fromRunnable {
      ownedImDatabase.current.getMessageDao().markMessagesInConversationRead(
        conversationData.id,
        ImStatusData.INCOMING_UNREAD,
        ImStatusData.INCOMING_READ
      )
    }
    .subscribeOn(Schedulers.io())
    .subscribe(
    { messagesReadSub.onNext(pendingDisplayedMessages) })
    { error -> Log.fail(TAG, error) }

  }

  /**
   * Synchronous; emits no event, so observers of this class do not learn of it.
   */
  fun markConversationSwiped(conversationId: Long) {
    ownedImDatabase.current.getMessageDao().markConversationSwiped(conversationId)
  }

  /**
   * `isSync` only chooses between two DAO queries; the literal zeros are passed to them unchanged.
   */
  fun getAllMessagesForConversation(conversationId: Long, isSync: Boolean): List<InstantMessageData> {
    return if (isSync) ownedImDatabase.current.getMessageDao()
      .getAllMessagesForConversationIsSync(conversationId, 0, 0) else ownedImDatabase.current.getMessageDao()
      .getAllMessagesForConversationIsNotSync(conversationId, 0)
  }

  /**
   * The list of outgoing error states is turned into an IntArray because the DAO query takes one.
   */
  fun getAllTextMessagesForConversationWithErrorStatus(conversationId: Long): List<InstantMessageData> {
    return ownedImDatabase.current.getMessageDao()
      .getAllTextMessagesForConversationWithErrorStatus(conversationId, ImStatusData.OUTGOING_ERROR_STATE_LIST.toIntArray())
  }

  fun getConversationById(conversationId: Long): ImConversationData? {
    return ownedImDatabase.current.getConversationDao().getById(conversationId)
  }

  /**
   * Queries the whole conversation table on each access; nothing is cached.
   */
  val allConversations: List<ImConversationData> get() = ownedImDatabase.current.getConversationDao().getAll()

  fun getAllConversationsByType(type: Int): List<ImConversationData> {
    return ownedImDatabase.current.getConversationDao().getAllConversationsByType(type)
  }

  fun getConversationByParticipants(participants: String): ImConversationData? {
    return ownedImDatabase.current.getConversationDao().getConversationByParticipants(participants);
  }

  fun getConversationByRemoteKeyAndType(remoteKey: String, sessionType: Int): ImConversationData? {
    return ownedImDatabase.current.getConversationDao().getConversationByRemoteKeyAndType(remoteKey, sessionType)
  }

  fun getMessageByExternalId(externalId: String): InstantMessageData? {
    return ownedImDatabase.current.getMessageDao().getMessageByExternalId(externalId)
  }

  fun getMessageByServerId(serverId: Long): InstantMessageData? {
    return ownedImDatabase.current.getMessageDao().getMessageByServerId(serverId)
  }

  fun getMessageById(id: Long): InstantMessageData? {
    return ownedImDatabase.current.getMessageDao().getById(id)
  }

  fun getLastMessageForConversation(conversationId: Long): InstantMessageData? {
    return ownedImDatabase.current.getMessageDao().getLastMessageForConversation(conversationId, 0, ImStatusData.LOCAL_INFO)
  }

  fun getLastMessageForConversationDeleteFlagExcluded(conversationId: Long): InstantMessageData? {
    return ownedImDatabase.current.getMessageDao().getLastMessageForConversationDeleteFlagExcluded(conversationId, ImStatusData.LOCAL_INFO)
  }

  fun getNMessageWithOffsetForConversation(conversationId: Long, offset: Int, numberOfMessages: Int): List<InstantMessageData> {
    return ownedImDatabase.current.getMessageDao().getNMessageWithOffsetForConversation(conversationId, 0, offset, numberOfMessages)
  }

  /**
   * The argument is passed to the DAO as-is, together with the unread status set and 0.
   */
  fun getNumberOfUnreadMessagesForConversation(convState: Long): Int {
    return ownedImDatabase.current.getMessageDao()
      .getNumberOfUnreadMessagesForConversation(convState, InstantMessageData.getUnreadInts(), 0)
  }

  fun getNumberOfMessages(conversationTypes: IntArray, statuses: IntArray, isDeleted: Int): Int {
    return ownedImDatabase.current.getMessageDao()
      .getNumberOfMessages(conversationTypes, statuses, isDeleted)
  }

  fun getUnreadMessagesNotSwiped(): Single<List<InstantMessageData>> {
    return ownedImDatabase.current.getMessageDao()
      .getUnreadMessagesNotSwiped(InstantMessageData.getUnreadInts(), 0, 0)
  }

  fun getUnreadIMsNotSwiped(): Single<List<InstantMessageData>> {
    return ownedImDatabase.current.getMessageDao()
      .getUnreadIMsNotSwiped(
        ImConversationData.isIMInts(),
        InstantMessageData.getUnreadInts(), 0)
  }

  /**
   * Same DAO query as getUnreadIMsNotSwiped; only the conversation type set changes.
   */
  fun getUnreadSMSsNotSwiped(): Single<List<InstantMessageData>> {
    return ownedImDatabase.current.getMessageDao()
      .getUnreadIMsNotSwiped(
        ImConversationData.isSMSInts(),
        InstantMessageData.getUnreadInts(),
        0)
  }

  fun getUnreadMessagesForConversation(conversationId: Long): List<InstantMessageData> {
    return ownedImDatabase.current.getMessageDao()
      .getUnreadMessagesForConversation(conversationId, InstantMessageData.getUnreadInts(), 0)
  }

  /**
   * IM conversations here are the SIP and XMPP chat types; the SMS list below uses SMS and
   * SMS_API.
   */
  val allImConversationsByModTime: List<ImConversationData>
    get() = ownedImDatabase.current.getConversationDao()
      .getAllImConversationsByModTime(
        ChatType.SIP.typeId,
        ChatType.XMPP.typeId)

  fun getAllSmsConversationsByModTime(): List<ImConversationData> {
    return ownedImDatabase.current.getConversationDao()
      .getAllSmsConversationsByModTime(
        ChatType.SMS.typeId,
        ChatType.SMS_API.typeId)
  }

  /**
   * hide() stops callers from casting the stream back to a Subject and pushing their own events.
   */
  fun messagesAdded(): Observable<List<InstantMessageData>> {
    return messagesAddedSub.hide()
  }

  fun messagesRemoved(): Observable<List<InstantMessageData>> {
    return messagesRemovedSub.hide()
  }

  fun messagesRead(): Observable<List<InstantMessageData>> {
    return messagesReadSub.hide()
  }

  fun messagesUpdated(): Observable<List<InstantMessageData>> {
    return messagesUpdatedSub.hide()
  }

  fun conversationAdded(): Observable<ImConversationData> {
    return conversationAddedSub.hide()
  }

  fun conversationRemoved(): Observable<ImConversationData> {
    return conversationRemovedSub.hide()
  }

  fun getUnfinishedFileTransfers(): List<InstantMessageData> {
    return ownedImDatabase.current.getMessageDao()
      .getUnfinishedFileTransfers(InstantMessageData.getUnfinishedFTInts())
  }

  /**
   * SMS and IM counts share one DAO query and differ only in the conversation type set.
   */
  fun getUnreadSmsThreadCountFlowable(): Flowable<Int> {
    return ownedImDatabase.current.getMessageDao()
      .getFlowableThreadCountBy(ImConversationData.isSMSInts(), InstantMessageData.getUnreadInts())
  }

  fun getUnreadImThreadCountFlowable(): Flowable<Int> {
    return ownedImDatabase.current.getMessageDao()
      .getFlowableThreadCountBy(ImConversationData.isIMInts(), InstantMessageData.getUnreadInts())
  }

  /**
   * Call once when done. Only the account cleanup in `composite` is cancelled; async writes
   * already started still complete and emit.
   */
  fun destroy() {
    mAccounts.detachChangeObserver(this)
    composite.dispose()
  }

  /**
   * The DAO's id list becomes a set, so duplicate ids collapse.
   */
  fun getConversationIdsFlowable(): Flowable<Set<Long>> {
    return ownedImDatabase.current.getConversationDao().getConversationIdsFlowable()
      .map { list -> list.toSet() }
  }

  /**
   * When the database flowable emits a new instance, switchMap drops the old query stream and
   * starts one on the new database. Each emitted list is then flattened, so subscribers get one
   * message per item.
   */
  fun getCpFileShareMessagesToAutoDownload(): Flowable<InstantMessageData> {
    return ownedImDatabase.flowable
      .switchMap { db -> db.getMessageDao().getCpFileShareMessagesToAutoDownload() }
      .flatMapIterable { messages -> messages }
  }

  companion object {
    private const val TAG = "ImLocalStorage"
  }
}
