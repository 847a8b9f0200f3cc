package com.lanvino.common.uiframework.dialogs

import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatDialog
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.popups.ScreenHolder
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum

/**
 * A dialog that hosts a screen (through the activity's ScreenManager): the screen lives until the dialog is dismissed.
 * Opened for a result, it knows the screen that asked ([resultDestination]), which the hosted screen's
 * publishResult reaches. Style 0 is a dialog wrapping its screen; any other style is a popup as wide as the window.
 */
class ScreenHolderDialog private constructor(
    private val activity: AbstractActivity,
    private val style: Int,
    showTitle: Boolean
) : AppCompatDialog(activity), ScreenHolder {

    private val content = FrameLayout(activity)
    private var screen: AbstractScreen<*, *>? = null
    private var resultDestination: IScreenEnum? = null

    init {
        if (!showTitle) supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(content)
    }

    /** Creates the screen of [descriptor] in this dialog, with [bundle] for its onCreate. */
    fun putScreen(descriptor: IScreenEnum, bundle: Bundle?): ScreenHolderDialog {
        screen = activity.newScreenManager.synchronousShow(descriptor, content, this, bundle)
        return this
    }

    fun setResultDestination(destination: IScreenEnum?) {
        resultDestination = destination
    }

    fun getResultDestination() = resultDestination

    fun isPopupStyle() = style != STYLE_DIALOG

    override fun show() {
        super.show()
        if (isPopupStyle()) window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /** Back goes to the hosted screen first; if it does not take it, the dialog closes. Always handled. */
    fun onBackPressed(fromOnBackPressed: Boolean): Boolean {
        if (screen?.onBackPressed(fromOnBackPressed) != true) dismiss()
        return true
    }

    override fun onBackPressed() {
        onBackPressed(true)
    }

    override fun onStop() {
        super.onStop()
        screen?.let { activity.newScreenManager.synchronousHide(it, content) }
        screen = null
    }

    class Builder internal constructor(private val activity: AbstractActivity) {
        private var descriptor: IScreenEnum? = null
        private var style = STYLE_DIALOG
        private var bundle: Bundle? = null
        private var showTitle = true

        fun screen(descriptor: IScreenEnum) = apply { this.descriptor = descriptor }
        fun style(style: Int) = apply { this.style = style }
        fun bundle(bundle: Bundle?) = apply { this.bundle = bundle }
        fun showTitle(showTitle: Boolean) = apply { this.showTitle = showTitle }

        fun build(): ScreenHolderDialog = createDialog(activity, style, showTitle)
            .putScreen(checkNotNull(descriptor) { "No screen for the dialog" }, bundle)
    }

    companion object {
        const val STYLE_DIALOG = 0

        @JvmStatic
        fun createDialog(activity: AbstractActivity, style: Int, showTitle: Boolean) = ScreenHolderDialog(activity, style, showTitle)

        @JvmStatic
        fun builder(activity: AbstractActivity) = Builder(activity)
    }
}
