package com.lanvino.common.customelements.internal

import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

object SpinnerUtils {

    /** Fills [spinner] with [items], in this order. */
    fun populateSpinner(spinner: Spinner, vararg items: String) {
        spinner.adapter = ArrayAdapter(spinner.context, android.R.layout.simple_spinner_item, items).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
    }

    fun setSpinnerListener(spinner: Spinner, listener: OnItemSelectedAdapter) {
        spinner.onItemSelectedListener = listener
    }

    /** A selection listener for which "nothing selected" needs no handling. */
    abstract class OnItemSelectedAdapter : AdapterView.OnItemSelectedListener {
        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }
}
