/*
 * Checks the shared DataDictionary object under Robolectric. A setup step starts loading with the
 * application context and polls until the object reports it is loaded. The tests then query it for
 * accented candidates, accent stripping, word ranks, prefix lists, English words and swipe
 * matches. They also check that VCompEngine's A1 and VV1 codes decode back to the same word.
 */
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
    /**
     * d names the DataDictionary object itself, not a new instance, so every test reads the same
     * state.
     */
    private val d = DataDictionary

    @Before
    fun load() {
        d.init(RuntimeEnvironment.getApplication())
        // Loading may finish after init returns, so this polls every 20 ms for at most 20 seconds,
        // and the assert then fails setup if loading never ended.
        val end = System.currentTimeMillis() + 20_000
        while (!d.isLoaded() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(d.isLoaded())
    }

    @Test
    fun accentedCandidatesRankAndPrefix() {
        val viet = d.getAccentedCandidates("Viet")
        assertEquals("việt", viet.first())
        // Every candidate must strip back to "viet" in lowercase, so the capital in "Viet" does
        // not change the match.
        assertTrue("viết" in viet && viet.all { d.removeAccents(it) == "viet" })
        assertEquals(emptyList<String>(), d.getAccentedCandidates("xqz"))
        assertEquals("Cuoi di", d.removeAccents("Cười đi"))
        // The ranks are expected to order known words before an unknown one: "không" < "khoai" <
        // "xqz".
        assertTrue(d.getWordRank("không") < d.getWordRank("khoai") && d.getWordRank("khoai") < d.getWordRank("xqz"))
        // A tone mark on either vowel of "oa" is the same word.
        assertTrue(d.isVietnameseWord("Hòa") && d.isVietnameseWord("hoà") && !d.isVietnameseWord("hello"))
        val ngu = d.getPrefixCandidates("ngu", 5)
        assertTrue(ngu.first() == "người" && ngu.size == 5 && ngu.all { d.removeAccents(it).startsWith("ngu") })
        // With accented input, every result must start with the accented letters as typed, not
        // only with their stripped form.
        val accented = d.getPrefixCandidates("việ", 5)
        assertTrue("việt" in accented && accented.all { it.startsWith("việ") })
    }

    @Test
    fun tablesRoundTripThroughTheCodes() {
        for (w in listOf("việt", "không", "người", "trường", "nghiêng", "yêu", "anh", "thuyền", "quốc", "khuỷu")) {
            // The A1 decode is compared in lowercase because its case can differ from the input;
            // VV1 is decoded from the base-60 form of encodeWord's result.
            assertEquals(w, VCompEngine.decodeA1(VCompEngine.encodeA1(w)!!.a1)?.lowercase())
            assertEquals(w, VCompEngine.decodeVV1(VCompEngine.timeToBase60(VCompEngine.encodeWord(w, bypassShortcut = true))))
        }
    }

    @Test
    fun englishWordsAndSwipes() {
        assertTrue(d.isEnglishWord("Hello") && d.isEnglishWord("i'm") && !d.isEnglishWord("việt"))
        assertEquals("I'm", d.getEnglishShorthandCandidates(1, 'i', 'm').first())
        assertEquals("hello", d.matchExactGlideEnglishWord(null, "hgrello".toList()).first)
        assertEquals("", d.matchExactGlideEnglishWord(null, "qzq".toList()).first)
        assertEquals("người", d.getBilingualSwipeCandidates(null, 'n', 'i', "nbhgyuioi".toList(), true).first)
        assertEquals(Pair("", emptyList<String>()), d.getBilingualSwipeCandidates(null, 'q', 'z', "qaz".toList(), true))
    }
}
