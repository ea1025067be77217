/*
 * Suspend callback that sends already formatted text to the Gemini client for Vietnamese
 * correction, giving up after fifteen seconds.
 */
package vn.zendeto.vcompkeyboard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

internal class VCompInputMethodServiceProcessVoiceWithAICorrectedClosure(
    private val service: VCompInputMethodService,
    private val preFormatted: String
) : suspend (CoroutineScope) -> String? {
    /**
     * Exceeding 15000 ms throws TimeoutCancellationException.
     */
    override suspend fun invoke(scope: CoroutineScope): String? = withTimeout(15000L) {
        service.geminiClient.correctVietnamese(preFormatted)
    }
}
