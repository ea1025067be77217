/*
 * Waits the given delay, then restarts voice input only if typing paused hybrid voice, the voice
 * state is IDLE and no manual word edit is active. When an input connection exists, it first
 * commits any pending composing word plus a space, or adds one space when the text before the
 * cursor doesn't end in whitespace. It then clears the pause flag, the shorthand system and the
 * resume job reference.
 */
package vn.zendeto.vcompkeyboard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class VCompInputMethodServiceScheduleHybridVoiceResumeClosure(
    private val delayMs: Long,
    private val service: VCompInputMethodService
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        delay(delayMs)
      with(service) {
        if (isHybridVoicePausedForTyping && voiceState == VCompInputMethodService.VoiceState.IDLE && !isUserManualWordEditMode) {
            val ic = currentInputConnection
            if (ic != null) {
                // Commit any leftover composing word (or add a separating space)
                // before the mic resumes.
                if (isComposing && composingBuffer.isNotEmpty()) {
                    val kw = composingBuffer
                    finishComposing()
                    isInternalSelectionChange = true
                    ic.commitText(" ", 1)
                    lastCommittedWord = kw
                    lastAutoCommittedWord = kw
                } else {
                    val before = ic.getTextBeforeCursor(2, 0)?.toString() ?: ""
                    if (before.isNotEmpty() && !before.last().isWhitespace()) {
                        isInternalSelectionChange = true
                        ic.commitText(" ", 1)
                    }
                }
            }
            // The shorthand system is read before it is cleared so it can still be passed to
            // startVoiceInput.
            val resumeSys = hybridVoiceShorthandSystem
            isHybridVoicePausedForTyping = false
            hybridVoiceShorthandSystem = null
            hybridVoiceResumeJob = null
            startVoiceInput(resumeSys)
        }
      }
    }
}
