/*
 * Spinner adapter whose code is identical to PetSpinnerAdapter. It recolors ArrayAdapter's default
 * views, both the closed spinner and each drop-down row, with pet_text at 14 sp.
 */
package com.tellalor.pet

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/** 与 PetSpinnerAdapter 相同的下拉框配色 */
class PetSpinnerAdapter2(
        private val activity: MainActivity,
        data: List<String>
) : ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, data) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            super.getView(position, convertView, parent).apply {
                (this as TextView).setTextColor(activity.getColor(R.color.pet_text))
                textSize = 14f
            }
    /**
     * The drop-down rows get the same color and size as the closed view. Each row takes its text
     * from the list by position.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
            super.getDropDownView(position, convertView, parent).apply {
                (this as TextView).setTextColor(activity.getColor(R.color.pet_text))
                textSize = 14f
            }
}
