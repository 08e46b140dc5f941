/*
 * Spinner adapter over a list of strings. It takes ArrayAdapter's default views for the closed
 * spinner and each drop-down row, and recolors them with pet_text at 14 sp.
 */
package com.tellalor.pet

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class PetSpinnerAdapter(
    private val activity: MainActivity,
    data: List<String>
) : ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, data) {
    /**
     * The cast relies on the item layout's root being a TextView. textSize set this way is in sp.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        super.getView(position, convertView, parent).apply {
            (this as TextView).setTextColor(activity.getColor(R.color.pet_text))
            textSize = 14f
        }
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        super.getDropDownView(position, convertView, parent).apply {
            (this as TextView).setTextColor(activity.getColor(R.color.pet_text))
            textSize = 14f
        }
}
