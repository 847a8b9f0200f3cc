/*
 * Draws a vertical strip of index letters and, on touch, scrolls a linked list to the first item
 * under the touched letter. Setting clusters or resizing the view recomputes the slot height each
 * letter gets. onDraw centres letters in those slots, and onTouchEvent maps the touch y back to a
 * slot. Touches scroll nothing until setRecyclerLayoutManager has been called.
 */
package com.lanvino.common.customelements

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanvino.common.util.Log
import kotlin.math.max
import kotlin.math.min

class IndexLettersAZ @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): View(context, attrs, defStyleAttr) {

    /**
     * Pairs a letter with the list position it scrolls to.
     */
    class Cluster(val letter: String, val index: Int)

    private lateinit var paint: Paint

    private var clusters: List<Cluster> = listOf()

    private var heightPerCluster = 0F
    private var letterHeight = 0F

    private var recyclerLayoutManager: LinearLayoutManager? = null

    init {

        init(context, attrs, defStyleAttr, 0)

    }

    private fun init(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {

        paint = Paint().apply {

            textAlign = Paint.Align.CENTER

            color = 0xFFFF00FF.toInt()

            textSize = 16 * context.resources.displayMetrics.scaledDensity

            val bounds = Rect()
            val letter = "A"

            measureText(letter, 0, letter.length)
            getTextBounds(letter, 0, letter.length, bounds)

            // The height of "A" stands in for every letter's height when centring letters
            // vertically in onDraw.
            letterHeight = bounds.height().toFloat()

        }

    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {

        super.onSizeChanged(w, h, oldw, oldh)

        updateHeightPerCluster()

    }

    private fun updateHeightPerCluster() {

        // Dividing by at least 1 avoids division by zero while clusters is empty.
        heightPerCluster = height.toFloat() / max(clusters.size, 1)

        invalidate()

    }

    override fun onDraw(canvas: Canvas) {

        super.onDraw(canvas)

        val xpos = width.toFloat() / 2

        for (i in 0..clusters.lastIndex) {

            // The baseline sits half the spare space below the slot top, plus the letter height,
            // e.g. slot 40, letter 12, i=2 gives 80+14+12=106.
            val ypos = i * heightPerCluster + (heightPerCluster - letterHeight) / 2 + letterHeight

            canvas.drawText(clusters[i].letter, 0, clusters[i].letter.length, xpos, ypos, paint)

        }

    }

    override fun onTouchEvent(event: MotionEvent): Boolean {

        super.onTouchEvent(event)

        // nothing to scroll to before any clusters are set
        if (clusters.isEmpty()) return true

        // Clamping keeps touches dragged beyond the view on the first or last letter, e.g. 10 px
        // slots and y=57 give slot 5.
        val index = min(max((event.y / heightPerCluster).toInt(), 0), clusters.size - 1)

        Log.w("IndexLettersView", clusters[index].letter)

        recyclerLayoutManager?.scrollToPositionWithOffset(clusters[index].index, 0)

        return true

    }

    fun setRecyclerLayoutManager(recyclerLayoutManager: LinearLayoutManager) {

        this.recyclerLayoutManager = recyclerLayoutManager

    }

    fun <T> updateClusters(items: List<T>, selector: (T) -> String) {

        updateClusters(items.calcClusters(selector))

    }

    fun <T> updateClusters(items: Sequence<T>, selector: (T) -> String) {

        updateClusters(items.calcClusters(selector))

    }

    fun updateClusters(clusters: List<Cluster>) {

        this.clusters = clusters

        updateHeightPerCluster()

    }

}
