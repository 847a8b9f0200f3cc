package com.lanvino.common.uiframework.lists.recycler

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/** Inflates a list item layout for a RecyclerView: laid out against [parent], not attached to it. */
fun inflateForRecycler(parent: ViewGroup, layoutRes: Int): View =
    LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
