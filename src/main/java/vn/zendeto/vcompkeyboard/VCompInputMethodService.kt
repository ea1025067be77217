package vn.zendeto.vcompkeyboard

import android.inputmethodservice.InputMethodService
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The keyboard: the suggestion bar over the keys. Keys send KeyboardActions to handleAction, which
 * carries them out on the editor through the composing buffer.
 */
class VCompInputMethodService : InputMethodService() {
    enum class VoiceState { IDLE, LISTENING, PROCESSING }

    /** A text pinned for one app (its package name). */
    data class ScopedPin(val text: String, val packageName: String)

    /** How to take back a voice commit: the chip's label, the length to delete and the text to put back. */
    data class PendingUndo(val label: String, val deleteLen: Int, val restoreText: String)

    /** The text around the cursor that a voice edit replaces. */
    data class VoiceEditTarget(val beforeLen: Int, val afterLen: Int)

    /** What was typed before a word was put in its place. */
    data class WordOrigin(val originalInputs: List<String>)

    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    lateinit var suggestionView: SuggestionBarView
    lateinit var keyboardView: VCompKeyboardView
    lateinit var geminiClient: GeminiClient

    var voiceState: VoiceState = VoiceState.IDLE
        private set
    var isHybridVoicePausedForTyping = false
    var isUserManualWordEditMode = false
    var isComposing = false
    var composingBuffer = ""
    var isInternalSelectionChange = false
    var lastCommittedWord: String? = null
    var lastAutoCommittedWord: String? = null
    var secondLastCommittedWord: String? = null
    var lastAutoCommittedCode: String? = null
    var lastVniLiteral: String? = null
    var hybridVoiceShorthandSystem: String? = null
    var hybridVoiceResumeJob: Job? = null
    var voiceAiJob: Job? = null
    var currentInspectedWord: String? = null
    var pendingVoiceEditTarget: VoiceEditTarget? = null
    var lastVoiceCommitTime = 0L
    var lastInternalActionTime = 0L
    var pendingVoiceDeleteLen = 0
    var pendingUndo: PendingUndo? = null
    var activeCalcSuggestions: List<SmartCalculator.CalcSuggestion> = emptyList()
    var hasInjectedVoicePreview = false
    var lastPartialVoiceText = ""
    var accumulatedVoiceText = ""
    val activeReplacementChips: MutableList<String> = mutableListOf()
    val wordOriginMemory: MutableMap<String, WordOrigin> = mutableMapOf()

    private lateinit var root: LinearLayout
    private var panel: View? = null
    private var isShifted = false
    private var isCapsLock = false

    override fun onCreate() {
        super.onCreate()
        DataDictionary.init(this)
        NextWordPredictor.init(this)
        SymbolBloomManager.loadPersistedData(this)
        geminiClient = GeminiClient(this)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onCreateInputView(): View {
        suggestionView = SuggestionBarView(this)
        keyboardView = VCompKeyboardView(this)
        suggestionView.setOnChipClick { handleChipClick(it) }
        keyboardView.onAction = { handleAction(it) }
        keyboardView.bilingualGlideResolver = VCompInputMethodServiceOnCreateInputViewClosure29
        keyboardView.englishGlideResolver = VCompInputMethodServiceOnCreateInputViewClosure30
        keyboardView.onSwipeAlternates = VCompInputMethodServiceOnCreateInputViewClosure19
        root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.addView(suggestionView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (48 * suggestionView.dp).toInt()))
        root.addView(keyboardView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        showDefaultOrSentenceStarters()
        return root
    }

    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        isComposing = false
        composingBuffer = ""
        if (!restarting) {
            lastCommittedWord = null
            secondLastCommittedWord = null
            lastAutoCommittedWord = null
        }
        checkAutoCapitalization()
        showDefaultOrSentenceStarters()
    }

    override fun onFinishInput() {
        finishComposing()
        super.onFinishInput()
    }

    override fun onUpdateSelection(oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int, candidatesStart: Int, candidatesEnd: Int) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        if (isInternalSelectionChange) {
            isInternalSelectionChange = false
            return
        }
        // The cursor moved away from the word being typed: keep the word as it is.
        if (isComposing && (newSelStart != newSelEnd || newSelEnd != candidatesEnd)) {
            currentInputConnection?.finishComposingText()
            isComposing = false
            composingBuffer = ""
        }
        if (!isComposing) {
            val before = currentInputConnection?.getTextBeforeCursor(80, 0)?.toString() ?: return
            val words = Regex("[\\p{L}\\p{N}]+").findAll(before).map(VCompInputMethodServiceOnUpdateSelectionWordsBeforeClosure).toList()
            lastCommittedWord = words.lastOrNull()
            secondLastCommittedWord = words.getOrNull(words.size - 2)
        }
    }

    fun handleAction(action: KeyboardAction) {
        val ic = currentInputConnection ?: return
        when (action) {
            is KeyboardAction.CommitText -> commitTyped(action.text)
            KeyboardAction.Space -> {
                val word = composingBuffer
                finishComposing()
                isInternalSelectionChange = true
                ic.commitText(" ", 1)
                if (word.isNotEmpty()) onWordCommitted(word)
                checkAutoCapitalization()
            }
            KeyboardAction.Backspace -> {
                if (isComposing && composingBuffer.isNotEmpty()) {
                    composingBuffer = composingBuffer.dropLast(1)
                    if (composingBuffer.isEmpty()) {
                        ic.commitText("", 1)
                        isComposing = false
                        showDefaultOrSentenceStarters()
                    } else {
                        ic.setComposingText(composingBuffer, 1)
                        updateSuggestions(composingBuffer, composingBuffer, "")
                    }
                } else if (!ic.getSelectedText(0).isNullOrEmpty()) {
                    ic.commitText("", 1)
                } else {
                    val before = ic.getTextBeforeCursor(2, 0)?.toString() ?: ""
                    ic.deleteSurroundingText(if (before.length == 2 && Character.isSurrogatePair(before[0], before[1])) 2 else 1, 0)
                }
                checkAutoCapitalization()
            }
            KeyboardAction.Enter -> {
                finishComposing()
                val info = currentInputEditorInfo
                val imeAction = (info?.imeOptions ?: 0) and EditorInfo.IME_MASK_ACTION
                val multiLine = ((info?.inputType ?: 0) and android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0
                if (!multiLine && imeAction != EditorInfo.IME_ACTION_NONE && imeAction != EditorInfo.IME_ACTION_UNSPECIFIED) {
                    ic.performEditorAction(imeAction)
                } else {
                    ic.commitText("\n", 1)
                }
                checkAutoCapitalization()
            }
            KeyboardAction.LineBreak -> {
                finishComposing()
                ic.commitText("\n", 1)
                checkAutoCapitalization()
            }
            KeyboardAction.ToggleShift -> {
                // Off, then shift for one letter, then caps lock, then off again.
                if (isCapsLock) { isCapsLock = false; isShifted = false }
                else if (isShifted) isCapsLock = true
                else isShifted = true
                keyboardView.isShifted = isShifted
            }
            KeyboardAction.ToggleModeLayer -> keyboardView.setCommandLayer(!keyboardView.isCommandLayer)
            else -> {}
        }
    }

    /** A letter or digit joins the word being composed; anything else ends it and is typed as it is. */
    private fun commitTyped(text: String) {
        val ic = currentInputConnection ?: return
        if (text.length == 1 && text[0].isLetterOrDigit()) {
            val ch = if (isShifted) text.uppercase() else text
            if (isShifted && !isCapsLock) {
                isShifted = false
                keyboardView.isShifted = false
            }
            composingBuffer += ch
            isComposing = true
            isInternalSelectionChange = true
            ic.setComposingText(composingBuffer, 1)
            updateSuggestions(composingBuffer, composingBuffer, "")
        } else {
            val word = composingBuffer
            finishComposing()
            isInternalSelectionChange = true
            ic.commitText(text, 1)
            if (word.isNotEmpty()) onWordCommitted(word)
            checkAutoCapitalization()
        }
    }

    private fun onWordCommitted(word: String) {
        secondLastCommittedWord = lastCommittedWord
        lastCommittedWord = word
        lastAutoCommittedWord = null
        showRelatedSuggestionsForWord(word, "", emptyList())
    }

    fun finishComposing() {
        if (isComposing) currentInputConnection?.finishComposingText()
        isComposing = false
        composingBuffer = ""
    }

    /** Shift turns on at the start of the text and after a sentence ends. */
    fun checkAutoCapitalization() {
        if (isCapsLock) return
        val before = currentInputConnection?.getTextBeforeCursor(3, 0)?.toString() ?: return
        val trimmed = before.trimEnd(' ')
        val atStart = trimmed.isEmpty() || trimmed.last() == '\n' ||
            (trimmed.length < before.length && trimmed.last() in ".?!")
        isShifted = atStart
        try { keyboardView.isShifted = atStart } catch (e: UninitializedPropertyAccessException) { }
    }

    /** Shows [view] in place of the keys (a drawer, a board), or the keys again when null. */
    internal fun showPanel(view: View?) {
        panel?.let { root.removeView(it) }
        panel = view
        keyboardView.visibility = if (view == null) View.VISIBLE else View.GONE
        if (view != null) root.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, keyboardView.measuredHeight.takeIf { it > 0 } ?: (260 * suggestionView.dp).toInt()))
    }

    fun updateSuggestions(trigger: String, rawInput: String, alternateToneWord: String) {
        scope.launch(block = VCompInputMethodServiceUpdateSuggestionsClosure(trigger, rawInput, this, alternateToneWord))
    }

    fun showRelatedSuggestionsForWord(word: String, extraCode: String, alternateWords: List<String>) {
        scope.launch(block = VCompInputMethodServiceShowRelatedSuggestionsForWordClosure(word, extraCode, this, alternateWords))
    }

    /** Sentence starters at the start of a sentence, else the next words of the last word. */
    fun showDefaultOrSentenceStarters() {
        val view = try { suggestionView } catch (e: UninitializedPropertyAccessException) { return }
        val before = currentInputConnection?.getTextBeforeCursor(3, 0)?.toString() ?: ""
        val trimmed = before.trimEnd()
        val last = lastCommittedWord
        view.setCompactMode(false)
        view.setChips(
            if (trimmed.isEmpty() || trimmed.last() in ".?!\n" || last.isNullOrEmpty()) NextWordPredictor.getSentenceStarters()
            else NextWordPredictor.predict(last, secondLastCommittedWord ?: "")
        )
    }

    fun handleChipClick(chip: String) {
    }

    fun isEmojiSearchEnabled(): Boolean = false

    fun isStandardVietnameseWord(word: String): Boolean = DataDictionary.isVietnameseWord(word.lowercase())

    fun buildHighProbabilityLaunchpadWords(
        targetStr: String,
        lookupResults: List<String> = emptyList(),
        secondLastWord: String? = null,
        languageExtraCode: String = "",
        limit: Int = 30
    ): List<String> = lookupResults.take(limit)

    fun buildEnglishLaunchpadWords(targetStr: String, lookupResults: List<String>, limit: Int): List<String> =
        lookupResults.take(limit)

    fun openUnicodeBrowse(categoryIndex: Int) {
    }

    fun loadAndRenderClipboard() {
    }

    fun startVoiceInput(shorthandSystem: String?) {
    }

    fun cancelHybridVoiceResume() {
        hybridVoiceResumeJob?.cancel()
        hybridVoiceResumeJob = null
    }

    fun setVoiceState(state: VoiceState) {
        voiceState = state
    }
}
