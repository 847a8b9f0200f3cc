package com.lanvino.common.util

import android.os.Parcel
import android.os.Parcelable

/** Names a dialog (overlay) of a screen in saved state: the screen's persistence key and the dialog id. */
class OverlayStorageKey(val screenPersistenceKey: String, val overlayId: Int) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(screenPersistenceKey)
        dest.writeInt(overlayId)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<OverlayStorageKey> {
            override fun createFromParcel(source: Parcel) = OverlayStorageKey(source.readString()!!, source.readInt())
            override fun newArray(size: Int) = arrayOfNulls<OverlayStorageKey>(size)
        }
    }
}
