package com.lanvino.common.permission

import android.Manifest

/** The runtime permissions the app asks for, by their Android name ([code]). */
enum class Permission(val code: String) {
    ReadPhoneState(Manifest.permission.READ_PHONE_STATE),
    RecordAudio(Manifest.permission.RECORD_AUDIO),
    ReadContacts(Manifest.permission.READ_CONTACTS),
    AccessFineLocation(Manifest.permission.ACCESS_FINE_LOCATION),
    BluetoothScan(Manifest.permission.BLUETOOTH_SCAN),
    BluetoothConnect(Manifest.permission.BLUETOOTH_CONNECT),
    ReadExternalStorage(Manifest.permission.READ_EXTERNAL_STORAGE),
    WriteExternalStorage(Manifest.permission.WRITE_EXTERNAL_STORAGE);

    companion object {
        /** The permission with that Android name, or null for one the app does not ask for. */
        fun fromCode(code: String): Permission? = entries.firstOrNull { it.code == code }
    }
}
