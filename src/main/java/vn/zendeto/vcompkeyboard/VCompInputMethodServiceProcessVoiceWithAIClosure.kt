package vn.zendeto.vcompkeyboard

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

// lateinit views cannot be checked with isInitialized from outside the service
private fun VCompInputMethodService.suggestionViewOrNull(): SuggestionBarView? =
    try { suggestionView } catch (e: UninitializedPropertyAccessException) { null }

/**
 * Same fallback as suggestionViewOrNull, so teardown and cleanup never throw when the keyboard
 * view was not created yet.
 */
private fun VCompInputMethodService.keyboardViewOrNull(): VCompKeyboardView? =
    try { keyboardView } catch (e: UninitializedPropertyAccessException) { null }

/**
 * Runs the AI correction of a finished dictation, commits the chosen text exactly once and always
 * resets voice state to IDLE in finally, whatever the exit path.
 */
internal class VCompInputMethodServiceProcessVoiceWithAIClosure(
    private val rawText: String,
    private val preFormatted: String,
    private val service: VCompInputMethodService
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
      with(service) {
        try {
            val correctedText = withContext(
                Dispatchers.IO,
                VCompInputMethodServiceProcessVoiceWithAICorrectedClosure(service, preFormatted)
            )
            // Kiểm tra TRƯỚC khi commit để tránh ghi đè text mới mà người dùng
            // đã gõ/đọc trong thời gian chờ AI.
            if (!scope.isActive) {
                return // finally sẽ dọn dẹp state
            }
            
            // Cut-off check: if the raw STT text has at least 20 characters and the AI result
            // is shorter than 55% of it, the AI probably dropped words — fall back to preFormatted.
            val textToCommit = if (correctedText != null && correctedText.isNotBlank()) {
                // Integer math: a 40-char rawText gives a threshold of 22, so a 21-char AI result
                // is rejected and preFormatted is committed instead.
                if (rawText.length >= 20 && correctedText.length < rawText.length * 55 / 100) {
                    // AI trả về ít hơn 55% ký tự của rawText — rõ ràng là cắt xén bừa
                    preFormatted
                } else {
                    // AI pass: dọn dẹp các lỗi STT thường gặp
                    VietnamesePunctuationFormatter.fixCommonSttErrors(correctedText)
                }
            } else {
                // A null or blank AI result also falls back to preFormatted, never to an empty
                // commit.
                preFormatted
            }

            // === AI-Then-Edit: xóa từ cũ đang được sửa trước khi commit kết quả đã sửa ===
            val currentIc = currentInputConnection
            if (currentIc != null) {
                // The edit target is consumed even when both lengths are zero, so a stale target
                // cannot delete text on a later commit.
                pendingVoiceEditTarget?.let { t ->
                    if (t.beforeLen > 0 || t.afterLen > 0) {
                        // Set before the delete so the resulting selection change is treated as
                        // internal rather than as user movement.
                        isInternalSelectionChange = true
                        currentIc.deleteSurroundingText(t.beforeLen, t.afterLen)
                    }
                    pendingVoiceEditTarget = null

                    // Clear word-edit mode that may have been entered while the AI
                    // request was in-flight.
                    isUserManualWordEditMode = false
                    currentInspectedWord = null
                    suggestionViewOrNull()?.setWordInspectionMode(false)
                    keyboardViewOrNull()?.exitWordInspectionMode()
                }
            }
            
            val commitText = "$textToCommit "
                lastVoiceCommitTime = SystemClock.uptimeMillis()
                lastInternalActionTime = SystemClock.uptimeMillis()
                isInternalSelectionChange = true
                // Reads 10 extra chars so the duplicate check can still match when the committed
                // text sits just behind the cursor after a repeated run.
                val currentBefore = currentInputConnection?.getTextBeforeCursor(commitText.length + 10, 0)?.toString() ?: ""
                // Skips the commit when the same text already ends the field, in either exact or
                // whitespace-trimmed form, to avoid doubling it.
                if (!currentBefore.endsWith(commitText) && !currentBefore.trim().endsWith(textToCommit.trim())) {
                    currentInputConnection?.commitText(commitText, 1)
                }
                currentInputConnection?.finishComposingText()
                // Chỉ đăng ký undo/xóa, không tự đọc lại
                pendingVoiceDeleteLen = commitText.length

                // UNDO CHIP: only offered when AI actually rewrote the text — otherwise
                // there's nothing to revert to over the raw dictation.
                val aiChips = mutableListOf("🗑️ Xóa đoạn vừa đọc")
                // The raw-undo chip is only offered when the committed text differs from rawText
                // after trimming.
                if (textToCommit.trim() != rawText.trim()) {
                    val rawPreview = "↩️ Bản thô: ${rawText.take(16)}…"
                    // The undo length covers the trailing space, so reverting removes the whole
                    // commit.
                    pendingUndo = VCompInputMethodService.PendingUndo(rawPreview, commitText.length, rawText + " ")
                    aiChips += rawPreview
                } else {
                    pendingUndo = null
                }

                // Clear stale calc pills before setting sentence starters.
                activeCalcSuggestions = emptyList()
                // Unlike the error path, this assumes suggestionView is initialized and throws if
                // it is not.
                suggestionView.setChips(aiChips + NextWordPredictor.getSentenceStarters(5))
                checkAutoCapitalization()
                
        } catch (e: CancellationException) {
            // Bị hủy: bỏ qua, finally sẽ dọn dẹp state
        } catch (e: Exception) {
            // Any non-cancellation failure commits the locally formatted rawText, so the dictation
            // is never lost.
            val formatted = VietnamesePunctuationFormatter.format(rawText)
            val commitText = "$formatted "
            isInternalSelectionChange = true
            val currentBefore = currentInputConnection?.getTextBeforeCursor(commitText.length + 10, 0)?.toString() ?: ""
            if (!currentBefore.endsWith(commitText) && !currentBefore.trim().endsWith(formatted.trim())) {
                currentInputConnection?.commitText(commitText, 1)
            }
            currentInputConnection?.finishComposingText()
            pendingVoiceDeleteLen = commitText.length
            // Chips and pendingUndo are only set when the suggestion bar exists;
            // pendingVoiceDeleteLen is set either way.
            if (suggestionViewOrNull() != null) {
                suggestionView.showTemporaryNotice("⚠️ Quá thời gian AI -> Đã giữ nguyên lời nói thô", false)
                val undoLabel = "↩️ Bản thô: ${rawText.take(16)}…"
                pendingUndo = VCompInputMethodService.PendingUndo(undoLabel, commitText.length, rawText + " ")

                suggestionView.setChips(listOf("🗑️ Xóa đoạn vừa đọc", undoLabel) + NextWordPredictor.getSentenceStarters(5))
            }
            checkAutoCapitalization()
        } finally {
            // Dọn trạng thái voice cho mọi đường thoát; hủy hẹn resume trước khi về IDLE.
            cancelHybridVoiceResume()
            hasInjectedVoicePreview = false
            lastPartialVoiceText = ""
            accumulatedVoiceText = ""
            voiceAiJob = null
            setVoiceState(VCompInputMethodService.VoiceState.IDLE)
        }
      }
    }
}
