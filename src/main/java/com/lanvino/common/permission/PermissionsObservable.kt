package com.lanvino.common.permission

import android.Manifest
import com.lanvino.common.rx.GenericSignal
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor

/**
 * Whether some permissions are held, as streams: each gives the current answer on subscription and a new one when
 * it changes after a permission request was answered.
 */
class PermissionsObservable(private val permissionChecker: PermissionChecker) {
    private val requestAnswered = BehaviorProcessor.createDefault(GenericSignal).toSerialized()

    private fun granted(permission: String): Flowable<Boolean> =
        requestAnswered.map { permissionChecker.isPermissionGranted(permission) }.distinctUntilChanged()

    val readContacts: Flowable<Boolean> = granted(Manifest.permission.READ_CONTACTS)
    val accessFineLocation: Flowable<Boolean> = granted(Manifest.permission.ACCESS_FINE_LOCATION)
    val bluetoothScan: Flowable<Boolean> = granted(Manifest.permission.BLUETOOTH_SCAN)

    /** A permission request was answered: the streams check again, and so does the SDK start's wait. */
    fun onRequestPermissionsResult() {
        requestAnswered.onNext(GenericSignal)
        PhoneStatePermissionObservable.setNewValue(permissionChecker.readPhoneState)
    }
}
