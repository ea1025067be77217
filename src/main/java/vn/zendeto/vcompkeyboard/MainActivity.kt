/*
 * Builds the settings screen in code during onCreate. One vertical LinearLayout inside a
 * ScrollView holds the API key field with its save and clear buttons, the model line, the AI
 * switch, the expense switch, a box of expense rows, and the export and clear buttons. The buttons
 * get listener objects made from the key field, the activity, the prefs, the layout and the
 * density. The companion's handle…Click functions take those same values plus the clicked view,
 * act through the activity's geminiClient and expenseModule, and end with refresh. refresh
 * rebuilds the model line and the expense box from their current state, and onResume calls it too,
 * so the screen is current whenever it comes back.
 */
package vn.zendeto.vcompkeyboard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

/** The settings screen, built in code: the Gemini key and AI switch, then the expense notes. */
class MainActivity : Activity() {
    /**
     * Private, yet the companion's handlers reach them through the activity they are given. Both
     * are set at the start of onCreate, before anything can call refresh.
     */
    private lateinit var geminiClient: GeminiClient
    private lateinit var expenseModule: SmartExpenseModule
    /**
     * The two views that refresh rewrites; everything else on the screen is built once.
     */
    private lateinit var modelView: TextView
    private lateinit var expenseBox: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        geminiClient = GeminiClient(this)
        expenseModule = SmartExpenseModule(this)
        val prefs = getSharedPreferences("vcomp_prefs", Context.MODE_PRIVATE)
        // Converts dp to pixels: 16 dp of padding is 32 px at a density of 2.0.
        val density = resources.displayMetrics.density
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding((16 * density).toInt(), (16 * density).toInt(), (16 * density).toInt(), (16 * density).toInt())

        layout.addView(TextView(this).apply { text = "VComp Keyboard"; textSize = 22f })
        val keyEdit = EditText(this)
        keyEdit.hint = "Gemini API Key"
        // The field starts with the stored key, so saving again without edits keeps it.
        keyEdit.setText(geminiClient.getApiKey())
        layout.addView(keyEdit)
        layout.addView(Button(this).apply { text = "Lưu API Key"; setOnClickListener(MainActivitySaveApiKeyListener(keyEdit, this@MainActivity, prefs, layout, density)) })
        layout.addView(Button(this).apply { text = "Xóa API Key"; setOnClickListener(MainActivityClearApiKeyListener(keyEdit, this@MainActivity, prefs, layout, density)) })
        modelView = TextView(this)
        layout.addView(modelView)
        layout.addView(Switch(this).apply {
            text = "Dùng AI"
            isChecked = geminiClient.getAiTogglePref()
            // The switch shows the stored toggle. A change is written through setAiEnabled, and
            // refresh then rewrites the model line.
            setOnCheckedChangeListener { _, checked -> geminiClient.setAiEnabled(checked); refresh() }
        })

        layout.addView(TextView(this).apply { text = "Ghi chép chi tiêu"; textSize = 18f })
        layout.addView(Switch(this).apply {
            text = "Bật ghi chép chi tiêu"
            isChecked = SmartExpenseModule.isEnabled(this@MainActivity)
            // Only the flag changes here. refresh shows the totals and entries whether or not
            // recording is on, so it is not called.
            setOnCheckedChangeListener { _, checked -> SmartExpenseModule.setEnabled(this@MainActivity, checked) }
        })
        expenseBox = LinearLayout(this)
        expenseBox.orientation = LinearLayout.VERTICAL
        layout.addView(expenseBox)
        // The strings "export" and "clear" are the two branches of handleExpenseButtonClick.
        layout.addView(Button(this).apply { text = "Xuất báo cáo"; setOnClickListener(MainActivityExpenseButtonListener("export", this@MainActivity, prefs, layout, density)) })
        layout.addView(Button(this).apply { text = "Xóa tất cả"; setOnClickListener(MainActivityExpenseButtonListener("clear", this@MainActivity, prefs, layout, density)) })

        setContentView(ScrollView(this).apply { addView(layout) })
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    /** Shows the active model, the day's and the month's totals and the entries, each removable. */
    internal fun refresh() {
        modelView.text = if (geminiClient.isAiEnabled()) "Model: " + geminiClient.getActiveModelDisplayName() else "AI đang tắt"
        expenseBox.removeAllViews()
        val (today, month) = expenseModule.getTodayAndMonthTotals()
        expenseBox.addView(TextView(this).apply {
            text = "Hôm nay: ${SmartExpenseModule.formatVietnameseNumber(today)}đ · Tháng này: ${SmartExpenseModule.formatVietnameseNumber(month)}đ"
        })
        // Each entry becomes a row: its text, then a Xóa button that removes that entry by id and
        // rebuilds the whole box.
        for (entry in expenseModule.getRecentEntries(20)) {
            val row = LinearLayout(this)
            row.addView(TextView(this).apply {
                text = "${entry.formattedTime()} ${SmartExpenseModule.formatVietnameseNumber(entry.amount)}đ ${entry.note} (${entry.appLabel})"
                // Width 0 with weight 1 gives the text all the room the button leaves.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            })
            row.addView(Button(this).apply {
                text = "Xóa"
                setOnClickListener { expenseModule.removeExpenseById(entry.id); refresh() }
            })
            expenseBox.addView(row)
        }
    }

    companion object {
        /** The expense buttons: "export" hands the report to the share sheet, "clear" removes every entry. */
        fun handleExpenseButtonClick(action: String, activity: MainActivity, prefs: SharedPreferences, layout: LinearLayout, density: Float, view: View) {
            // Any other action string does nothing but refresh.
            when (action) {
                "export" -> {
                    // An ACTION_SEND of plain text, opened through a chooser so the user picks
                    // where the report goes.
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, activity.expenseModule.exportReportText())
                    activity.startActivity(Intent.createChooser(send, "Xuất báo cáo chi tiêu"))
                }
                "clear" -> {
                    activity.expenseModule.clearAll()
                    Toast.makeText(activity, "Đã xóa tất cả chi tiêu", Toast.LENGTH_SHORT).show()
                }
            }
            activity.refresh()
        }

        fun handleSaveApiKeyClick(keyEdit: EditText, activity: MainActivity, prefs: SharedPreferences, layout: LinearLayout, density: Float, view: View) {
            // The text is saved exactly as typed, spaces included.
            activity.geminiClient.saveApiKey(keyEdit.text.toString())
            Toast.makeText(activity, "✨ Đã lưu API Key", Toast.LENGTH_SHORT).show()
            activity.refresh()
        }

        fun handleClearApiKeyClick(keyEdit: EditText, activity: MainActivity, prefs: SharedPreferences, layout: LinearLayout, density: Float, view: View) {
            // Clearing saves an empty key and also empties the field, so a later Lưu does not put
            // the old key back.
            activity.geminiClient.saveApiKey("")
            keyEdit.setText("")
            Toast.makeText(activity, "🗑️ Đã xóa API Key", Toast.LENGTH_SHORT).show()
            activity.refresh()
        }
    }
}
