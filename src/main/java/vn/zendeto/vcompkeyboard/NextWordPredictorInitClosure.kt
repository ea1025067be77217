/*
 * Opens the next-word database in a coroutine and stores the handle in NextWordPredictor.db,
 * copying it from assets first when the local file is absent or too small. It then ensures the
 * user_learning table and its index exist and loads sentence starters; any exception is printed
 * and swallowed, so db can stay null.
 */
package vn.zendeto.vcompkeyboard

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.CoroutineScope

internal class NextWordPredictorInitClosure(
    private val context: Context
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val dbFile = context.getDatabasePath("next_words.db")
            dbFile.parentFile?.mkdirs()

            val assetManager = context.assets
            // An unreadable asset gives size 0, so then only a missing file triggers a copy.
            val assetSize = try {
                assetManager.open("next_words.db").use { it.available().toLong() }
            } catch (e: Exception) { 0L }

            // Recopies only a local file more than 1024 bytes smaller than the asset (a stale or cut
            // copy); one that grew with learned pairs is kept.
            if (!dbFile.exists() || (assetSize > 0 && assetSize - dbFile.length() > 1024)) {
                NextWordPredictor.copyDatabaseFromAssets(context, dbFile)
            }

            NextWordPredictor.db = SQLiteDatabase.openDatabase(dbFile.absolutePath, null, SQLiteDatabase.OPEN_READWRITE)

            // The (prev, next) primary key is what the learning closure's ON CONFLICT upsert
            // targets.
            NextWordPredictor.db?.execSQL("""
                CREATE TABLE IF NOT EXISTS user_learning (
                    prev TEXT NOT NULL,
                    next TEXT NOT NULL,
                    frequency INTEGER DEFAULT 1,
                    updated_at INTEGER,
                    PRIMARY KEY (prev, next)
                );
            """.trimIndent())
            NextWordPredictor.db?.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_user_learning_prev ON user_learning(prev, frequency DESC);"
            )

            NextWordPredictor.loadSentenceStarters()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
