package com.lanvino.common.controller.contacts.local.data

import android.os.Parcel
import android.os.Parcelable

/** A phone number picked to send to (SMS), as it is dialled. */
class PhoneNumber(val number: String) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(number)

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<PhoneNumber> {
            override fun createFromParcel(source: Parcel) = PhoneNumber(source.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<PhoneNumber>(size)
        }
    }
}
