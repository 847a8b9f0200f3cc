package com.lanvino.common.uiframework.activities

import androidx.appcompat.app.AppCompatActivity

/**
 * The AppCompat base of the app's activities. Subclasses put their stop and destroy work in the two hooks, which run
 * after the framework has stopped the activity and before it destroys it.
 */
abstract class AbstractLifecycleActivity : AppCompatActivity() {

    open fun doOnStopOperation() {}

    open fun doOnDestroyOperation() {}

    override fun onStop() {
        super.onStop()
        doOnStopOperation()
    }

    override fun onDestroy() {
        doOnDestroyOperation()
        super.onDestroy()
    }
}
