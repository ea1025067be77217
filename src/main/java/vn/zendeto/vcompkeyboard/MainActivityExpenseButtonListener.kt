package vn.zendeto.vcompkeyboard

import android.content.SharedPreferences
import android.view.View
import android.widget.LinearLayout

/**
 * Click listener holding a fixed string instead of an EditText; every click forwards the same
 * captured values to handleExpenseButtonClick.
 */
class MainActivityExpenseButtonListener(
    private val action: String,
    private val activity: MainActivity,
    private val preferences: SharedPreferences,
    private val layout: LinearLayout,
    private val density: Float
) : View.OnClickListener {
    /**
     * The captured action string chooses the branch. "export" or "clear" act; any other only
     * refreshes.
     */
    override fun onClick(view: View) {
        MainActivity.handleExpenseButtonClick(action, activity, preferences, layout, density, view)
    }
}
