/*
 * Binds conversation list rows to message data for a RecyclerView through a sealed hierarchy of
 * view holders, one branch per row kind: local notices, search results, shared-file thumbnails and
 * cards, file transfers, room and conference invites, and text bubbles. Each holder looks up its
 * child views once at construction. The adapter then calls the holder's bind, update, setView or
 * setText method for each item it shows, and those methods set visibility, text and listeners from
 * the item. The base class holds the shared helpers: selection and highlight overlays, buddy
 * lookup, mention processing and the outgoing read-receipt line that most message holders call at
 * the end of binding. User actions leave the holders only through the small handler interfaces and
 * adapter callbacks passed in at construction or bind time.
 */
package com.lanvino.voip.ui.main.im

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.animation.AnticipateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.filetransfer.loadFileInfo
import com.lanvino.common.controller.im.storiodb.entities.getStatusText
import com.lanvino.common.controller.im.storiodb.entities.isErrorTextVisible
import com.lanvino.common.controller.im.storiodb.entities.isIncomingFT
import com.lanvino.common.controller.im.storiodb.entities.isOutgoingFT
import com.lanvino.common.controller.im.storiodb.entities.isOutgoingFileNotExists
import com.lanvino.common.controller.im.storiodb.entities.showAcceptDeclineButtons
import com.lanvino.common.controller.im.storiodb.entities.showCancelButton
import com.lanvino.common.controller.im.storiodb.entities.showHorizontalProgressBar
import com.lanvino.common.controller.im.storiodb.entities.showIndeterminateProgressBar
import com.lanvino.common.controller.im.storiodb.entities.showProgressBar
import com.lanvino.common.controller.im.storiodb.entities.transferSuccessfullyFinished
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.util.ImHelper
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.ui.Avatar
import com.lanvino.common.ui.loadAvatar
import com.lanvino.common.ui.getGlideSafe
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.setVisible
import com.lanvino.common.ui.util.SearchQueryColorizer
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.branding.HardcodedColors
import com.lanvino.common.uiframework.theme.ETheme
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.uireusable.datatypes.MessageListItemData.CpFileShareMessage
import com.lanvino.common.uireusable.datatypes.MessageListItemData.CpFileShareThumbnail
import com.lanvino.common.uireusable.datatypes.MessageListItemData.DateDivider
import com.lanvino.common.uireusable.datatypes.MessageListItemData.NoMoreMessagesDivider
import com.lanvino.common.util.EmoticonUtils
import com.lanvino.common.util.Log
import com.lanvino.common.util.LongClickLinkMovementMethod
import com.lanvino.common.xmpp.BareJid
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.ConvAdapter.VerticalStackPosition
import com.lanvino.voip.ui.main.im.ConvAdapter.VerticalStackPosition.First
import com.lanvino.voip.ui.main.im.ConvAdapter.VerticalStackPosition.Last
import com.lanvino.voip.ui.main.im.ConvAdapter.VerticalStackPosition.Middle
import com.lanvino.voip.ui.main.im.filetransfer.dataprovider.InstantMessageDataProvider
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions

import de.hdodenhof.circleimageview.CircleImageView

import java.text.SimpleDateFormat
import java.util.Date

sealed class IMViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Taken from the item view, so string and color lookups use the view's themed context.
     */
    val context: Context = itemView.context

    /**
     * Both overlays stay null unless a subclass's init looks them up; findViewById also gives null
     * when the layout lacks the id, so every use is null-safe.
     */
    var selectOverlay: View? = null
    var markOverlay: View? = null

    /**
     * Rows without a select overlay report false, for example local notices and search results.
     */
    val isSelectable get() = selectOverlay != null

    /**
     * Does nothing on holders that have no select overlay.
     */
    fun setSelection(isSelected: Boolean) {
        selectOverlay?.setVisible(isSelected)
    }

    /**
     * Flashes the mark overlay: it jumps to half opacity, then fades to fully transparent over 3.5
     * seconds. AnticipateInterpolator first moves the value slightly the other way before the
     * fade. The view stays VISIBLE at alpha 0 afterwards, so a later call starts again from 0.5.
     */
    fun markMessage() {
        markOverlay?.apply {
            alpha = .5f
            visibility = View.VISIBLE
            animate()
                .alpha(0.0f)
                .setDuration(3500)
                .setInterpolator(AnticipateInterpolator())
        }
    }

    /**
     * Resolves a chat participant to a buddy record. It logs and returns null when there is no
     * account or the string does not parse as a bare JID. Otherwise it returns whatever the buddy
     * registry holds for that key, which may also be null.
     */
    fun getXmppBuddy(account: Account?, jidStr: String): XmppBuddy? {
        if (account == null) {
            Log.bug("IMViewHolder", "No account.")
            return null
        }
        val jid = BareJid.from(jidStr)
        if (jid == null) {
            Log.bug("IMViewHolder", "Could not create bare JID from $jidStr")
            return null
        }
        // Buddies are keyed by the pair of account identifier and bare JID, so the same JID under
        // two accounts gives two different keys.
        val key = XmppChatParticipantKey(account.identifier, jid)
        return BriaGraph.xmppBuddies.getBuddy(key)
    }

    /**
     * Sets visibility explicitly, so the view shows even if it was hidden before.
     */
    fun loadAndShowAvatar(imageView: CircleImageView, avatar: Avatar) {
        imageView.loadAvatar(avatar)
        imageView.visibility = View.VISIBLE
    }

    fun setAndShowText(textView: TextView, text: String?) {
        textView.text = text
        textView.visibility = View.VISIBLE
    }

    /**
     * Adapts the handler object to the function parameter that the shared mentions helper takes,
     * so any buddy the helper reports is forwarded to buddyClicked.
     */
    fun processMentions(
        messageText: String,
        spanForeColor: Int,
        isChatRoom: Boolean,
        buddyClickHandler: BuddyClickHandler,
        isIncoming: Boolean
    ): CharSequence {
        return BriaGraph.imListAdapterMentionsHelper.processMentions(
            messageText,
            spanForeColor,
            isChatRoom,
            { buddyClickHandler.buddyClicked(it) },
            isIncoming,
        )
    }

    /**
     * Formats epoch milliseconds as 24-hour hours and minutes in the default time zone, followed
     * by a trailing space; zero or negative times give an empty string. Example: a time of 9:05
     * local gives "09:05 ". A new formatter is built on each call.
     */
    protected fun getTimeStringFormat(time: Long): String {
        return if (time > 0) "${SimpleDateFormat("HH:mm").format(Date(time))} " else ""
    }

    /**
     * Fills the small status line under an outgoing message with a time chosen by status code plus
     * a trailing icon, or hides the line entirely.
     */
    protected fun updateOutgoingStatus(
        status: TextView,
        isLast: Boolean,
        readReceiptsEnabled: Boolean,
        item: MessageListItemData
    ) {
        // The line shows only when receipts are enabled, the item wants an outgoing status, and
        // the item is either the last message or has tap-to-show active. For example, with
        // receipts on, a middle message stays hidden until it is tapped.
        if (readReceiptsEnabled && item.shouldShowOutgoingStatus && (isLast || item.isTapToShowStatusActive)) {
            // the shown time depends on the message status code
            status.text = when (item.status) {
                // Code 2 shows the message time, 4 the delivered time and 6 the seen time. Any
                // other code shows no time, and an unset (zero) timestamp also gives empty text.
                2 -> getTimeStringFormat(item.time)
                4 -> getTimeStringFormat(item.timeDelivered)
                6 -> getTimeStringFormat(item.timeSeen)
                else -> ""
            }
            // The icon id goes in the end (right) slot of the compound drawables, and its string
            // form is also stored as the view tag.
            item.outgoingStatusIcon.let {
                status.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    it,
                    0
                )
                status.tag = it.toString()
            }
            status.visibility = View.VISIBLE
        } else {
            // GONE rather than INVISIBLE, so a hidden status takes no space in the row.
            status.visibility = View.GONE
        }
    }

    // resend msg
    interface ResendHandler {
        fun resend(item: MessageListItemData)
    }

    // join room
    interface JoinRoomHandler {
        fun join(item: MessageListItemData)
    }

    // open file
    interface OpenFileHandler {
        fun open(item: MessageListItemData)
    }

    // open corresponding message from search results
    interface MessageSelectedHandler {
        fun goTo(item: MessageListItemData)
    }

    interface LinkClickedHandler {
        fun audioCallSelected(address: String)
        fun emailSelected(address: String)
        fun imSelected(address: String)
        fun videoCallSelected(address: String)
    }

    // click on a chatroom participant
    interface BuddyClickHandler {
        fun buddyClicked(buddy: XmppBuddy)
    }

    // file transfer actions (accept/reject/retry)
    interface FileTransferHandler {
        fun accept(ftInfo: MessageListItemData)
        fun reject(ftInfo: MessageListItemData)
        fun retry(ftInfo: MessageListItemData)
    }

    /**
     * Notice rows produced by the app rather than by a sender; none of these set overlays, so none
     * are selectable.
     */
    sealed class LocalMessage(itemView: View) : IMViewHolder(itemView) {

        class GroupChatHeader(itemView: View) : LocalMessage(itemView) {
            private val text: TextView = itemView.findViewById(R.id.im_item_local_info_text)

            /**
             * The text is fixed at construction, so this holder needs no bind call.
             */
            init {
                text.setText(R.string.tGroupChatHeader)
            }
        }

        class UnreadBar(itemView: View) : LocalMessage(itemView) {
            private val bar: TextView = itemView.findViewById(R.id.im_message_item_message_text)

            /**
             * Counts above one use the plural string, while one and zero both use the singular
             * string. Example: 3 gives the multiple-messages text with 3, and 1 gives the single
             * text.
             */
            fun bind(ub: MessageListItemData.UnreadMessagesBar) {
                bar.text = if (ub.numberOfUnreadMessages > 1) {
                    context.getString(R.string.tMultipleUnreadMessages, ub.numberOfUnreadMessages)
                } else {
                    context.getString(R.string.tSingleUnreadMessages, ub.numberOfUnreadMessages)
                }
            }
        }

        class DateTimeDivider(itemView: View) : LocalMessage(itemView) {
            private val date: TextView = itemView.findViewById(R.id.im_item_date_divider)

            fun bind(data: MessageListItemData) {
                data.let {
                    // NoMoreMessagesDivider is matched by equality because it is a single object,
                    // and DateDivider is matched by type. The date divider text combines its
                    // relative date span and formatted time.
                    date.text = when (it) {
                        NoMoreMessagesDivider -> date.context.resources.getString(R.string.tNoMoreMessages)
                        is DateDivider -> date.context.resources.getString(
                            R.string.tDateTimeDivider,
                            it.relativeDateSpan,
                            it.formattedTime
                        )
                        else -> {
                            // Any other item type is logged as a bug and shows blank text instead
                            // of throwing.
                            Log.bug("IMViewHolder", "Unexpected item: $it")
                            ""
                        }
                    }
                }
            }
        }

        class InfoText(itemView: View) : LocalMessage(itemView) {
            private val text: TextView = itemView.findViewById(R.id.im_item_local_info_text)

            /**
             * Raw text goes through the shared local-message formatter before display rather than
             * being shown as is.
             */
            fun setText(rawText: String) {
                this.text.text = ImHelper.formatLocalMessage(context, rawText)
            }
        }
    }

    /**
     * Row for a message in search results. It shows sender, time and text, and a tap hands the
     * item to the message-selected handler.
     */
    class FilteredMessage(
        itemView: View,
        val msHandler: MessageSelectedHandler,
        val bcHandler: BuddyClickHandler
    ) : IMViewHolder(itemView) {

        private val avatar: CircleImageView = itemView.findViewById(R.id.im_item_avatar)
        private val name: TextView = itemView.findViewById(R.id.im_item_participant_name)
        private val dateTime: TextView = itemView.findViewById(R.id.im_item_message_time)
        private val text: TextView = itemView.findViewById(R.id.im_item_message_text)

        /**
         * The order is: build the text with emoticons and mentions, set the date and time, pick
         * the sender avatar and name, wire the tap, then highlight the search filter.
         */
        fun setView(
            item: MessageListItemData,
            instantMessageDataProvider: InstantMessageDataProvider,
            screenCallback: ConvAdapter.IInstantMessageListAdapterCallback,
            searchQueryColorizer: SearchQueryColorizer,
            filter: String
        ) {
            // Emoticons are injected before mention processing, so the mentions helper works on
            // text that already contains them.
            val t: String = EmoticonUtils.injectEmoticons(item.getMessage(context))
            val spanColor = context.getColor(R.color.link_color)

            val chatRoom = instantMessageDataProvider.chatRoom
            // Mentions are treated as chat-room mentions when the room type is either a chat room
            // or a PCR group chat; a null room counts as neither.
            val isChatRoom = (chatRoom?.type == ChatType.CHAT_ROOM.typeId
                    || instantMessageDataProvider.chatRoom?.type == ChatType.PCR_GROUPCHAT.typeId)
            text.text = processMentions(t, spanColor, isChatRoom, bcHandler, item.isIncoming)

            dateTime.text = context.getString(
                R.string.tDateTimeDivider,
                item.relativeDateSpan,
                item.formattedTime
            )

            // Own messages use the first self profile in the buddy registry. With none, the name
            // falls back to the localized "me" string, and the avatar view is left as it was.
            if (item.isOutgoing) {
                val xmppBuddies = BriaGraph.xmppBuddies
                val xmppBuddy = xmppBuddies.selfInfos.firstOrNull()
                if (xmppBuddy != null){
                    loadAndShowAvatar(avatar, Avatar.of(xmppBuddy))
                    name.text = xmppBuddy.formattedNames.nameForDisplay
                } else {
                    name.text = context.getString(
                        R.string.tMe
                    )
                }
            } else {
                // Shared-file items carry their own sender descriptor, so they skip the buddy
                // lookup below.
                when (item) {
                    is CpFileShareThumbnail -> {
                        loadAndShowAvatar(avatar, item.vm.senderDescriptor.avatar)
                        name.text = item.vm.senderDescriptor.name
                    }
                    is CpFileShareMessage -> {
                        loadAndShowAvatar(avatar, item.vm.senderDescriptor.avatar)
                        name.text = item.vm.senderDescriptor.name
                    }
                    else -> {
                        // Starts from a blank avatar and the remote address with its domain
                        // removed, then replaces both below if a matching buddy is found.
                        loadAndShowAvatar(avatar, Avatar.None)
                        // A null message leaves the name unchanged and is logged both as an error
                        // and as a bug.
                        if (item.message != null) {
                            name.text = ImpsUtils.removeDomainFromAddress(
                                item.message!!.remoteAddress
                            )
                        } else {
                            Log.e(
                                "IMViewHolder",
                                "Unable to filter messages. Message is NULL!"
                            )
                            Log.bug("IMViewHolder", "Unable to filter messages. Message is NULL!")
                        }
                        if (chatRoom != null) {
                            val accounts = BriaGraph.accounts
                            // Finds the XMPP account by the room's account id. A missing account,
                            // an unparseable remote address or an unknown buddy keeps the fallback
                            // name and blank avatar.
                            val account = accounts.getAccount(
                                AccountsFilter.USER_AT_DOMAIN(
                                    chatRoom.accountId,
                                    EAccountType.Xmpp
                                )
                            )
                            account?.let {
                                item.message?.let { BareJid.from(it.remoteAddress) }?.let { jid ->
                                    val xmppBuddies = BriaGraph.xmppBuddies
                                    val key = XmppChatParticipantKey(account.identifier, jid)
                                    xmppBuddies.getBuddy(key)?.let {
                                        loadAndShowAvatar(avatar, Avatar.of(it))
                                        name.text = it.formattedNames.nameForDisplay
                                    }
                                }
                            }
                        } else {
                            Log.e(
                                "IMViewHolder",
                                "Unable to filter messages. ChatRoom is NULL!"
                            )
                            Log.bug("IMViewHolder", "Unable to filter messages. ChatRoom is NULL!")
                        }
                    }
                }
            }
            // The whole row is the tap target, and the handler gets the original item.
            itemView.onClick { msHandler.goTo(item) }
            // Runs last, after the text view holds the final mentioned text, so the filter
            // highlighting applies to what is actually shown.
            searchQueryColorizer.colorize(text, filter)
        }
    }

    /**
     * Image thumbnail for a shared file, drawn under a mask whose shape depends on direction and
     * on the row's place in a vertical run of messages.
     */
    class CpFileShareThumbnailViewHolder(itemView: View) : IMViewHolder(itemView) {

        /**
         * A data class, so equal direction and position build equal map keys.
         */
        data class MaskDescriptor(
            val isOutgoing: Boolean,
            val verticalStackPosition: VerticalStackPosition
        )

        /**
         * Six keys cover both directions times the three stack positions. For example, an incoming
         * item in the middle of a run gets the incoming-mid mask.
         */
        private val thumbnailMasks = mapOf(
            MaskDescriptor(false, First) to R.drawable.ic_thumbnail_mask_incoming_top,
            MaskDescriptor(false, Middle) to R.drawable.ic_thumbnail_mask_incoming_mid,
            MaskDescriptor(false, Last) to R.drawable.ic_thumbnail_mask_incoming_bottom,
            MaskDescriptor(true, First) to R.drawable.ic_thumbnail_mask_outgoing_top,
            MaskDescriptor(true, Middle) to R.drawable.ic_thumbnail_mask_outgoing_mid,
            MaskDescriptor(true, Last) to R.drawable.ic_thumbnail_mask_outgoing_bottom
        )

        /**
         * Holds the last bound item; reading it before the first bind would throw, because it is
         * lateinit.
         */
        private lateinit var item: CpFileShareThumbnail

        private val container: LinearLayout = itemView.findViewById(R.id.im_message_item_container)
        private val senderName: TextView = itemView.findViewById(R.id.im_message_item_thumbnail_participant_name)
        private val senderAvatar: CircleImageView = itemView.findViewById(R.id.im_message_item_thumbnail_avatar)
        private val image: ImageView = itemView.findViewById(R.id.im_message_item_thumbnail_image)
        private val mask: ImageView = itemView.findViewById(R.id.im_message_item_thumbnail_mask)
        private val statusText: TextView = itemView.findViewById(R.id.im_item_status_text)

        /**
         * Thumbnail rows take part in selection and marking.
         */
        init {
            selectOverlay = itemView.findViewById(R.id.im_item_select_overlay)
            markOverlay = itemView.findViewById(R.id.im_item_mark_overlay)
        }

        fun bind(
            item: CpFileShareThumbnail,
            screenCallback: ConvAdapter.IInstantMessageListAdapterCallback,
            verticalStackPosition: VerticalStackPosition,
            selectable: Boolean,
            isLast: Boolean,
            readReceiptsEnabled: Boolean
        ) {
            this.item = item
            val vm = item.vm

            // In selection mode a row tap reports the item; outside selection mode a row tap does
            // nothing here.
            itemView.onClick {
                if (selectable) {
                    screenCallback.onItemClicked(item)
                }
            }
            // In selection mode an image tap is routed through the row and so acts like a row tap.
            // Otherwise it opens the image with its view model.
            image.onClick {
                if (selectable) {
                    itemView.performClick()
                } else {
                    screenCallback.onImageClicked(item, vm)
                }
            }

            // Registers an empty context menu listener, so the image adds no menu entries itself;
            // the platform also marks the view long-clickable.
            image.setOnCreateContextMenuListener { _, _, _ -> }

            val thumbnailMaskKey = MaskDescriptor(vm.isOutgoing(), verticalStackPosition)
            // A missing key gives resource 0, which clears the mask image.
            mask.setImageResource(thumbnailMasks[thumbnailMaskKey] ?: 0)

            // Outgoing content is pushed to the end edge and incoming content to the start edge;
            // both follow the layout direction.
            container.gravity = if (vm.isOutgoing()) {
                Gravity.END
            } else {
                Gravity.START
            }

            senderAvatar.setVisible(vm.senderDescriptor.isVisible())
            senderAvatar.loadAvatar(vm.senderDescriptor.avatar)

            senderName.setVisible(vm.senderDescriptor.isVisible())
            senderName.text = vm.senderDescriptor.name

            // Without file info, a fixed fallback drawable is loaded. With file info, the file
            // loads with a gray placeholder while pending and an error drawable on failure.
            when (vm.imageDescriptor.imageFileInfo) {
                null -> {
                    image.getGlideSafe().load(vm.imageDescriptor.fallbackDrawableRes).into(image)
                }
                else -> {
                    image.getGlideSafe().loadFileInfo(vm.imageDescriptor.imageFileInfo)
                        .placeholder(R.drawable.gray_rect)
                        .error(R.drawable.ic_error_red)
                        .into(image)
                }
            }

            // Thumbnails get the same receipt line as text messages.
            updateOutgoingStatus(statusText, isLast, readReceiptsEnabled, item)
        }
    }

    /**
     * Card for a shared file with an icon, title, description, progress bar, one action button and
     * an error line, each driven by a descriptor in the item's view model.
     */
    class CpFileShareViewHolder(itemView: View) : IMViewHolder(itemView) {

        private lateinit var item: CpFileShareMessage

        /**
         * These views are nullable because the layout in use may omit the ids; every use below is
         * null-safe.
         */
        private val senderName: TextView? = itemView.findViewById(R.id.im_item_participant_name)
        private val senderAvatar: CircleImageView? = itemView.findViewById(R.id.im_item_avatar)
        private val image: ImageView = itemView.findViewById(R.id.im_item_file_placeholder)
        private val title: TextView = itemView.findViewById(R.id.im_item_title)
        private val description: TextView = itemView.findViewById(R.id.im_item_description)
        private val progressBar: ProgressBar = itemView.findViewById(R.id.im_item_progress_bar)
        private val buttonAccept: Button? = itemView.findViewById(R.id.im_item_accept_button)
        private val buttonDecline: Button? = itemView.findViewById(R.id.im_item_decline_button)
        private val button: Button = itemView.findViewById(R.id.im_item_cancel_button)
        private val errorText: TextView = itemView.findViewById(R.id.im_item_error_text)
        private val statusText: TextView? = itemView.findViewById(R.id.im_item_status_text)

        init {
            // accept/decline buttons are not used here
            buttonAccept?.setVisible(false)
            buttonDecline?.setVisible(false)

            selectOverlay = itemView.findViewById(R.id.im_item_select_overlay)
            markOverlay = itemView.findViewById(R.id.im_item_mark_overlay)
        }

        /**
         * Each descriptor is applied on every bind, visibility included, so the row reflects the
         * current item.
         */
        fun bind(item: CpFileShareMessage, isLast: Boolean, isShowReceipts: Boolean) {
            this.item = item
            val vm = item.vm

            senderAvatar?.setVisible(vm.senderDescriptor.isVisible())
            senderAvatar?.loadAvatar(vm.senderDescriptor.avatar)

            senderName?.setVisible(vm.senderDescriptor.isVisible())
            senderName?.text = vm.senderDescriptor.name

            // The same drawable serves as placeholder and error image, so a missing or failing
            // local image still shows the descriptor's drawable.
            image.getGlideSafe()
                .loadFileInfo(vm.imageDescriptor.localUriForImage)
                .placeholder(vm.imageDescriptor.drawableRes)
                .error(vm.imageDescriptor.drawableRes)
                .into(image)

            title.text = vm.title

            description.setVisible(true)
            description.text = vm.description

            progressBar.setVisible(vm.progressDescriptor.isVisible())
            progressBar.isIndeterminate = vm.progressDescriptor.isIndeterminate
            // The progress percent is read against a fixed max of 100; for example, a percent of
            // 40 fills 40 percent of the bar.
            progressBar.max = 100
            progressBar.progress = vm.progressDescriptor.progressPercent

            button.setVisible(vm.buttonDescriptor.isVisible())
            button.text = vm.buttonDescriptor.text
            // Button and error-line actions receive the holder's context, and each descriptor
            // decides what to do with it.
            button.onClick { vm.buttonDescriptor.onClick(context) }

            errorText.setVisible(vm.errorDescriptor.isVisible())
            errorText.text = vm.errorDescriptor.text
            errorText.onClick { vm.errorDescriptor.onClick(context) }

            // optional
            statusText?.let {
                updateOutgoingStatus(it, isLast, isShowReceipts, this.item)
            }
        }
    }

    /**
     * File transfer rows. The four subclasses differ only in which optional views they look up,
     * and update adapts to whichever views are present.
     */
    sealed class Media(
        itemView: View,
        val ofHandler: OpenFileHandler,
        val ftHandler: FileTransferHandler
    ) : IMViewHolder(itemView) {

        /**
         * These stay null unless a subclass fills them in init, and update skips whatever is null.
         */
        protected var acceptButton: Button? = null
        protected var declineButton: Button? = null

        protected var finalImageContainer: CardView? = null
        protected var finalImage: ImageView? = null

        val name: TextView = itemView.findViewById(R.id.im_item_title)
        val size: TextView = itemView.findViewById(R.id.im_item_description)
        val transferIcon: ImageView = itemView.findViewById(R.id.im_item_file_placeholder)
        private val bubble: ConstraintLayout = itemView.findViewById(R.id.im_item_bubble)
        private val cancelButton: Button = itemView.findViewById(R.id.im_item_cancel_button)
        private val errorText: TextView = itemView.findViewById(R.id.im_item_error_text)
        protected var statusText: TextView? = null
        private val progressBar: ProgressBar = itemView.findViewById(R.id.im_item_progress_bar)

        init {
            selectOverlay = itemView.findViewById(R.id.im_item_select_overlay)
            markOverlay = itemView.findViewById(R.id.im_item_mark_overlay)
        }

        /**
         * Binds the transfer state in this order: name and size, open actions,
         * cancel/accept/decline buttons, progress, final image, error line and receipt line.
         */
        fun update(
            item: MessageListItemData,
            screenCallback: ConvAdapter.IInstantMessageListAdapterCallback,
            selectable: Boolean,
            isLast: Boolean,
            readReceiptsEnabled: Boolean
        ) {
            name.text = item.fileName

            size.text = context.getString(R.string.tFileSize, item.fileSize)

            // In selection mode, taps on the name or icon act as a row tap; otherwise they open
            // the file.
            name.onClick {
                if (selectable) itemView.performClick() else ofHandler.open(item)
            }
            transferIcon.onClick {
                if (selectable) itemView.performClick() else ofHandler.open(item)
            }

            // Cancel uses the reject action, the same one decline uses.
            if (item.showCancelButton()) {
                cancelButton.setOnClickListener { ftHandler.reject(item) }
                cancelButton.visibility = View.VISIBLE
            } else {
                cancelButton.visibility = View.GONE
            }

            // Only the incoming subclasses have accept and decline buttons, and both buttons
            // follow the same condition.
            acceptButton?.let {
                if (item.showAcceptDeclineButtons()) {
                    it.setOnClickListener { ftHandler.accept(item) }
                    it.visibility = View.VISIBLE
                } else {
                    it.visibility = View.GONE
                }
            }

            declineButton?.let {
                if (item.showAcceptDeclineButtons()) {
                    it.setOnClickListener { ftHandler.reject(item) }
                    it.visibility = View.VISIBLE
                } else {
                    it.visibility = View.GONE
                }
            }

            // The bar's mode comes from the item: a horizontal bar gets the transfer progress, and
            // the indeterminate flag is set after the progress value.
            val showProgress: Boolean = item.showProgressBar()
            progressBar.setVisible(showProgress)
            if (showProgress) {
                if (item.showHorizontalProgressBar()) {
                    progressBar.progress = item.getFileTransferProgress()
                }

                progressBar.isIndeterminate = item.showIndeterminateProgressBar()
            } else {
                // A hidden bar is reset to 0, so it holds no old progress value the next time it
                // is shown.
                progressBar.progress = 0
            }

            // Once the transfer has finished successfully, image rows swap the transfer bubble for
            // the final image.
            val ftFinished: Boolean = item.transferSuccessfullyFinished()
            // Both the container and the image must exist. The two image subclasses look them up;
            // the two file subclasses do not.
            finalImageContainer?.let { container ->
                finalImage?.let { image ->
                    container.setVisible(ftFinished)
                    if (ftFinished) {
                        image.onClick {
                            if (selectable) itemView.performClick() else ofHandler.open(item)
                        }
                        val glide = GlideApp.with(image)
                        val req = glide.loadFileInfo(item.fileInfo).centerCrop()
                        // The placeholder shade depends on direction: the dark image icon for
                        // outgoing, the light one for incoming.
                        val ph =
                            if (item.isOutgoingFT()) R.drawable.ic_image_dark
                            else R.drawable.ic_image_light
                        req.placeholder(ph).into(image)
                    }

                    // The bubble and the final image are shown exclusively: a finished transfer
                    // shows only the image, an unfinished one only the bubble.
                    bubble.setVisible(!ftFinished)
                }
            } ?: run {
                // Runs when either final-image view is missing, and keeps the bubble visible.
                bubble.visibility = View.VISIBLE
            }

            // Errors show only for unfinished transfers whose item marks the error line visible.
            val showError = !ftFinished && item.isErrorTextVisible()
            errorText.setVisible(showError)
            if (showError) {
                // An outgoing transfer whose source file is missing gives a non-clickable message,
                // while any other outgoing error is clickable and retries. Incoming transfers show
                // the item's own status text, non-clickable. Anything else shows blank text.
                errorText.text = if (item.isOutgoingFT()) {
                    if (item.isOutgoingFileNotExists()) {
                        errorText.isClickable = false
                        // The file-does-not-exist string receives an empty argument, so no file
                        // name appears in it.
                        errorText.context.getString(R.string.tFileDoesNotExist, "")
                    } else {
                        errorText.isClickable = true
                        errorText.setOnClickListener {
                            ftHandler.retry(item)
                        }
                        errorText.context.getString(R.string.tNotSentErrorMessage)
                    }
                } else if (item.isIncomingFT()) {
                    errorText.isClickable = false
                    item.getStatusText(errorText.context)
                } else {
                    ""
                }
            }

            // Only the outgoing subclasses set statusText, so incoming transfer rows never show
            // the receipt line.
            statusText?.let { tv ->
                updateOutgoingStatus(tv, isLast, readReceiptsEnabled, item)
            }
        }

        /**
         * Incoming image row: accept/decline buttons plus the final image view.
         */
        class IncomingImage(itemView: View, ofHandler: OpenFileHandler, ftHandler: FileTransferHandler) :
            Media(itemView, ofHandler, ftHandler) {

            init {
                acceptButton = itemView.findViewById(R.id.im_item_accept_button)
                declineButton = itemView.findViewById(R.id.im_item_decline_button)

                finalImageContainer = itemView.findViewById(R.id.im_item_final_image_container)
                finalImage = itemView.findViewById(R.id.im_item_final_image)
            }
        }

        /**
         * Incoming file row: accept/decline buttons only, so its bubble stays visible after the
         * transfer finishes.
         */
        class IncomingFile(itemView: View, ofHandler: OpenFileHandler, ftHandler: FileTransferHandler) :
            Media(itemView, ofHandler, ftHandler) {

            init {
                acceptButton = itemView.findViewById(R.id.im_item_accept_button)
                declineButton = itemView.findViewById(R.id.im_item_decline_button)
            }
        }

        /**
         * Outgoing image row: final image view and receipt line.
         */
        class OutgoingImage(itemView: View, ofHandler: OpenFileHandler, ftHandler: FileTransferHandler) :
            Media(itemView, ofHandler, ftHandler) {

            init {
                finalImageContainer = itemView.findViewById(R.id.im_item_final_image_container)
                finalImage = itemView.findViewById(R.id.im_item_final_image)
                statusText = itemView.findViewById(R.id.im_item_status_text)
            }

            /**
             * Loads the given file, centre-cropped, into the transfer icon with the dark image
             * placeholder; update does not call it.
             */
            fun loadImage(fileInfo: FileInfo) {
                val glide = GlideApp.with(transferIcon)
                val req = glide.loadFileInfo(fileInfo).centerCrop()
                req.placeholder(R.drawable.ic_image_dark).into(transferIcon)
            }
        }

        /**
         * Outgoing file row: receipt line only.
         */
        class OutgoingFile(itemView: View, ofHandler: OpenFileHandler, ftHandler: FileTransferHandler) :
            Media(itemView, ofHandler, ftHandler) {

            init {
                statusText = itemView.findViewById(R.id.im_item_status_text)
            }
        }
    }

    /**
     * Invitation rows with a title, description and join button; the avatar, error and status
     * views are optional in the layout.
     */
    sealed class Invite(itemView: View) : IMViewHolder(itemView) {

        protected val bubble: LinearLayout = itemView.findViewById(R.id.im_item_bubble)
        protected val title: TextView = itemView.findViewById(R.id.im_item_title)
        val description: TextView = itemView.findViewById(R.id.im_item_description)
        protected val joinButton: Button = itemView.findViewById(R.id.im_item_join_button)
        val avatar: CircleImageView? = itemView.findViewById(R.id.im_item_avatar)
        protected val error: TextView? = itemView.findViewById(R.id.im_item_error_text)
        protected val status: TextView? = itemView.findViewById(R.id.im_item_status_text)

        init {
            selectOverlay = itemView.findViewById(R.id.im_item_select_overlay)
            markOverlay = itemView.findViewById(R.id.im_item_mark_overlay)
        }

        /**
         * Invitation to join a chat room; join goes to the join handler, and resend goes to the
         * resend handler.
         */
        class Room(itemView: View, val rHandler: ResendHandler, val jrHandler: JoinRoomHandler) :
            Invite(itemView) {

            init {
                joinButton.text = context.getString(R.string.tJoin)
            }

            fun bind(item: MessageListItemData, isLast: Boolean, readReceiptsEnabled: Boolean) {
                if (item.isIncoming) {
                    val theme = BriaGraph.theme
                    // In the dark theme, incoming invite bubbles are tinted with a fixed color.
                    // The view's context must be an AbstractActivity, or the cast throws.
                    if (theme.getActiveTheme(bubble.context as AbstractActivity) === ETheme.Dark) {
                        bubble.backgroundTintList = ColorStateList.valueOf(
                            HardcodedColors.darkModeIncomingImBubble
                        )
                    }
                }

                title.text = EmoticonUtils.injectEmoticons(
                    context.getString(R.string.tJoinRoomInvitationTitle, item.roomInviteName)
                )

                // Outgoing and incoming invites use different description strings with the same
                // arguments: the buddy name, then the room name.
                description.text = if (item.isOutgoing) {
                    context.getString(
                        R.string.tJoinRoomOutgoingInvitationDescription,
                        item.buddyName,
                        item.roomInviteName
                    )
                } else {
                    context.getString(
                        R.string.tJoinRoomInvitationDescription,
                        item.buddyName,
                        item.roomInviteName
                    )
                }

                joinButton.setOnClickListener { jrHandler.join(item) }
                // The error line shows only after a failed send, and tapping it resends the
                // invite.
                error?.apply {
                    setVisible(item.failedToSend)
                    if (item.failedToSend) {
                        setOnClickListener {
                            rHandler.resend(item)
                        }
                    }
                }
                status?.let {
                    updateOutgoingStatus(it, isLast, readReceiptsEnabled, item)
                }
            }
        }

        /**
         * Invitation to a conference; its raw text is what joinConference receives.
         */
        class Conference(itemView: View, val rHandler: ResendHandler) : Invite(itemView) {

            init {
                // The link movement method built from the row view handles links inside the
                // description.
                description.movementMethod = LongClickLinkMovementMethod(itemView)
                joinButton.text = context.getString(R.string.tJoinNow)
            }

            fun bind(
                item: MessageListItemData,
                displayName: String?,
                isLast: Boolean,
                readReceiptsEnabled: Boolean,
                screenCallback: ConvAdapter.IInstantMessageListAdapterCallback,
                collabController: CollaborationController
            ) {
                if (item.isIncoming) {
                    val theme = BriaGraph.theme
                    if (theme.getActiveTheme(bubble.context as AbstractActivity) === ETheme.Dark) {
                        bubble.backgroundTintList = ColorStateList.valueOf(
                            HardcodedColors.darkModeIncomingImBubble
                        )
                    }
                }

                // With a display name, the title is the name, a colon and the localized string,
                // and dropLast(1) removes the last character of the combined text. For example,
                // the name "Host" and a string "Join my conference." would give "Host: Join my
                // conference". Without a name, the string is used unchanged.
                title.text =
                    displayName?.let {
                        (displayName + ": " + context.getString(R.string.tJoinMyConference)).dropLast(1)
                    } ?: run {
                        context.getString(R.string.tJoinMyConference)
                    }

                description.text = item.rawText

                // The raw message text is passed straight to the collaboration controller as the
                // conference to join.
                joinButton.onClick { collabController.joinConference(item.rawText) }
                error?.apply {
                    setVisible(item.failedToSend)
                    if (item.failedToSend) {
                        setOnClickListener {
                            rHandler.resend(item)
                        }
                    }
                }

                status?.let {
                    updateOutgoingStatus(it, isLast, readReceiptsEnabled, item)
                }
            }
        }
    }

    /**
     * Text message bubbles. Outgoing adds error and status views; Incoming adds avatar and name
     * views.
     */
    sealed class Text(itemView: View) : IMViewHolder(itemView) {

        val text: TextView = itemView.findViewById(R.id.im_item_text)
        private val bubble: LinearLayout = itemView.findViewById(R.id.im_item_bubble)
        /**
         * The article preview block, whose child views are looked up inside this container.
         */
        val articleContainer: View = itemView.findViewById(R.id.im_item_article_preview)
        private val articleTitle: TextView = articleContainer.findViewById(R.id.message_article_title)
        private val articleDetails: TextView = articleContainer.findViewById(R.id.message_article_details)
        private val articlePhoto: ImageView = articleContainer.findViewById(R.id.message_article_photo)

        init {
            selectOverlay = itemView.findViewById(R.id.im_item_select_overlay)
            markOverlay = itemView.findViewById(R.id.im_item_mark_overlay)
            text.movementMethod = LongClickLinkMovementMethod(itemView)
        }

        /**
         * Shapes the bubble by grouping. Consecutive text messages in the same direction from the
         * same JID form a run: the first gets the top drawable, inner ones mid and the last
         * bottom. Example: three outgoing texts from one JID give top, mid, bottom, and a lone
         * message gets top.
         */
        fun updateBubbleShape(
            prevItem: MessageListItemData?,
            item: MessageListItemData,
            nextItem: MessageListItemData?
        ) {
            if (this is Outgoing) {
                // TextUtils.equals treats two null JIDs as equal, so items without a JID can still
                // group.
                val hasTopPlaceholder = (prevItem?.isOutgoingText == true
                        && TextUtils.equals(item.getJid(), prevItem.getJid()))
                val hasBottomPlaceholder = (nextItem?.isOutgoingText == true
                        && TextUtils.equals(item.getJid(), nextItem.getJid()))

                if (hasTopPlaceholder) {
                    bubble.setBackgroundResource(
                        if (hasBottomPlaceholder) {
                            R.drawable.ic_im_outgoing_bubble_mid
                        } else {
                            R.drawable.ic_im_outgoing_bubble_bottom
                        }
                    )
                } else {
                    // With no matching previous item the shape is top, whatever follows.
                    bubble.setBackgroundResource(R.drawable.ic_im_outgoing_bubble_top)
                }
            } else if (this is Incoming) {
                val hasTopPlaceholder = (prevItem?.isIncomingText == true
                        && TextUtils.equals(item.getJid(), prevItem.getJid()))
                val hasBottomPlaceholder = (nextItem?.isIncomingText == true
                        && TextUtils.equals(item.getJid(), nextItem.getJid()))

                if (hasTopPlaceholder) {
                    bubble.setBackgroundResource(
                        if (hasBottomPlaceholder) {
                            R.drawable.ic_im_incoming_bubble_mid
                        } else {
                            R.drawable.ic_im_incoming_bubble_bottom
                        }
                    )
                } else {
                    bubble.setBackgroundResource(R.drawable.ic_im_incoming_bubble_top)
                }
                // Incoming bubbles also get the dark-theme tint; outgoing bubbles keep the
                // drawable's own colors.
                val theme = BriaGraph.theme
                if (theme.getActiveTheme(bubble.context as AbstractActivity) === ETheme.Dark) {
                    bubble.backgroundTintList = ColorStateList.valueOf(
                        HardcodedColors.darkModeIncomingImBubble
                    )
                }
            }
        }

        /**
         * Fills the preview from the item, and the photo loads through the caller's bitmap request
         * builder.
         */
        fun updateArticle(
            item: MessageListItemData,
            glide: RequestBuilder<Bitmap>,
            options: RequestOptions,
            isToSmallToShowPhoto: Boolean
        ) {
            articleContainer.visibility = View.VISIBLE
            articleTitle.text = item.articleTitle

            articleDetails.apply {
                // Empty or null details hide the line instead of leaving a blank gap.
                if (TextUtils.isEmpty(item.articleDetails)) {
                    visibility = View.GONE
                } else {
                    text = item.articleDetails
                    visibility = View.VISIBLE
                }
            }

            // The photo shows only when a URL exists and the caller has not flagged the space as
            // too small.
            articlePhoto.let { photo ->
                if (item.articlePhotoUrl != null && !isToSmallToShowPhoto) {
                    photo.visibility = View.VISIBLE
                    glide.load(item.articlePhotoUrl).into(photo)
                } else {
                    photo.visibility = View.GONE
                }
            }
        }

        /**
         * Outgoing text adds an error line for failed sends and the receipt line.
         */
        class Outgoing(itemView: View, val rHandler: ResendHandler) :
            Text(itemView) {

            private val errorText: TextView = itemView.findViewById(R.id.im_item_error_text)
            private val statusText: TextView = itemView.findViewById(R.id.im_item_status_text)

            /**
             * The error line is hidden unless the send failed; when it shows, tapping it resends
             * the message.
             */
            fun updateStatus(item: MessageListItemData, isLast: Boolean, readReceiptsEnabled: Boolean) {
                errorText.setVisible(item.failedToSend)
                if (item.failedToSend) {
                    errorText.onClick {
                        rHandler.resend(item)
                    }
                }

                updateOutgoingStatus(statusText, isLast, readReceiptsEnabled, item)
            }
        }

        /**
         * Incoming text exposes its avatar and name views for the caller to fill; this class sets
         * neither.
         */
        class Incoming(itemView: View) :
            Text(itemView) {

            val avatar: CircleImageView = itemView.findViewById(R.id.im_item_avatar)
            val name: TextView = itemView.findViewById(R.id.im_item_participant_name)
        }
    }
}
