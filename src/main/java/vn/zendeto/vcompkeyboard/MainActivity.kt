package vn.zendeto.vcompkeyboard

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

/** The settings screen, built in code. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        setContentView(layout)
    }

    companion object {
        fun handleClick2(text: String, activity: MainActivity, prefs: SharedPreferences, layout: LinearLayout, value: Float, view: View) {
        }

        fun handleClick9(text: EditText, activity: MainActivity, prefs: SharedPreferences, layout: LinearLayout, value: Float, view: View) {
        }

        fun handleClick10(text: EditText, activity: MainActivity, prefs: SharedPreferences, layout: LinearLayout, value: Float, view: View) {
        }
    }
}
