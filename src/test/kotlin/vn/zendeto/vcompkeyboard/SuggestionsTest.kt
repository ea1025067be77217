/*
 * Tests the suggestion chips with the dictionary loaded and NextWordPredictor's bigram database
 * open. It covers accented replacements for a typed word, and next-word chips ranked by the
 * bigrams table and by pairs the user picked. It also covers number-row launchpad words and
 * launchpad ordering. The host() helper waits for both stores to load, and restartedHost closes
 * the database and clears the caches, so a learned pair must come from the database file.
 */
package vn.zendeto.vcompkeyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SuggestionsTest {
    private fun host() = KeyboardHost().start().also { h ->
        repeat(200) { if (!DataDictionary.isLoaded() || NextWordPredictor.db?.isOpen != true) { Thread.sleep(10); h.idle() } }
    }

    /**
     * Reads the followers of prev straight from the database, best score first, to know which
     * chips to expect.
     */
    private fun nextWords(prev: String) = NextWordPredictor.db!!.rawQuery("SELECT next FROM bigrams WHERE prev = ? ORDER BY score DESC", arrayOf(prev))
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    @Test
    fun typedWordOffersAccentedChipThatReplacesIt() {
        val h = host()
        h.type("xin viet")
        assertTrue(h.chips().contains("việt"))
        h.tapChip("việt")
        assertEquals("Xin việt ", h.edit.text.toString())
    }

    /** A keyboard as after the app's restart: the next-word database is opened again from its file. */
    private fun restartedHost(): KeyboardHost {
        // The caches are cleared too, so the next host has to reopen the file and cannot answer
        // from earlier predictions.
        NextWordPredictor.db?.close(); NextWordPredictor.db = null
        NextWordPredictor.predictionCache.evictAll(); NextWordPredictor.bigramScoreCache.evictAll()
        return host()
    }

    @Test
    fun committedWordShowsNextWordsAndLearnedPairComesFirst() {
        val h = restartedHost()
        h.type("sinh ")
        val next = nextWords("sinh")
        assertTrue(next.size > 1 && next.first() in h.chips())
        // Picking the lowest-scored follower teaches the pair "sinh" → that word.
        h.tapChip(next.last())
        h.type("sinh ")
        assertEquals("Sinh ${next.last()} sinh ", h.edit.text.toString())
        val chips = h.chips()
        // The learned word must now come before the word with the best stored score.
        assertTrue(chips.indexOf(next.last()) in 0 until chips.indexOf(next.first()))
        // After a restart, the database that grew with the learned pair is opened as it is.
        val again = restartedHost()
        again.type("sinh ")
        assertTrue(again.chips().indexOf(next.last()) in 0 until again.chips().indexOf(next.first()))
    }

    @Test
    fun numberRowWordReplacesLastWordAndSymbolKeysTypeThemselves() {
        val h = host()
        h.type("mua ")
        // After "mua ", a key on row 0 offers "Mưa". Tapping it replaces the last word, and ( and
        // ! then type themselves.
        val key = h.ime.keyboardView.keys.first { h.ime.keyboardView.launchpadWordOf(it) == "Mưa" }
        assertEquals(0, key.row)
        h.touch(key.label)
        h.touch("(")
        h.touch("!")
        assertEquals("Mưa (!", h.edit.text.toString())
    }

    @Test
    fun launchpadOrdersByBucketThenRank() {
        val h = host()
        // The words passed in are expected first, in their given order, followed by the words
        // looked up for "loi".
        val words = h.ime.buildHighProbabilityLaunchpadWords("loi", listOf("zz", "ab"), secondLastWord = "xin")
        // "lỗi" follows "xin" in next_words.db, so it goes before the more common "lời".
        assertEquals(listOf("zz", "ab", "lỗi", "lời"), words.take(4))
    }
}
