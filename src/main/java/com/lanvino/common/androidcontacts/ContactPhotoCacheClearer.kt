package com.lanvino.common.androidcontacts

import android.app.Application
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.util.Log
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ContactPhotoCacheClearer(
        application: Application,
        androidContactsChangeNotifier: AndroidContactsChangeNotifier
) {

    fun ensureStarted() = Unit // the subscription is started on construction

    private val disposable: Disposable = androidContactsChangeNotifier
            .flowable
            .observeOn(Schedulers.io())
            .doOnNext {
                GlideApp.get(application).clearDiskCache() // clear Glide disk cache when Android contacts change
            }.observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                GlideApp.get(application).clearMemory() // clear Glide memory cache when Android contacts change
            }.subscribe({
                Log.d("ContactPhotoCacheClearer", "Cleared glide caches.")
            }, {
                Log.fail("ContactPhotoCacheClearer", it)
            })

}
