/*
 * Suggests the next word for a keyboard and corrects a just-typed word, using an SQLite database
 * of learned pairs, bigrams, trigrams and sentence starters, topped up by a fixed table of
 * compound second syllables. The database handle is opened in the background by init(), and until
 * it is open every lookup falls back: scores are 0, predictions are empty and starters come from
 * the built-in list. predict() and getBigramScore() save their answers in two LRU caches, and
 * findContextualCorrection() calls both of them. Learned pairs are written in the background
 * through learnWordPair().
 */
package vn.zendeto.vcompkeyboard

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.LruCache
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object NextWordPredictor {
    private const val DB_NAME = "next_words.db"
    private const val DB_VERSION = 1
    /**
     * Database opening and learning writes run here, so the callers never block on disk work.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    
    /**
     * The key joins the previous word, the raw prevPrevWord, the prefix and the limit, so the same
     * context asked with a different limit is stored as a separate entry.
     */
    internal val predictionCache = LruCache<String, List<String>>(150)
    /**
     * Set only after a database query, so a fallback to the defaults while the database is closed
     * is not remembered.
     */
    private var cachedStarters: List<String>? = null

    /**
     * Used when the database is closed, or when its starters table gives no rows.
     */
    private val DEFAULT_STARTERS = listOf("Tôi", "Bạn", "Hãy", "Có", "Giờ", "Vậy", "Nếu", "Làm", "Cho", "Xin", "Chúng", "Khi", "Đã", "Sau", "Vẫn")

    // Second syllables that commonly follow these first syllables in compound words
    private val CORE_COMPOUND_BOOST = mapOf(
        "trường" to listOf("hợp", "học", "đại", "trung"),
        "tình" to listOf("huống", "hình", "trạng", "cảm"),
        "vấn" to listOf("đề"),
        "thực" to listOf("sự", "tế", "hiện"),
        "hệ" to listOf("thống"),
        "tính" to listOf("năng", "toán"),
        "nguyên" to listOf("nhân", "tắc"),
        "phương" to listOf("án", "pháp", "tiện"),
        "kết" to listOf("quả", "hợp", "luận", "nối"),
        "cơ" to listOf("chế", "hội", "bản", "sở"),
        "bàn" to listOf("phím", "ạc")
    )

    /**
     * Keyed "prev:next" in lower case, and it also keeps zero scores, so a pair that is not known
     * is not queried again.
     */
    internal val bigramScoreCache = LruCache<String, Int>(300)

    /**
     * Learned pairs outrank everything else: a user_learning frequency of 3 gives 500 + 3*50 =
     * 650, while a bigram row gives its stored score as it is. Any score below 120 is raised to
     * 120 when the pair is in CORE_COMPOUND_BOOST, so "vấn" then "đề" scores at least 120.
     */
    fun getBigramScore(prevWord: String, nextWord: String): Int {
        val p = prevWord.trim().lowercase(Locale.ROOT)
        val n = nextWord.trim().lowercase(Locale.ROOT)
        if (p.isEmpty() || n.isEmpty()) return 0
        val cacheKey = "$p:$n"
        bigramScoreCache.get(cacheKey)?.let { return it }
        val database = db
        // Returns before the cache write, so pairs looked up before the database opens get a real
        // score later.
        if (database == null || !database.isOpen) return 0
        var score = 0
        try {
            database.rawQuery("SELECT frequency FROM user_learning WHERE prev = ? AND next = ? LIMIT 1", arrayOf(p, n)).use { c ->
                if (c.moveToNext()) score = 500 + c.getInt(0) * 50
            }
            if (score == 0) {
                database.rawQuery("SELECT score FROM bigrams WHERE prev = ? AND next = ? LIMIT 1", arrayOf(p, n)).use { c ->
                    if (c.moveToNext()) score = c.getInt(0)
                }
            }
            if (score < 120) {
                val boost = CORE_COMPOUND_BOOST[p]
                if (boost != null && boost.contains(n)) { score = 120 }
            }
        } catch (e: Exception) { e.printStackTrace() }
        // The score is cached even when a query threw, so a failed lookup stays 0 until LRU
        // eviction.
        bigramScoreCache.put(cacheKey, score)
        return score
    }

    /**
     * Compares the words without accents and in lower case, and accepts three cases: equal words;
     * words of the same length that differ in exactly one position where the second letter is in
     * the first letter's neighbor list; or words whose lengths differ by one where the shorter
     * word has at least 2 letters and appears inside the longer one, as with "hoc" and "hocj".
     */
    private fun isTypoOrNeighbor(w1: String, w2: String): Boolean {
        val u1 = DataDictionary.removeAccents(w1).lowercase(Locale.ROOT)
        val u2 = DataDictionary.removeAccents(w2).lowercase(Locale.ROOT)
        if (u1 == u2) return true
        if (u1.length == u2.length && u1.isNotEmpty()) {
            var diffCount = 0
            var isNeighbor = false
            for (i in u1.indices) {
                if (u1[i] != u2[i]) {
                    diffCount++
                    val neighbors = VCompGestureAnalyzer.ADJACENT_NEIGHBORS[u1[i]] ?: emptyList()
                    if (u2[i] in neighbors) isNeighbor = true
                }
            }
            if (diffCount == 1 && isNeighbor) return true
        }
        if (abs(u1.length - u2.length) == 1 && min(u1.length, u2.length) >= 2) {
            val shorter = if (u1.length < u2.length) u1 else u2
            val longer = if (u1.length < u2.length) u2 else u1
            if (longer.startsWith(shorter) || longer.endsWith(shorter) || longer.contains(shorter)) return true
        }
        return false
    }

    /**
     * Returns null when the typed pair already scores 30 or more. A replacement must also score
     * above both the current score and 5, so with a current score of 0 a candidate needs at least
     * 6. Three sources are checked in turn: the caller's candidates, then typo-like words among
     * the top 25 predictions, then dictionary words whose unaccented form differs only in an
     * adjacent first letter. A later source replaces the best only when its score is strictly
     * higher, so ties keep the earlier one. The winner is returned with its original spelling.
     */
    fun findContextualCorrection(prevWord: String, currentWord: String, candidates: List<String> = emptyList()): String? {
        val p = prevWord.trim().lowercase(Locale.ROOT)
        val curr = currentWord.trim().lowercase(Locale.ROOT)
        if (p.isEmpty() || curr.isEmpty()) return null
        val currScore = getBigramScore(p, curr)
        if (currScore >= 30) return null
        var bestCorrection: String? = null
        var bestScore = max(currScore, 5)
        for (cand in candidates) {
            val cleanCand = cand.trim().lowercase(Locale.ROOT)
            // Skips entries that begin with "[".
            if (cleanCand != curr && cleanCand.isNotEmpty() && !cleanCand.startsWith("[")) {
                val candScore = getBigramScore(p, cleanCand)
                if (candScore > bestScore) {
                    bestScore = candScore
                    bestCorrection = cand
                }
            }
        }
        // prevPrevWord is left empty here, so only pair data and the compound table feed this
        // list.
        val topNextWords = predict(p, limit = 25)
        for (nw in topNextWords) {
            val cleanNw = nw.trim().lowercase(Locale.ROOT)
            if (cleanNw != curr && cleanNw.isNotEmpty() && isTypoOrNeighbor(curr, cleanNw)) {
                val score = getBigramScore(p, cleanNw)
                if (score > bestScore) {
                    bestScore = score; bestCorrection = nw
                }
            }
        }
        val cleanCurr = DataDictionary.removeAccents(curr).lowercase(Locale.ROOT)
        if (cleanCurr.isNotEmpty()) {
            val firstChar = cleanCurr[0]
            val firstNeighbors = VCompGestureAnalyzer.ADJACENT_NEIGHBORS[firstChar] ?: emptyList()
            for (neighborChar in firstNeighbors) {
                // For "ban", each neighbor c of 'b' gives the code c + "an", which is then
                // expanded into its accented dictionary forms.
                val neighborCode = neighborChar + cleanCurr.substring(1)
                val neighborWords = DataDictionary.getAccentedCandidates(neighborCode)
                for (nw in neighborWords) {
                    val cleanNw = nw.trim().lowercase(Locale.ROOT)
                    if (cleanNw != curr) {
                        val score = getBigramScore(p, cleanNw)
                        if (score > bestScore) {
                            bestScore = score; bestCorrection = nw
                        }
                    }
                }
            }
        }
        return bestCorrection
    }

    internal var db: SQLiteDatabase? = null

    /**
     * Returns at once when the database is open. Otherwise the opening work runs later on the IO
     * scope, so db can still be null right after this call.
     */
    fun init(context: Context) {
        val database = db
        if (database != null && database.isOpen) return
        scope.launch(block = NextWordPredictorInitClosure(context))
    }

    /**
     * Writes the bundled asset over targetFile. Errors are only printed.
     */
    internal fun copyDatabaseFromAssets(context: Context, targetFile: File) {
        try {
            context.assets.open(DB_NAME).use { input ->
                FileOutputStream(targetFile).use { output -> input.copyTo(output) }
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Once starters are cached, a larger limit still returns at most as many words as the first
     * successful load kept.
     */
    fun getSentenceStarters(limit: Int = 12): List<String> {
        cachedStarters?.let { return it.take(limit) }
        return loadSentenceStarters(limit)
    }

    internal fun loadSentenceStarters(limit: Int = 12): List<String> {
        val database = db
        if (database == null || !database.isOpen) return DEFAULT_STARTERS.take(limit)
        val results = mutableListOf<String>()
        try {
            database.rawQuery("SELECT word FROM starters ORDER BY score DESC LIMIT ?", arrayOf(limit.toString())).use { c ->
                while (c.moveToNext()) {
                    var raw = c.getString(0)
                    if (raw.isNotBlank()) {
                        if (raw.isNotEmpty()) {
                            // Capitalizes only the first character, using the root locale.
                            raw = raw[0].toString().uppercase(Locale.ROOT) + raw.substring(1)
                        }
                        results.add(raw)
                    }
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
        val finalStarters = if (results.isNotEmpty()) results else DEFAULT_STARTERS
        cachedStarters = finalStarters
        return finalStarters.take(limit)
    }

    /**
     * Candidates are gathered in priority order into an insertion-ordered set, which drops
     * repeats. The order is learned pairs, then compound syllables, then up to 3 trigram hits,
     * then bigrams to fill the limit. Because the SQL limits count rows before repeats are
     * removed, the result can be shorter than limit. Compound syllables are added without checking
     * the limit, so it can also be longer. An empty previous word returns sentence starters
     * instead.
     */
    fun predict(prevWord: String, prevPrevWord: String = "", prefix: String = "", limit: Int = 8): List<String> {
        val cleanPrev = prevWord.trim().lowercase(Locale.ROOT)
        if (cleanPrev.isEmpty()) return getSentenceStarters(limit)
        val cleanPrefix = prefix.trim().lowercase(Locale.ROOT)
        val cacheKey = "$cleanPrev|$prevPrevWord|$cleanPrefix|$limit"
        predictionCache.get(cacheKey)?.let { return it }
        val database = db
        // Not cached, so the query runs again once the database is open.
        if (database == null || !database.isOpen) return emptyList()
        val results = LinkedHashSet<String>()
        try {
            if (cleanPrefix.isEmpty()) {
                // With no prefix, ties on frequency go to the more recently updated pair.
                database.rawQuery("SELECT next FROM user_learning WHERE prev = ? ORDER BY frequency DESC, updated_at DESC LIMIT ?", arrayOf(cleanPrev, limit.toString())).use { c -> while (c.moveToNext()) results.add(c.getString(0)) }
            } else {
                database.rawQuery("SELECT next FROM user_learning WHERE prev = ? AND next LIKE ? ORDER BY frequency DESC LIMIT ?", arrayOf(cleanPrev, "$cleanPrefix%", limit.toString())).use { c -> while (c.moveToNext()) results.add(c.getString(0)) }
            }
            CORE_COMPOUND_BOOST[cleanPrev]?.forEach { boostWord -> if (cleanPrefix.isEmpty() || boostWord.startsWith(cleanPrefix)) results.add(boostWord) }
            if (prevPrevWord.isNotBlank() && results.size < limit) {
                val cleanPrevPrev = prevPrevWord.trim().lowercase(Locale.ROOT)
                // With limit 8 and 6 results so far, only min(3, 2) = 2 trigrams are asked for.
                val triLimit = minOf(3, limit - results.size)
                if (cleanPrefix.isEmpty()) {
                    database.rawQuery("SELECT next FROM trigrams WHERE w1 = ? AND w2 = ? ORDER BY score DESC LIMIT ?", arrayOf(cleanPrevPrev, cleanPrev, triLimit.toString())).use { c -> while (c.moveToNext()) results.add(c.getString(0)) }
                } else {
                    database.rawQuery("SELECT next FROM trigrams WHERE w1 = ? AND w2 = ? AND next LIKE ? ORDER BY score DESC LIMIT ?", arrayOf(cleanPrevPrev, cleanPrev, "$cleanPrefix%", triLimit.toString())).use { c -> while (c.moveToNext()) results.add(c.getString(0)) }
                }
            }
            if (results.size < limit) {
                val needed = limit - results.size
                if (cleanPrefix.isEmpty()) {
                    database.rawQuery("SELECT next FROM bigrams WHERE prev = ? ORDER BY score DESC LIMIT ?", arrayOf(cleanPrev, needed.toString())).use { c -> while (c.moveToNext()) results.add(c.getString(0)) }
                } else {
                    database.rawQuery("SELECT next FROM bigrams WHERE prev = ? AND next LIKE ? ORDER BY score DESC LIMIT ?", arrayOf(cleanPrev, "$cleanPrefix%", needed.toString())).use { c -> while (c.moveToNext()) results.add(c.getString(0)) }
                }
            }
            // Too few results: borrow suggestions from the most common accented form of the previous word
            if (results.size < 3) {
                val unacc = DataDictionary.removeAccents(cleanPrev).lowercase(Locale.ROOT)
                // If the dictionary's first accented form of "truong" were "trường", that form's
                // compound list and bigrams would supply the extra suggestions.
                val topSibling = DataDictionary.getAccentedCandidates(unacc).firstOrNull()?.lowercase(Locale.ROOT)
                if (!topSibling.isNullOrEmpty() && topSibling != cleanPrev) {
                    // Unlike the earlier compound step, here each addition checks the limit.
                    CORE_COMPOUND_BOOST[topSibling]?.forEach { bw -> if ((cleanPrefix.isEmpty() || bw.startsWith(cleanPrefix)) && results.size < limit) results.add(bw) }
                    if (results.size < limit) {
                        val sibNeeded = limit - results.size
                        if (cleanPrefix.isEmpty()) {
                            database.rawQuery("SELECT next FROM bigrams WHERE prev = ? ORDER BY score DESC LIMIT ?", arrayOf(topSibling, sibNeeded.toString())).use { c -> while (c.moveToNext()) results.add(c.getString(0)) }
                        } else {
                            database.rawQuery("SELECT next FROM bigrams WHERE prev = ? AND next LIKE ? ORDER BY score DESC LIMIT ?", arrayOf(topSibling, "$cleanPrefix%", sibNeeded.toString())).use { c -> while (c.moveToNext()) results.add(c.getString(0)) }
                        }
                    }
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
        val predicted = results.toList()
        // Whatever was collected before an exception is still cached and returned.
        predictionCache.put(cacheKey, predicted)
        return predicted
    }

    /**
     * Pairs where either word is empty or longer than 20 characters are ignored. The write runs on
     * the IO scope, and this method returns at once.
     */
    fun learnWordPair(prevWord: String, nextWord: String) {
        val p = prevWord.trim().lowercase(Locale.ROOT)
        val n = nextWord.trim().lowercase(Locale.ROOT)
        if (p.isNotEmpty() && n.isNotEmpty() && p.length <= 20 && n.length <= 20) scope.launch(block = NextWordPredictorLearnWordPairClosure(p, n))
    }
}
