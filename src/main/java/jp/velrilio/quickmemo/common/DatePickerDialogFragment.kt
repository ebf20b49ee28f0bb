/*
 * Shows the platform date picker preset to a stored day and passes the chosen date to delegate.
 * The day starts as today, and setDate must run before the dialog is created, because
 * onCreateDialog reads the fields at that point.
 */
package jp.velrilio.quickmemo.common

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker

import androidx.fragment.app.DialogFragment

import java.util.Calendar

class DatePickerDialogFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {
    /**
     * Defaults to this fragment's empty onDateSet, so a picked date is dropped unless a caller
     * assigns another listener.
     */
    var delegate : DatePickerDialog.OnDateSetListener = this
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {

    }

    private var year = 0
    private var month = 0
    private var date = 0

    init {
        val cal = Calendar.getInstance()
        year = cal.get(Calendar.YEAR)
        month = cal.get(Calendar.MONTH)
        date = cal.get(Calendar.DATE)
    }
    fun setDate(timeMills : Long) {
        val cal = Calendar.getInstance()
        cal.setTimeInMillis(timeMills)
        year = cal.get(Calendar.YEAR)
        month = cal.get(Calendar.MONTH)
        date = cal.get(Calendar.DATE)
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        return DatePickerDialog(context!!, delegate, year, month, date)
    }
}
