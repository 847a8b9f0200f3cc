package com.lanvino.common.debugging

import android.app.Activity
import android.os.StrictMode.ThreadPolicy
import android.os.StrictMode.VmPolicy

/**
 * The flag tracks only changes made through this object.
 */
object StrictMode {
    private var mIsStrictMode = false

    /**
     * This function gives you if strict mode enabled or not.
     * @return true if strict mode enabled or false otherwise.
     */
    fun isStrictMode(): Boolean {
        return mIsStrictMode
    }

    // No debug policies are installed.
    fun installForDebug() {
    }

    /**
     * Enables StrictMode that checks thread and VM policies.
     * Thread policy checks slow operations on main thread
     * and flashes the screen for such violations.
     * VM policy checks memory leaks
     * @param activities array of classes limited to a single instance in the memory leaks check.
     */
    fun enableStrictMode(activities: Array<Class<out Activity>>?) {
        val threadBuilder = ThreadPolicy.Builder()
            .detectAll()
            .penaltyLog()
        val vmBuilder = VmPolicy.Builder()
            .detectAll()
            .penaltyLog()

        threadBuilder.penaltyFlashScreen()
        // A null or empty array sets no instance limits.
        if( activities != null
            && activities.isNotEmpty() ) {

            for( clazz in activities ) {
                // A limit of 1 reports a violation whenever a second instance of the activity is
                // still alive.
                vmBuilder.setClassInstanceLimit(clazz, 1)
            }
        }

        android.os.StrictMode.setThreadPolicy(threadBuilder.build())
        android.os.StrictMode.setVmPolicy(vmBuilder.build())
        mIsStrictMode = true
    }

    /**
     * Disables strict mode.
     */
    fun disableStrictMode() {
        // LAX policies turn off every check that enableStrictMode installed.
        android.os.StrictMode.setThreadPolicy(ThreadPolicy.LAX)
        android.os.StrictMode.setVmPolicy(VmPolicy.LAX)
        mIsStrictMode = false
    }

}
