/*
 * Keeps a list of expenses as a JSON array in a file under the app's private files directory, with
 * the newest entry first and at most 500 entries, and builds daily and monthly totals and a text
 * report from it. Methods that change the list first read the file in strict mode, so a file that
 * can't be read stops the write instead of being replaced. Read-only callers get an empty list
 * instead. The on/off flag is stored in SharedPreferences and handled by companion functions,
 * which the instance methods call. The file methods are synchronized on the module instance.
 */
package vn.zendeto.vcompkeyboard

import android.content.Context
import java.io.File
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class SmartExpenseModule(private val context: Context) {

    /**
     * appName holds the friendly label from resolveFriendlyAppName, not the package name. In
     * addExpense, id and timestamp both come from the current time in milliseconds.
     */
    data class ExpenseEntry(
        val id: Long,
        val amount: Long,
        val note: String,
        val appName: String,
        val timestamp: Long
    ) {
        /**
         * Another name for appName.
         */
        val appLabel: String get() = appName

        /**
         * Shows day/month and 24-hour time with no year, in the device's default locale and time
         * zone. A new formatter is built on each call.
         */
        fun formattedTime(): String = SimpleDateFormat("dd/MM HH:mm", Locale.getDefault())
            .format(Date(timestamp))
    }

    /**
     * Lazy, so context.filesDir is only read the first time the file is used.
     */
    private val file: File by lazy { File(context.filesDir, FILE_NAME) }

    fun isEnabled(): Boolean = isEnabled(context)

    /**
     * Flips the stored flag for ctx and returns the new value.
     */
    fun toggleModule(ctx: Context = context): Boolean = toggleEnabled(ctx)

    fun formatVietnameseNumber(amount: Long): String = Companion.formatVietnameseNumber(amount)

    fun formatCompactChipAmount(amount: Long): String = Companion.formatCompactChipAmount(amount)

    fun resolveFriendlyAppName(packageName: String?): String = Companion.resolveFriendlyAppName(packageName)

    fun extractContextNote(textBefore: String, fallbackVoiceNote: String = ""): String =
        Companion.extractContextNote(textBefore, fallbackVoiceNote)

    /**
     * Reads and parses the file on every call, so calling this and getMonthTotal reads the file
     * twice.
     */
    fun getTodayTotal(): Long = getTodayAndMonthTotals().first

    fun getMonthTotal(): Long = getTodayAndMonthTotals().second

    fun loadEntries(): List<ExpenseEntry> = getAllExpenses()

    /**
     * Entries are stored newest first, so this returns the latest ones. A limit of 0 gives an
     * empty list, and a negative limit makes take throw.
     */
    fun getRecentEntries(limit: Int = 8): List<ExpenseEntry> = getAllExpenses().take(limit)

    fun exportReportText(): String = buildExportSummaryText()

    /** Lưu khoản chi mới vào JSON cục bộ; null when the file can't be read or written */
    @Synchronized
    fun addExpense(amount: Long, note: String, packageName: String?): ExpenseEntry? {
        // A file that can't be read is left as it is, so earlier records are never overwritten.
        val list = try { getAllExpenses(strict = true).toMutableList() } catch (_: Exception) { return null }
        val appLabel = resolveFriendlyAppName(packageName)
        // A blank note becomes a default built from the label, e.g. a null package gives "Chi tiêu
        // (Ghi nhanh)".
        val cleanNote = note.trim().ifEmpty { "Chi tiêu ($appLabel)" }
        val entry = ExpenseEntry(
            id = System.currentTimeMillis(),
            amount = amount,
            note = cleanNote,
            appName = appLabel,
            timestamp = System.currentTimeMillis()
        )
        // Adding at index 0 keeps the list newest first, so take(500) drops the oldest. With 500
        // stored, adding one makes 501 and the last one is dropped.
        list.add(0, entry)
        // When the write fails, null is returned and the entry is not kept.
        return if (saveAll(list.take(500))) entry else null // Lưu tối đa 500 bản ghi gần nhất
    }

    /** Xóa một khoản chi theo ID */
    @Synchronized
    fun removeExpenseById(id: Long): Boolean {
        // A strict read, so a file that can't be read returns false and the file is left as it is.
        val list = try { getAllExpenses(strict = true).toMutableList() } catch (_: Exception) { return false }
        // Removes every entry that has this id, not just the first.
        val removed = list.removeIf { it.id == id }
        // The file is only written when something was removed. An unknown id returns false and the
        // file stays the same.
        return removed && saveAll(list)
    }

    /** Xóa sạch cơ sở dữ liệu chi tiêu */
    @Synchronized
    fun clearAll() {
        // The result of delete is ignored. Once the file is gone, getAllExpenses returns an empty
        // list.
        if (file.exists()) {
            file.delete()
        }
    }

    /** Lấy danh sách tất cả khoản chi; a read error gives an empty list, or is thrown when [strict] */
    @Synchronized
    fun getAllExpenses(strict: Boolean = false): List<ExpenseEntry> {
        // A missing file means there are no records, even in strict mode.
        if (!file.exists()) return emptyList()
        return try {
            val arr = JSONArray(file.readText())
            val list = mutableListOf<ExpenseEntry>()
            for (i in 0 until arr.length()) {
                // Elements that are not objects are skipped. Missing fields become 0 or an empty
                // string.
                val obj = arr.optJSONObject(i) ?: continue
                list.add(
                    ExpenseEntry(
                        id = obj.optLong("id", 0L),
                        amount = obj.optLong("amount", 0L),
                        note = obj.optString("note", ""),
                        appName = obj.optString("appName", ""),
                        timestamp = obj.optLong("timestamp", 0L)
                    )
                )
            }
            list
        } catch (e: Exception) {
            // Strict callers get the exception so they can stop before saving.
            if (strict) throw e
            emptyList()
        }
    }

    /**
     * Replaces the whole file with the given list. Its callers are synchronized methods, so they
     * hold the lock. Any exception gives false.
     */
    private fun saveAll(list: List<ExpenseEntry>): Boolean {
        return try {
            val arr = JSONArray()
            for (entry in list) {
                val obj = JSONObject().apply {
                    put("id", entry.id)
                    put("amount", entry.amount)
                    put("note", entry.note)
                    put("appName", entry.appName)
                    put("timestamp", entry.timestamp)
                }
                arr.put(obj)
            }
            file.writeText(arr.toString())
            true
        } catch (_: Exception) {
            false
        }
    }

    /** Tính toán tổng chi hôm nay và thống kê tháng hiện tại */
    fun getTodayAndMonthTotals(): Pair<Long, Long> {
        // A non-strict read, so a file that can't be read gives (0, 0).
        val all = getAllExpenses()
        if (all.isEmpty()) return Pair(0L, 0L)

        // Dates are compared in the device's default time zone.
        val calNow = Calendar.getInstance()
        val curYear = calNow.get(Calendar.YEAR)
        val curMonth = calNow.get(Calendar.MONTH)
        val curDay = calNow.get(Calendar.DAY_OF_YEAR)

        var todaySum = 0L
        var monthSum = 0L

        val calItem = Calendar.getInstance()
        for (e in all) {
            calItem.timeInMillis = e.timestamp
            val year = calItem.get(Calendar.YEAR)
            // The year is checked first, so the same month or day in another year doesn't count.
            if (year != curYear) continue

            val month = calItem.get(Calendar.MONTH)
            if (month == curMonth) {
                monthSum += e.amount
            }
            // Day of year together with the year matches today's date. An entry from today is
            // added to both sums.
            val day = calItem.get(Calendar.DAY_OF_YEAR)
            if (day == curDay) {
                todaySum += e.amount
            }
        }
        // The first value is today's total and the second is this month's.
        return Pair(todaySum, monthSum)
    }

    /** Xuất dữ liệu báo cáo chi tiêu */
    fun buildExportSummaryText(): String {
        val all = getAllExpenses()
        // An unreadable file also ends up here, because the read is non-strict.
        if (all.isEmpty()) return "Chưa có khoản chi tiêu nào được lưu."

        // Reads the file again, separately from the list above.
        val (today, month) = getTodayAndMonthTotals()
        val sdf = SimpleDateFormat("dd/MM HH:mm", Locale.getDefault())

        val sb = StringBuilder()
        sb.append("📊 BÁO CÁO CHI TIÊU VCOMP\n")
        sb.append("• Hôm nay: ${formatFullVnd(today)}\n")
        sb.append("• Tháng này: ${formatFullVnd(month)}\n")
        sb.append("------------------------\n")

        // Xuất tối đa 50 dòng gần nhất
        val recent = all.take(50)
        for (item in recent) {
            val timeStr = sdf.format(Date(item.timestamp))
            // Each line looks like "[dd/MM HH:mm] -50.000 ₫ : note" for an amount of 50000.
            sb.append("[$timeStr] -${formatFullVnd(item.amount)} : ${item.note}\n")
        }
        // Removes the final newline.
        return sb.toString().trimEnd()
    }


    companion object {
        private const val PREFS_NAME = "vcomp_modules_prefs"
        private const val KEY_EXPENSE_ENABLED = "module_expense_enabled"
        private const val FILE_NAME = "vcomp_expenses.json"

        /**
         * Returns true when the flag has never been set.
         */
        fun isEnabled(context: Context): Boolean {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_EXPENSE_ENABLED, true) // Mặc định bật
        }

        fun isModuleEnabled(context: Context): Boolean = isEnabled(context)

        fun setEnabled(context: Context, enabled: Boolean) {
            val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // apply saves in the background, but the in-memory preferences change at once, so a
            // following isEnabled sees the new value.
            sp.edit().putBoolean(KEY_EXPENSE_ENABLED, enabled).apply()
        }

        fun toggleEnabled(context: Context): Boolean {
            val next = !isEnabled(context)
            setEnabled(context, next)
            return next
        }

        /** Định dạng chấm phẩy chuẩn VN (ví dụ: 1.500.000) */
        fun formatVietnameseNumber(amount: Long): String {
            // A negative amount keeps its minus sign. A new formatter is made on each call.
            val vnLocale = Locale("vi", "VN")
            val formatter = NumberFormat.getNumberInstance(vnLocale)
            return formatter.format(amount)
        }

        /** Định dạng số tiền rút gọn trên chip (k, tr) */
        fun formatCompactChipAmount(amount: Long): String {
            // Examples: 2_000_000 gives "2tr" and 1_240_000 gives 1.24, then "1.2", then "1,2tr".
            // 1_999_999 is not a whole number, but "%.1f" rounds it to "2.0", which becomes "2,0"
            // and then, after ",0" is removed, "2tr". 1_500 gives "1,5k". 999 stays "999".
            // Negative amounts go to else and keep plain digits, e.g. "-5000".
            return when {
                amount >= 1_000_000L -> {
                    val tr = amount / 1_000_000.0
                    val formatted = if (tr == kotlin.math.floor(tr)) {
                        tr.toLong().toString()
                    } else {
                        String.format(
                            Locale.US,
                            "%.1f",
                            tr
                        ).replace('.', ',').removeSuffix(",0")
                    }
                    "${formatted}tr"
                }
                amount >= 1_000L -> {
                    val k = amount / 1_000.0
                    val formatted = if (k == kotlin.math.floor(k)) {
                        k.toLong().toString()
                    } else {
                        String.format(
                            Locale.US,
                            "%.1f",
                            k
                        ).replace('.', ',').removeSuffix(",0")
                    }
                    "${formatted}k"
                }
                else -> amount.toString()
            }
        }

        /**
         * For example, 50000 gives "50.000 ₫".
         */
        fun formatFullVnd(amount: Long): String {
            return "${formatVietnameseNumber(amount)} ₫"
        }

        /** Trích xuất tên ứng dụng thân thiện từ Package Name */
        fun resolveFriendlyAppName(packageName: String?): String {
            // Null or blank input gives "Ghi nhanh".
            if (packageName.isNullOrBlank()) return "Ghi nhanh"
            val pkg = packageName.lowercase(Locale.ROOT)
            // The checks are substring matches tried in order, and the first match wins. This is
            // why "zalopay" comes before "zalo": a ZaloPay package is labelled ZaloPay, not Zalo.
            // Anything that matches nothing gives "Bàn phím".
            return when {
                pkg.contains("mbbank") -> "MBBank"
                pkg.contains("vietcombank") || pkg.contains("vcb") -> "Vietcombank"
                pkg.contains("techcombank") || pkg.contains("tcb") -> "Techcombank"
                pkg.contains("bidv") -> "BIDV"
                pkg.contains("vietinbank") || pkg.contains("ipay") -> "VietinBank"
                pkg.contains("acb") -> "ACB"
                pkg.contains("tpb") -> "TPBank"
                pkg.contains("vpbank") -> "VPBank"
                pkg.contains("agribank") -> "Agribank"
                pkg.contains("timo") -> "Timo"
                pkg.contains("momo") -> "MoMo"
                pkg.contains("zalopay") -> "ZaloPay"
                pkg.contains("vnpay") -> "VNPay"
                // The first test uses the original-case name, so it only matches the exact
                // capitalisation "ViettelMoney". All other tests use the lowercased name.
                packageName.contains("ViettelMoney") || pkg.contains("viettelpay") -> "ViettelMoney"
                pkg.contains("shopee") -> "Shopee"
                pkg.contains("lazada") -> "Lazada"
                pkg.contains("tiktok") -> "TikTok"
                pkg.contains("grab") -> "Grab"
                pkg.contains("be.com") || pkg.contains("xyz.be") -> "Be"
                pkg.contains("zalo") -> "Zalo"
                pkg.contains("orca") || pkg.contains("messenger") -> "Messenger"
                pkg.contains("telegram") -> "Telegram"
                else -> "Bàn phím"
            }
        }

        /** Tự động bóc tách nội dung ngữ cảnh từ văn bản */
        fun extractContextNote(textBefore: String, fallbackVoiceNote: String = ""): String {
            // A non-blank voice note is always used, trimmed and cut to 36 characters.
            if (fallbackVoiceNote.isNotBlank()) {
                return fallbackVoiceNote.trim().take(36)
            }
            // Only the last line of the text before the cursor is used.
            val lastLine = textBefore.substringAfterLast('\n').trim()
            // Matches a trailing run of digits, separators, arithmetic signs, ₫ and spaces. For
            // example, "ăn trưa 50.000" becomes "ăn trưa".
            val trailingAmount = Regex("[\\d.,+\\-×÷*/^()=%₫\\s]+$")
            val cleanSegment = lastLine.replace(trailingAmount, "").trim()
            // Anything shorter than 2 characters gives "", e.g. "50000" on its own. The last 32
            // characters are kept and trimmed again, because the cut may start on a space.
            return if (cleanSegment.length >= 2) {
                cleanSegment.takeLast(32).trim()
            } else {
                ""
            }
        }
    }
}
