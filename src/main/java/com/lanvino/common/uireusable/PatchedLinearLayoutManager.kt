package com.lanvino.common.uireusable

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.util.Log

/**
 * A LinearLayoutManager that survives RecyclerView's "inconsistency detected" error (an adapter changed without
 * telling the list): the layout pass is logged and skipped instead of crashing; the next pass lays out the new data.
 */
class PatchedLinearLayoutManager @JvmOverloads constructor(
    context: Context,
    orientation: Int = VERTICAL,
    reverseLayout: Boolean = false
) : LinearLayoutManager(context, orientation, reverseLayout) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Log.fail("PatchedLinearLayoutManager", e)
        }
    }
}
