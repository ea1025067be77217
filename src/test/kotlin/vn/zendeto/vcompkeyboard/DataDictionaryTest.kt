package vn.zendeto.vcompkeyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataDictionaryTest {
    @Before
    fun load() {
        DataDictionary.init(RuntimeEnvironment.getApplication())
        val end = System.currentTimeMillis() + 20_000
        while (!DataDictionary.isLoaded() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(DataDictionary.isLoaded())
    }

    @Test
    fun accentedCandidatesRankAndPrefix() {
        val viet = DataDictionary.getAccentedCandidates("Viet")
        assertEquals("việt", viet.first())
        assertTrue("viết" in viet)
        assertTrue(viet.all { DataDictionary.removeAccents(it) == "viet" })
        assertEquals(emptyList<String>(), DataDictionary.getAccentedCandidates("xqz"))
        assertEquals("Cuoi di", DataDictionary.removeAccents("Cười đi"))
        assertTrue(DataDictionary.getWordRank("không") < DataDictionary.getWordRank("khoai"))
        assertTrue(DataDictionary.getWordRank("khoai") < DataDictionary.getWordRank("xqz"))
        // A tone mark on either vowel of "oa" is the same word.
        assertTrue(DataDictionary.isVietnameseWord("Hòa") && DataDictionary.isVietnameseWord("hoà"))
        val ngu = DataDictionary.getPrefixCandidates("ngu", 5)
        assertEquals("người", ngu.first())
        assertTrue(ngu.size == 5 && ngu.all { DataDictionary.removeAccents(it).startsWith("ngu") })
        val accented = DataDictionary.getPrefixCandidates("việ", 5)
        assertTrue("việt" in accented && accented.all { it.startsWith("việ") })
    }

    @Test
    fun englishWordsAndSwipes() {
        assertTrue(DataDictionary.isEnglishWord("Hello") && DataDictionary.isEnglishWord("i'm"))
        assertFalse(DataDictionary.isEnglishWord("việt"))
        assertEquals("I'm", DataDictionary.getEnglishShorthandCandidates(1, 'i', 'm').first())
        assertEquals("hello", DataDictionary.matchExactGlideEnglishWord(null, "hgrello".toList()).first)
        assertEquals("", DataDictionary.matchExactGlideEnglishWord(null, "qzq".toList()).first)
        val swipe = DataDictionary.getBilingualSwipeCandidates(null, 'n', 'i', "nbhgyuioi".toList(), true)
        assertEquals("người", swipe.first)
        assertEquals(Pair("", emptyList<String>()), DataDictionary.getBilingualSwipeCandidates(null, 'q', 'z', "qaz".toList(), true))
    }
}
