package vn.zendeto.vcompkeyboard

import android.content.Context
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer
import stubs.GeminiStandIn
import vn.zendeto.vcompkeyboard.VCompInputMethodService.VoiceState

@RunWith(RobolectricTestRunner::class)
class VoiceAskAiTest {
    private val standIn = GeminiStandIn(0, "test-key")
    private lateinit var host: KeyboardHost

    @After fun stop() = standIn.stop()

    /** A keyboard on its command layer, its Gemini client pointed at the stand-in. */
    private fun start(key: String?) {
        host = KeyboardHost().start()
        host.ime.getSharedPreferences("vcomp_prefs", Context.MODE_PRIVATE).edit()
            .putString("gemini_models_url", standIn.base() + "/v1beta/models").putString("weather_forecast_url", standIn.base() + "/v1/forecast").apply()
        key?.let { host.ime.geminiClient.saveApiKey(it) }
        host.touch("☰")
    }

    private fun text() = host.edit.text.toString()
    private fun texts(v: View): List<String> =
        if (v is TextView) listOf(v.text.toString()) else (0 until ((v as? ViewGroup)?.childCount ?: 0)).flatMap { texts((v as ViewGroup).getChildAt(it)) }
    private fun waitFor(done: () -> Boolean) = repeat(300) { if (!done()) host.idle() }
    private fun results(s: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(s)) }

    /** Says [said] after the [key] starts the recognizer; returns the voice state right after the result. */
    private fun dictate(said: String, key: String = "🎤"): VoiceState {
        val before = text()
        host.touch(key)
        val rec = Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        rec.triggerOnPartialResults(results(said.substringBefore(' ')))
        assertEquals(before + said.substringBefore(' '), text())
        rec.triggerOnResults(results(said))
        val state = host.ime.voiceState
        waitFor { host.ime.voiceState == VoiceState.IDLE }
        return state
    }

    @Test
    fun dictationBecomesASentenceWithUndoChipsAndSumsAreSolved() {
        start(null)
        dictate("xin chào các bạn chấm")
        assertEquals("Xin chào các bạn. ", text())
        assertEquals(listOf("🗑️ Xóa đoạn vừa đọc", "↩️ Bản thô: xin chào các bạn…"), host.chips().take(2))
        host.tapChip("↩️ Bản thô: xin chào các bạn…")
        assertEquals("xin chào các bạn chấm ", text())
        host.tapChip("🗑️ Xóa đoạn vừa đọc")
        assertEquals("", text())
        dictate("15 cộng 20 bằng bao nhiêu")
        assertEquals("35 ", text())
    }

    @Test
    fun withAiTheReplyIsCommittedAndAnErrorFallsBackToTheFormattedText() {
        start("test-key")
        assertEquals(VoiceState.PROCESSING, dictate("hôm nay trời đẹp chấm"))
        assertEquals("gemini-2.0-flash", host.ime.getSharedPreferences("vcomp_prefs", Context.MODE_PRIVATE).getString("gemini_last_working_model", null))
        assertEquals("Hôm nay trời đẹp. ", text())
        host.ime.geminiClient.saveApiKey("wrong-key")
        dictate("đi chơi thôi chấm than")
        assertEquals("Hôm nay trời đẹp. Đi chơi thôi! ", text())
        assertTrue(host.ime.geminiClient.getLastErrorUserMessage().contains("không hợp lệ"))
        // In word edit mode, with the cursor at the end of the word, what is said takes its place.
        host.ime.geminiClient.saveApiKey("test-key")
        host.edit.setText("trời đẹp"); host.edit.setSelection(8)
        host.touch("Soi từ")
        dictate("đẹp lắm")
        assertEquals("trời Đẹp lắm ", text())
    }

    @Test
    fun askAiPutsTheReplyInOrSaysWhyNot() {
        start(null)
        host.edit.setText("thủ đô của úc là gì")
        host.edit.setSelection(host.edit.length())
        host.touch("Hỏi AI")
        waitFor { texts(host.ime.suggestionView).any { it.contains("Chưa có API Key") } }
        assertTrue(texts(host.ime.suggestionView).any { it.contains("Chưa có API Key") })
        assertEquals("thủ đô của úc là gì", text())
        host.ime.geminiClient.saveApiKey("test-key")
        host.touch("Hỏi AI")
        waitFor { text().length > 19 }
        assertEquals("thủ đô của úc là gì Thủ đô của úc là gì", text())
        // With no text the question is asked by voice.
        host.edit.setText("")
        dictate("thời tiết huế thế nào", "Hỏi AI")
        assertTrue(text(), text().startsWith("Tại Huế: hiện tại"))
    }
}
