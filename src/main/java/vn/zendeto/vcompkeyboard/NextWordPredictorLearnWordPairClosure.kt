/*
 * Records one observed word pair in user_learning and invalidates cached predictions. A new pair
 * is inserted with frequency 1; each repeat bumps it to 2, 3 and so on and refreshes updated_at.
 */
package vn.zendeto.vcompkeyboard

import kotlinx.coroutines.CoroutineScope

internal class NextWordPredictorLearnWordPairClosure(
    private val prevWord: String,
    private val nextWord: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Returns quietly when the database never opened or has been closed.
            val database = NextWordPredictor.db ?: return
            if (!database.isOpen) return

            val now = System.currentTimeMillis()
            database.execSQL("""
                INSERT INTO user_learning (prev, next, frequency, updated_at)
                VALUES (?, ?, 1, ?)
                ON CONFLICT(prev, next) DO UPDATE SET
                    frequency = frequency + 1,
                    updated_at = excluded.updated_at;
            """.trimIndent(), arrayOf<Any>(prevWord, nextWord, now))

            // Xả sạch toàn bộ nhớ Cache khi học xong 1 từ mới
            NextWordPredictor.predictionCache.evictAll()
            // Also drops the cached score stored under the "prev:next" key.
            NextWordPredictor.bigramScoreCache.remove("$prevWord:$nextWord")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
