package com.lanvino.common.controller.im.storiodb.entities

import android.content.Context
import com.lanvino.common.R
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import java.io.File

// What a message row shows of its file transfer, from its message's status (ImStatusData).

private val MessageListItemData.ftStatus: Int get() = instantMessageData?.status ?: -1

fun MessageListItemData.isIncomingFT() = ftStatus in ImStatusData.INCOMING_FT_UNREAD..ImStatusData.INCOMING_FT_FAILED

fun MessageListItemData.isOutgoingFT() = ftStatus in ImStatusData.OUTGOING_FT_WAITING..ImStatusData.OUTGOING_FT_FAILED

/** An offered file not seen yet. */
fun MessageListItemData.isFileTransferUnread() = ftStatus == ImStatusData.INCOMING_FT_UNREAD

fun MessageListItemData.showAcceptDeclineButtons() = ftStatus == ImStatusData.INCOMING_FT_UNREAD || ftStatus == ImStatusData.INCOMING_FT_OFFERED

/** While the file is on its way, it can be stopped. */
fun MessageListItemData.showCancelButton() = ftStatus == ImStatusData.OUTGOING_FT_WAITING || ftStatus == ImStatusData.INCOMING_FT_RECEIVING

fun MessageListItemData.showProgressBar() = showCancelButton()

/** A bar that fills, once the transfer tells how far it got; else one that spins. */
fun MessageListItemData.showHorizontalProgressBar() = showProgressBar() && getFileTransferProgress() > 0

fun MessageListItemData.showIndeterminateProgressBar() = showProgressBar() && !showHorizontalProgressBar()

fun MessageListItemData.transferSuccessfullyFinished() = ftStatus == ImStatusData.INCOMING_FT_COMPLETE || ftStatus == ImStatusData.OUTGOING_FT_COMPLETE

fun MessageListItemData.isErrorTextVisible() = ftStatus in listOf(ImStatusData.INCOMING_FT_REJECTED, ImStatusData.INCOMING_FT_FAILED,
    ImStatusData.OUTGOING_FT_REJECTED, ImStatusData.OUTGOING_FT_FAILED)

fun MessageListItemData.isOutgoingFileNotExists() = isOutgoingFT() && instantMessageData?.filePath?.let { File(it).isFile } != true

/** The transfer's state, in words. */
fun MessageListItemData.getStatusText(context: Context): String = context.getString(when (ftStatus) {
    ImStatusData.INCOMING_FT_UNREAD, ImStatusData.INCOMING_FT_OFFERED -> R.string.tFileTransferOffered
    ImStatusData.INCOMING_FT_RECEIVING, ImStatusData.OUTGOING_FT_WAITING -> R.string.tFileTransferInProgress
    ImStatusData.INCOMING_FT_COMPLETE, ImStatusData.OUTGOING_FT_COMPLETE -> R.string.tFileTransferComplete
    ImStatusData.INCOMING_FT_REJECTED, ImStatusData.OUTGOING_FT_REJECTED -> R.string.tFileTransferRejected
    else -> R.string.tFileTransferFailed
})
