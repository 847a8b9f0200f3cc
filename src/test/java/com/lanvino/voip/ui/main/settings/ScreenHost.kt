/*
 * Wraps a started TestActivity for settings-screen tests. show moves the coordinator's flow to a
 * descriptor, runs the main looper and returns the new screen cast to the caller's type. idle, row
 * and find let tests wait for posted work, force a RecyclerView row into existence, and search a
 * dialog's view tree. The activity is built as soon as a host is constructed, so finish must
 * follow each test.
 */
package com.lanvino.voip.ui.main.settings

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uiframework.screens.TestActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The framework's test activity, with settings screens shown in its coordinator's content. */
class ScreenHost {
    val controller = Robolectric.buildActivity(TestActivity::class.java).setup()
    val activity: TestActivity get() = controller.get()
    val screens get() = activity.newScreenManager

    @Suppress("UNCHECKED_CAST")
    fun <S : AbstractScreen<*, *>> show(descriptor: IScreenEnum): S {
        screens.coordinator!!.flow().goTo(descriptor)
        idle()
        // The cast is unchecked, so a wrong screen type fails only where the caller uses the
        // result.
        return screens.getScreen(descriptor) as S
    }

    /** Runs the main looper until [done], giving background work up to two seconds. */
    fun idle(done: () -> Boolean = { true }) {
        // A hundred rounds of idling with 20 ms sleeps give about two seconds. If done never
        // holds, the loop simply ends, and the caller's next assertion reports the failure.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        // A RecyclerView that was never laid out has no view holders. Measuring it to exactly 1000
        // by 4000 px and laying it out binds the rows around the scrolled position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 4000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The first view of [cls] in [view]'s tree. */
    fun <T : View> find(view: View, cls: Class<T>): T? = when {
        // Depth first: a view is tested itself before any of its children are searched.
        cls.isInstance(view) -> cls.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), cls) }
        else -> null
    }

    fun finish() {
        activity.finish()
        controller.pause().stop().destroy()
    }
}
