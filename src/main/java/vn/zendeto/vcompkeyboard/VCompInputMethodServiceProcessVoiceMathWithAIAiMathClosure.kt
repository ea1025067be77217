/*
 * Suspend callback that asks the Gemini client to solve math from the captured voice text, bounded
 * to ten seconds.
 */
package vn.zendeto.vcompkeyboard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

internal class VCompInputMethodServiceProcessVoiceMathWithAIAiMathClosure(
    private val service: VCompInputMethodService,
    private val rawText: String
) : suspend (CoroutineScope) -> GeminiClient.MathAiResult? {
    /**
     * withTimeout throws TimeoutCancellationException once 10000 ms pass.
     */
    override suspend fun invoke(scope: CoroutineScope): GeminiClient.MathAiResult? =
        withTimeout(10000L) { service.geminiClient.solveMathByVoice(rawText) }
}
