package com.renlalio.location.fragment

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.widget.TimePicker

import androidx.fragment.app.DialogFragment

import java.util.Calendar

/**
 * Hands the picked time to onTimeSetListener; if no listener is set, the choice is dropped.
 */
class TimePickerFragment : DialogFragment(), TimePickerDialog.OnTimeSetListener {
    var onTimeSetListener: ((hour: Int, minute: Int) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog //创建一个dialog对象
    {
        val calendar = Calendar.getInstance()
        val hour = calendar[Calendar.HOUR_OF_DAY]
        val minute = calendar[Calendar.MINUTE]
        // The true flag selects a 24-hour picker, so the hour runs 0 to 23, matching HOUR_OF_DAY.
        return TimePickerDialog(requireContext(), this, hour, minute, true)
    }

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        onTimeSetListener?.invoke(hourOfDay, minute)
    }
}
