/*
 * Tests GeminiClient against the server at standIn.base(). The model URL and forecast URL for that
 * server are written into the vcomp_prefs preferences when the client is built. A missing or
 * rejected key makes a call return null and leaves a message that getLastErrorUserMessage returns.
 * The file also tests VietnamesePunctuationFormatter, which turns spoken Vietnamese punctuation
 * words into marks.
 */
package vn.zendeto.vcompkeyboard

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.GeminiStandIn

@RunWith(RobolectricTestRunner::class)
class GeminiClientTest {
    /**
     * Started with "test-key"; the second test expects "wrong-key" to be rejected with a "không
     * hợp lệ" message.
     */
    private val standIn = GeminiStandIn(0, "test-key")
    private val app = RuntimeEnvironment.getApplication()
    private val client = GeminiClient(app).also {
        // The URLs are stored after the client is constructed, so these tests rely on the client
        // reading these preference keys when it sends a request.
        app.getSharedPreferences("vcomp_prefs", Context.MODE_PRIVATE).edit()
            .putString("gemini_models_url", standIn.base() + "/v1beta/models")
            .putString("weather_forecast_url", standIn.base() + "/v1/forecast").apply()
    }

    @After fun stop() = standIn.stop()

    @Test fun askOrTransformAnswersThroughTheConfiguredServer() = runBlocking {
        client.saveApiKey("test-key")
        assertEquals("Thủ đô của úc là gì", client.askOrTransform("thủ đô của úc là gì"))
        // a weather question puts the forecast of the named city into the prompt
        assertTrue(client.askOrTransform("thời tiết đà nẵng thế nào")!!.startsWith("Tại Đà Nẵng: hiện tại"))
        // correctVietnamese is expected to capitalise the sentence and keep its final period.
        assertEquals("Xin chào.", client.correctVietnamese("xin chào."))
    }

    @Test fun missingOrRejectedKeyGivesTheUserMessage() = runBlocking {
        assertNull(client.askOrTransform("xin chào"))
        assertTrue(client.getLastErrorUserMessage().contains("Chưa có API Key"))
        client.saveApiKey("wrong-key")
        assertNull(client.askOrTransform("xin chào"))
        assertTrue(client.getLastErrorUserMessage().contains("không hợp lệ"))
    }

    @Test fun formatterTurnsSpokenPunctuationIntoSentences() {
        val f = VietnamesePunctuationFormatter
        assertEquals("Xin chào các bạn.", f.format("xin chào các bạn chấm"))
        // A number keeps its dot: "8 chấm 5" becomes 8.5 rather than ending a sentence after the
        // 8.
        assertEquals("Trời đẹp, đi chơi nhé? Giá 8.5 triệu!", f.format("trời đẹp phẩy đi chơi nhé chấm hỏi giá 8 chấm 5 triệu chấm than"))
        assertEquals("Anh nói \"chào\" (nhỏ): ừ\nDòng hai…", f.format("anh nói mở nháy chào đóng nháy mở ngoặc nhỏ đóng ngoặc hai chấm ừ xuống dòng dòng hai ba chấm"))
        // fixCommonSttErrors works on text that already has marks. Doubled marks collapse and
        // extra spaces go. The space before a mark is removed, and "..." becomes the single
        // ellipsis character.
        assertEquals("Xin chào, bạn nhé. Hết…", f.fixCommonSttErrors("xin chào ,, bạn  nhé .. Hết..."))
    }
}
