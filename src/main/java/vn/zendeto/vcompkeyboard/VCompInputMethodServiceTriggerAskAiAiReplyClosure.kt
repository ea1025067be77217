/*
 * Passes targetText to the service's geminiClient.askOrTransform inside withTimeout. If it runs
 * past 18 seconds, it is cancelled with TimeoutCancellationException, which reaches the caller.
 */
package vn.zendeto.vcompkeyboard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

/** Gọi Gemini với thời hạn 18 giây. */
internal class VCompInputMethodServiceTriggerAskAiAiReplyClosure(
    private val service: VCompInputMethodService,
    private val targetText: String
) : suspend (CoroutineScope) -> String? {

    override suspend fun invoke(scope: CoroutineScope): String? =
        withTimeout(18_000L) {
            service.geminiClient.askOrTransform(targetText)
        }
}
