/*
 * Inflates favorite_picker_screen without a parent and keeps the root plus five child views found
 * by id, passing them straight into the private constructor. There is no separate bind step: the
 * lookups happen once inside inflate, none of them is checked, and the root is kept as a plain
 * View.
 */
package com.lanvino.voip.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.lanvino.voip.R

/** Binding for favorite_picker_screen: search box, contact list, progress, empty text and the add button. */
class FavoritePickerScreenBinding private constructor(
    private val rootView: View,
    val favoritePickerSearch: EditText,
    val favoritePickerList: RecyclerView,
    val favoritePickerProgress: ProgressBar,
    val favoritePickerEmpty: TextView,
    val favoritePickerAdd: Button,
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        fun inflate(inflater: LayoutInflater): FavoritePickerScreenBinding {
            val root = inflater.inflate(R.layout.favorite_picker_screen, null, false)
            // Each findViewById takes its view type from the constructor parameter at the same
            // position, so reordering the arguments changes the type each lookup is cast to.
            return FavoritePickerScreenBinding(root, root.findViewById(R.id.favorite_picker_search), root.findViewById(R.id.favorite_picker_list),
                root.findViewById(R.id.favorite_picker_progress), root.findViewById(R.id.favorite_picker_empty), root.findViewById(R.id.favorite_picker_add))
        }
    }
}
