package com.lanvino.common.uiframework.lists.recycler

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** Inflates a list item layout for a RecyclerView: laid out against [parent], not attached to it. */
fun inflateForRecycler(parent: ViewGroup, layoutRes: Int): View =
    LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)

/** The same, called on the parent by the adapter the item is for. */
fun ViewGroup.inflateForRecycler(@Suppress("UNUSED_PARAMETER") adapter: RecyclerView.Adapter<*>, layoutRes: Int): View =
    inflateForRecycler(this, layoutRes)
