/*
 * Inflates favorite_tab_screen with no parent and holds its FrameLayout root plus the list, the
 * IndexLettersAZ view and two TextViews. All lookups happen once inside inflate, and each view's
 * type is taken from the matching constructor parameter.
 */
package com.lanvino.voip.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.lanvino.common.customelements.IndexLettersAZ
import com.lanvino.voip.R

/** Binding for favorite_tab_screen: the list with its A–Z index, the "no favorites" text and the missing-permission text. */
class FavoriteTabScreenBinding private constructor(
    private val rootView: FrameLayout,
    val favoriteTabList: RecyclerView,
    val favoriteTabIndexer: IndexLettersAZ,
    val favoriteTabNoData: TextView,
    val favoriteTabMissingPermission: TextView,
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        fun inflate(inflater: LayoutInflater): FavoriteTabScreenBinding {
            // The as cast throws ClassCastException if the layout's root is not a FrameLayout.
            // getRoot later returns that root typed only as View.
            val root = inflater.inflate(R.layout.favorite_tab_screen, null, false) as FrameLayout
            return FavoriteTabScreenBinding(root, root.findViewById(R.id.favorite_tab_list), root.findViewById(R.id.favorite_tab_indexer),
                root.findViewById(R.id.favorite_tab_no_data),
                root.findViewById(R.id.favorite_tab_missing_permission))
        }
    }
}
