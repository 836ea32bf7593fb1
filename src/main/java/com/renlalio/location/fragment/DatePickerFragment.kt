package com.renlalio.location.fragment

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker

import androidx.fragment.app.DialogFragment

import java.util.Calendar

/**
 * Hands the picked date to onDateSetListener; if no listener is set, the choice is dropped.
 */
class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {
    var onDateSetListener: ((year: Int, month: Int, day: Int) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog //创建一个dialog对象
    {
        val calendar = Calendar.getInstance()
        val year = calendar[Calendar.YEAR]
        // Calendar months are zero-based, so January is 0; the listener receives the month in this
        // same zero-based form.
        val month = calendar[Calendar.MONTH]
        val day = calendar[Calendar.DATE]
        // Opens on today's date in the device's default time zone.
        return DatePickerDialog(requireContext(), this, year, month, day)
    }

    override fun onDateSet(
        view: DatePicker,
        year: Int,
        month: Int,
        day: Int
    ) {
        onDateSetListener?.invoke(year, month, day)
    }

}
