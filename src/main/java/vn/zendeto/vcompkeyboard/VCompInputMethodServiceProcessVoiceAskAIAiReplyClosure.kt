/*
 * Suspend callback sending the captured raw voice text to the Gemini client's ask-or-transform
 * call under an 18-second limit.
 */
package vn.zendeto.vcompkeyboard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

internal class VCompInputMethodServiceProcessVoiceAskAIAiReplyClosure(
    private val service: VCompInputMethodService,
    private val rawText: String
) : suspend (CoroutineScope) -> String? {
    /**
     * Past 18000 ms, withTimeout throws TimeoutCancellationException.
     */
    override suspend fun invoke(scope: CoroutineScope): String? =
        withTimeout(18000L) { service.geminiClient.askOrTransform(rawText) }
}
