package vn.zendeto.vcompkeyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class VCompEngineRulesTest {
    private val e = VCompEngine

    @Test
    fun tonePlacementAndSpelling() {
        assertEquals("Viet Nam", e.removeAccents("Việt Nam"))
        assertEquals("việt", e.applyToneToWord("viet", 5))
        assertEquals("viêt", e.applyToneToWord("việt", 0))
        assertEquals("Tiếng", e.applyToneToWord("Tieng", 1))
        // The mark lands where Vietnamese spelling puts it (new style: hoà, khoẻ, thuý).
        for (w in listOf("của", "hoà", "ngoài", "mía", "hai", "chịu", "túi", "người", "thuở", "khuyến", "khoẻ", "thuý", "soóc", "gì", "giếng")) {
            assertEquals(w, e.applyToneToWord(e.applyToneToWord(w, 0), e.extractPhonetics(w).tone))
        }
        assertEquals("viêt", e.toggleVniMorph("viet", '6'))
        assertEquals("người", e.toggleVniMorph("nguoi", '7').let { e.applyToneToWord(it, 2) })
        assertEquals("đi", e.toggleVniMorph("di", '9'))
        // c/k, g/gh, ng/ngh before front vowels; gi + i; yê after a consonant
        assertEquals("kí", e.buildWordWithConsonant("c", "i", 1))
        assertEquals("ghe", e.buildWordWithConsonant("g", "e", 0))
        assertEquals("nghì", e.buildWordWithConsonant("ng", "i", 2))
        assertEquals("gì", e.buildWordWithConsonant("gi", "i", 2))
        assertEquals("tiên", e.replaceInitialConsonant("yên", "t"))
        assertEquals("gì", e.composeSyllable("gi", "i", "", 2))
        assertEquals("tày", e.composeSyllable("t", "ă", "i", 2))
        assertEquals("bát", e.toggleCoda("bán"))
    }

    @Test
    fun a1AndVv1CodesRoundTrip() {
        val words = listOf("xin", "chào", "Việt", "nam", "người", "của", "hoà", "Quốc", "gì", "giếng",
            "nghiêng", "khuya", "trường", "Anh", "yêu", "khoẻ", "thuở", "đường")
        for (w in words) {
            val vv1 = e.timeToBase60(e.encodeWord(w, bypassShortcut = true))
            assertEquals(vv1, w.lowercase(), e.decodeWord(e.base60ToTime(vv1)))
            val a1 = e.encodeA1(w)!!
            assertEquals(a1.a1, w, e.decodeA1(a1.a1))
        }
        // ng / th are digits in A1; khoẻ and thuở sit on capital-row rhymes (tone rows B4..B6)
        assertEquals('0', e.encodeA1("người")!!.c1)
        assertTrue(e.encodeA1("khoẻ")!!.isUpper && e.encodeA1("thuở")!!.isUpper)
        assertEquals("gì", e.decodeVV1(e.timeToBase60(e.encodeWord("gì", true))))
    }

    @Test
    fun sentencesEncodeAndDecodeBack() {
        val s = "Xin chào, Việt Nam! Người ta nói gì?"
        assertEquals(s, e.decodeSentenceFromShorthand(e.encodeSentenceToA1(s)))
        assertEquals("Việt[Vt5] Nam[Nm0]", e.encodeSentenceToA1("Việt Nam", bilingual = true))
        val anatomy = e.explainWordAnatomy("việt")
        assertTrue(anatomy, listOf("v(", "iêt(", "nặng(").all { it in anatomy })
    }
}
