/*
 * Runs the keyboard. onCreateInputView stacks SuggestionBarView over VCompKeyboardView in root and
 * wires the view's callbacks. Every key press reaches handleAction, which routes each
 * KeyboardAction to the typing, word-editing, voice, board, clipboard and editing-command helpers.
 * Letters and digits collect in composingBuffer, shown as the editor's composing text, until a
 * separator, a chip, a command or a cursor move ends the word. Most editor changes the service
 * makes set isInternalSelectionChange first, so onUpdateSelection skips the callback they cause.
 * All chips share one bar: handleChipClick tries voice undo, calculator and expense, pin and
 * inspector chips before treating a chip as a word.
 */
package vn.zendeto.vcompkeyboard

import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.os.Bundle
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.graphics.Color
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The keyboard: the suggestion bar over the keys. Keys send KeyboardActions to handleAction, which
 * carries them out on the editor through the composing buffer.
 */
class VCompInputMethodService : InputMethodService() {
    /**
     * IDLE; LISTENING while the recognizer runs; PROCESSING while an AI reply is awaited.
     * startVoiceInput, the listener and the AI paths move between them through setVoiceState.
     */
    enum class VoiceState { IDLE, LISTENING, PROCESSING }

    /** A text pinned for one app (its package name). */
    data class ScopedPin(val text: String, val packageName: String)

    /** How to take back a voice commit: the chip's label, the length to delete and the text to put back. */
    data class PendingUndo(val label: String, val deleteLen: Int, val restoreText: String)

    /** The text around the cursor that a voice edit replaces. */
    data class VoiceEditTarget(val beforeLen: Int, val afterLen: Int)

    /** What was typed before a word was put in its place. */
    data class WordOrigin(val originalInputs: List<String>)

    /**
     * Jobs run on the main thread. SupervisorJob keeps one failed job from cancelling the rest,
     * and onDestroy cancels them all.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    lateinit var suggestionView: SuggestionBarView
    lateinit var keyboardView: VCompKeyboardView
    lateinit var geminiClient: GeminiClient

    var voiceState: VoiceState = VoiceState.IDLE
        private set
    /**
     * True after typing interrupted dictation. While it stays true, each typing key pushes the
     * resume back.
     */
    var isHybridVoicePausedForTyping = false
    var isUserManualWordEditMode = false
    /**
     * Always reset together with composingBuffer. isComposing means the buffer is in the editor as
     * composing text.
     */
    var isComposing = false
    var composingBuffer = ""
    /**
     * A one-shot flag: the next onUpdateSelection clears it and returns, so the service's own
     * edits neither end the composing word nor rebuild the word history.
     */
    var isInternalSelectionChange = false
    /**
     * The word history behind the next-word chips; chips, commits, edits and cursor moves keep it
     * current.
     */
    var lastCommittedWord: String? = null
    var lastAutoCommittedWord: String? = null
    var secondLastCommittedWord: String? = null
    var lastAutoCommittedCode: String? = null
    /**
     * The letters as typed plus the digit of a VNI swipe; starting a new word clears it.
     */
    var lastVniLiteral: String? = null
    var hybridVoiceShorthandSystem: String? = null
    var hybridVoiceResumeJob: Job? = null
    var voiceAiJob: Job? = null
    var currentInspectedWord: String? = null
    var pendingVoiceEditTarget: VoiceEditTarget? = null
    var lastVoiceCommitTime = 0L
    var lastInternalActionTime = 0L
    /**
     * Length of the last voice commit, trailing space included, for the Xóa chip.
     */
    var pendingVoiceDeleteLen = 0
    var pendingUndo: PendingUndo? = null
    /**
     * Set by showCalcChips; handleCalcChip matches tapped chips against their displayChip.
     */
    var activeCalcSuggestions: List<SmartCalculator.CalcSuggestion> = emptyList()
    var hasInjectedVoicePreview = false
    var lastPartialVoiceText = ""
    var accumulatedVoiceText = ""
    /**
     * A chip in this list replaces the last word when tapped, through handleChipClick's default
     * for offeredForLastWord.
     */
    val activeReplacementChips: MutableList<String> = mutableListOf()
    /**
     * Keyed by the chosen word in lowercase. The list holds distinct typed forms, newest last, and
     * restoreWordOrigin takes the last.
     */
    val wordOriginMemory: MutableMap<String, WordOrigin> = mutableMapOf()

    private lateinit var root: LinearLayout
    /**
     * Non-null while a board or drawer stands in for the keys; the Back key closes it.
     */
    private var panel: View? = null
    /**
     * isShifted alone lasts one letter. With isCapsLock it stays on until ToggleShift turns both
     * off.
     */
    private var isShifted = false
    private var isCapsLock = false

    override fun onCreate() {
        super.onCreate()
        // DataDictionary.init returns at once and loads its lists in the background, so word
        // lookups can come back empty right after start.
        DataDictionary.init(this)
        NextWordPredictor.init(this)
        SymbolBloomManager.loadPersistedData(this)
        geminiClient = GeminiClient(this)
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).addPrimaryClipChangedListener(clipListener)
    }

    override fun onDestroy() {
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).removePrimaryClipChangedListener(clipListener)
        // The recognizer and the pending jobs go before the service does; the clipboard listener
        // added in onCreate is removed just above.
        recognizer?.destroy()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * suggestionView and keyboardView are first set here. Methods that may run earlier catch
     * UninitializedPropertyAccessException instead of using them.
     */
    override fun onCreateInputView(): View {
        suggestionView = SuggestionBarView(this)
        keyboardView = VCompKeyboardView(this)
        suggestionView.setOnChipClick { handleChipClick(it) }
        suggestionView.setOnChipLongClick { handleChipLongPress(it) }
        keyboardView.onAction = { handleAction(it) }
        keyboardView.bilingualGlideResolver = VCompInputMethodServiceOnCreateInputViewBilingualGlideClosure
        keyboardView.englishGlideResolver = VCompInputMethodServiceOnCreateInputViewEnglishGlideClosure
        keyboardView.onSwipeAlternates = VCompInputMethodServiceOnCreateInputViewSwipeAlternatesClosure
        // A long press on a petal turns the chip row into the petal deck for that petal.
        keyboardView.onPetalLongPress = { rootId, dir, petalText -> suggestionView.showPetalManagementDeck(petalText, VCompInputMethodServiceOnCreateInputViewPetalDeckClosure(this, rootId, dir, petalText)) }
        // An empty petal opens the symbol browser with onSymbolPicked set, so the next pick goes
        // to that petal instead of the editor.
        keyboardView.onEmptyPetal = { rootId, dir -> keyboardView.onSymbolPicked = VCompInputMethodServiceOnCreateInputViewEmptyPetalClosure(this, rootId, dir); openUnicodeBrowse(0) }
        // The word being typed, and the last and second-last committed words, read each time a
        // swipe asks.
        keyboardView.swipeContext = { Triple(if (isComposing) composingBuffer else "", lastCommittedWord ?: "", secondLastCommittedWord ?: "") }
        keyboardView.rulePreview = { rulePreview() }
        // The launchpad offers the forms of the word being typed, else of the last word: it takes that word's place.
        keyboardView.onLaunchpadWord = { if (isComposing) commitWord(it) else handleChipClick(it, true) }
        root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        // The bar is 48 dp tall; the keyboard takes the height it measures.
        root.addView(suggestionView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (48 * suggestionView.dp).toInt()))
        root.addView(keyboardView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        showDefaultOrSentenceStarters()
        return root
    }

    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        isComposing = false
        composingBuffer = ""
        // A restart in the same field keeps the word history and the undo stacks; a new field
        // drops them.
        if (!restarting) {
            lastCommittedWord = null
            secondLastCommittedWord = null
            lastAutoCommittedWord = null
            undoBase = null; undoStack.clear(); redoStack.clear()
        }
        checkAutoCapitalization()
        showDefaultOrSentenceStarters()
        // Pins go after the starters, so setChips in showPinnedReminders puts them in front.
        showPinnedReminders(attribute?.packageName)
    }

    override fun onFinishInput() {
        // The composing word stays in the editor as typed.
        finishComposing()
        super.onFinishInput()
    }

    override fun onUpdateSelection(oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int, candidatesStart: Int, candidatesEnd: Int) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        // The callback caused by the service's own edit is skipped once.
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
            // With no word being typed, the history is rebuilt from the words in the last 80
            // characters, so it follows the cursor wherever the user moves it.
            val before = currentInputConnection?.getTextBeforeCursor(80, 0)?.toString() ?: return
            val words = Regex("[\\p{L}\\p{N}]+").findAll(before).map(VCompInputMethodServiceOnUpdateSelectionWordsBeforeClosure).toList()
            lastCommittedWord = words.lastOrNull()
            secondLastCommittedWord = words.getOrNull(words.size - 2)
        }
    }

    fun handleAction(action: KeyboardAction) {
        val ic = currentInputConnection ?: return
        // Taken first, so the undo point holds the text before this action changes it.
        noteUndoPoint(action)
        // Typing while dictating keeps what was said and pauses the microphone.
        if (action is KeyboardAction.CommitText || action == KeyboardAction.Space || action == KeyboardAction.Backspace) pauseVoiceForManualKeyword()
        when (action) {
            is KeyboardAction.CommitText -> commitTyped(action.text)
            KeyboardAction.Space -> commitTyped(" ")
            KeyboardAction.Backspace -> {
                if (isComposing && composingBuffer.isNotEmpty()) {
                    composingBuffer = composingBuffer.dropLast(1)
                    // Removing the last letter clears the composing region with an empty commit
                    // and brings back the default chips.
                    if (composingBuffer.isEmpty()) {
                        ic.commitText("", 1)
                        isComposing = false
                        showDefaultOrSentenceStarters()
                    } else {
                        ic.setComposingText(composingBuffer, 1)
                        updateSuggestions(composingBuffer, composingBuffer, "")
                    }
                } else if (!ic.getSelectedText(0).isNullOrEmpty()) {
                    // A selection is deleted whole by committing nothing over it.
                    ic.commitText("", 1)
                } else {
                    val before = ic.getTextBeforeCursor(2, 0)?.toString() ?: ""
                    // Two chars forming a surrogate pair, such as most emoji, are deleted together
                    // so no half character is left.
                    ic.deleteSurroundingText(if (before.length == 2 && Character.isSurrogatePair(before[0], before[1])) 2 else 1, 0)
                }
                checkAutoCapitalization()
                showCalcChips()
            }
            KeyboardAction.Enter -> {
                finishComposing()
                val info = currentInputEditorInfo
                val imeAction = (info?.imeOptions ?: 0) and EditorInfo.IME_MASK_ACTION
                val multiLine = ((info?.inputType ?: 0) and android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0
                // A single-line field with a real action, such as search or send, performs it. A
                // multi-line field, or one without an action, gets a newline.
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
            KeyboardAction.CalculateNow -> calculateNow()
            is KeyboardAction.CommitWord -> commitWord(action.word)
            is KeyboardAction.CommitVniSwipe -> {
                // The letters as typed with the digit after them stay on offer as a chip.
                if (isComposing) lastVniLiteral = composingBuffer + action.digit
                editWord { VCompEngine.toggleVniMorph(it, action.digit) }
            }
            is KeyboardAction.ApplyToneSwipe -> "=/\\?~.".indexOf(action.toneSymbol).takeIf { it >= 0 }?.let { t -> editWord { VCompEngine.applyToneToWord(it, t) } }
            is KeyboardAction.CommitDualNumberSwipe -> modifierEdit(listOf(action.digit1, action.digit2).joinToString(" + ", transform = VCompInputMethodServiceHandleActionDualNumberDescClosure)) { VCompEngine.applyDualNumberModifier(it, action.digit1, action.digit2) }
            is KeyboardAction.CommitModifierChain -> modifierEdit(action.keys.joinToString(" → ", transform = VCompInputMethodServiceHandleActionDescClosure)) { VCompEngine.applyModifierChain(it, action.keys) }
            is KeyboardAction.ReplaceRhymeVowel -> editWord { VCompEngine.replaceRhymeVowel(it, action.newVowel) }
            is KeyboardAction.ReplaceInitialConsonant -> editWord { VCompEngine.replaceInitialConsonant(it, action.newCons) }
            is KeyboardAction.CommitConsonantCluster -> if (isComposing) editWord { VCompEngine.replaceInitialConsonant(it, action.cluster) } else compose(action.cluster.lowercase())
            is KeyboardAction.CommitRhyme -> compose(composingBuffer.take(VCompEngine.extractPhonetics(composingBuffer).consonant.length) + action.rhyme)
            // Cycles lowercase, first-letter capital and all capitals: "hoa" gives "Hoa", "Hoa"
            // gives "HOA" and "HOA" gives "hoa". A single letter switches between "a" and "A".
            KeyboardAction.CycleWordCase -> editWord { w -> if (w == w.lowercase()) w.replaceFirstChar { it.uppercase() } else if (w == w.uppercase()) w.lowercase() else w.uppercase() }
            is KeyboardAction.CommitLiteralDigit -> commitTyped(action.digit)
            is KeyboardAction.ReplaceWord -> editWord { action.word }
            is KeyboardAction.CommitEnglishWord -> { commitWord(action.word); showRelatedSuggestionsForWord(action.word, "en", action.alternates) }
            is KeyboardAction.CommitFourStageWord -> if (action.isMorph) editWord { action.word } else { if (isComposing) handleAction(KeyboardAction.Space); commitWord(action.word) }
            KeyboardAction.ToggleVoiceInput -> toggleVoiceInput()
            KeyboardAction.AskAi -> triggerAskAi()
            is KeyboardAction.StartShorthandVoice -> startVoiceInput(action.targetSystem)
            KeyboardAction.ToggleAllBloom -> keyboardView.toggleAllBloom()
            is KeyboardAction.OpenEmojiKeyboard -> openEmojiBoard()
            KeyboardAction.ToggleEmojiSearch -> toggleEmojiSearch()
            is KeyboardAction.OpenUnicodeBrowse -> openUnicodeBrowse(action.categoryIndex)
            KeyboardAction.TriggerUnicodeSearch -> triggerUnicodeSearch()
            // Undo and Redo share undoRedo, with the two stacks swapped.
            KeyboardAction.Undo -> undoRedo(undoStack, redoStack)
            KeyboardAction.Redo -> undoRedo(redoStack, undoStack)
            KeyboardAction.MoveLeft, KeyboardAction.MoveRight, KeyboardAction.MoveToLineStart, KeyboardAction.MoveToLineEnd,
            KeyboardAction.SelectToLineStart, KeyboardAction.SelectToLineEnd -> moveCursor(action)
            KeyboardAction.SelectAllAndCopy -> copyAll(false)
            KeyboardAction.SelectAllAndCut -> copyAll(true)
            KeyboardAction.Paste -> pasteClipboard()
            KeyboardAction.DeleteWord -> deleteWordsBefore(1)
            is KeyboardAction.DeleteWords -> deleteWordsBefore(action.count)
            KeyboardAction.DeleteParagraph -> deleteParagraph()
            KeyboardAction.Search -> search()
            KeyboardAction.ShowUrlDomainChips -> showUrlDomainChips()
            is KeyboardAction.ConvertEditorShorthand -> convertEditorShorthand(action.targetSystem)
            // NEW_TASK is needed to start an activity from the service's context.
            KeyboardAction.OpenSettings -> startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            // The drawer is built first because building it sets clipboardList, which
            // loadAndRenderClipboard fills.
            KeyboardAction.OpenClipboardManager -> { showPanel(buildClipboardDrawer()); loadAndRenderClipboard() }
            KeyboardAction.InspectWordAnatomy -> wordAtCursor()?.let { inspectWord(it) } ?: suggestionView.showTemporaryNotice("⚠️ Không có từ để soi", false)
            KeyboardAction.CommitWordInspectionDone -> exitWordInspection()
            KeyboardAction.RestoreWordOrigin -> restoreWordOrigin()
            is KeyboardAction.StudyModeChanged -> setStudyMode(action.mode)
            // The same key opens the A1 family chips and closes them while they show.
            KeyboardAction.ToggleA1RhymeInspector -> if (a1InspectorOpen()) closeA1RhymeInspector() else handleLearnA1Rhymes(false)
            KeyboardAction.CloseA1RhymeInspector -> closeA1RhymeInspector()
            KeyboardAction.LearnA1Rhymes -> handleLearnA1Rhymes(true)
            else -> {}
        }
    }

    /** A letter or digit joins the word being composed; anything else ends it and is typed as it is. */
    private fun commitTyped(text: String) {
        val ic = currentInputConnection ?: return
        // Only one letter or digit at a time joins the buffer; longer text and symbols end the
        // word.
        if (text.length == 1 && text[0].isLetterOrDigit()) {
            val ch = if (isShifted) text.uppercase() else text
            // Shift without caps lock lasts for this one character.
            if (isShifted && !isCapsLock) {
                isShifted = false
                keyboardView.isShifted = false
            }
            // A new word starts, so the VNI literal kept for the previous word goes.
            if (composingBuffer.isEmpty()) lastVniLiteral = null
            composingBuffer += ch
            isComposing = true
            // Set before setComposingText so the selection callback it causes is skipped.
            isInternalSelectionChange = true
            ic.setComposingText(composingBuffer, 1)
            updateSuggestions(composingBuffer, composingBuffer, "")
        } else {
            // The buffer is read before finishComposing clears it. Typing "an" then a space
            // commits "an", then " ", then calls onWordCommitted("an").
            val word = composingBuffer
            finishComposing()
            isInternalSelectionChange = true
            ic.commitText(text, 1)
            if (word.isNotEmpty()) onWordCommitted(word)
            checkAutoCapitalization()
        }
    }

    private fun onWordCommitted(word: String) {
        // Shifts the history one place and clears lastAutoCommittedWord, which handleChipClick
        // sets.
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
        // Only three characters are read. "Hi. " trims to "Hi." and turns shift on; "Hi." with no
        // space does not; three spaces trim to nothing and count as a start.
        val before = currentInputConnection?.getTextBeforeCursor(3, 0)?.toString() ?: return
        val trimmed = before.trimEnd(' ')
        val atStart = trimmed.isEmpty() || trimmed.last() == '\n' ||
            (trimmed.length < before.length && trimmed.last() in ".?!")
        isShifted = atStart
        // The keyboard view may not exist yet.
        try { keyboardView.isShifted = atStart } catch (e: UninitializedPropertyAccessException) { }
    }

    /** Shows [view] in place of the keys (a drawer, a board), or the keys again when null. */
    internal fun showPanel(view: View?) {
        // The old panel goes first, so at most one board or drawer is shown.
        panel?.let { root.removeView(it) }
        panel = view
        keyboardView.visibility = if (view == null) View.VISIBLE else View.GONE
        // The panel takes the keyboard's measured height, or 260 dp if the keyboard has not been
        // measured yet.
        if (view != null) root.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, keyboardView.measuredHeight.takeIf { it > 0 } ?: (260 * suggestionView.dp).toInt()))
    }

    fun updateSuggestions(trigger: String, rawInput: String, alternateToneWord: String) {
        // In study mode, the keys of the raw input light up as it is typed.
        if (studyMode > 0) keyboardView.showTeachingHighlightForWord(rawInput)
        // The lookup runs in a coroutine. When it completes, normally or not, the calculator chips
        // are put back in front.
        scope.launch(block = VCompInputMethodServiceUpdateSuggestionsClosure(trigger, rawInput, this, alternateToneWord)).invokeOnCompletion { showCalcChips() }
    }

    fun showRelatedSuggestionsForWord(word: String, extraCode: String, alternateWords: List<String>) {
        scope.launch(block = VCompInputMethodServiceShowRelatedSuggestionsForWordClosure(word, extraCode, this, alternateWords)).invokeOnCompletion { showCalcChips() }
    }

    /** Sentence starters at the start of a sentence, else the next words of the last word. */
    fun showDefaultOrSentenceStarters() {
        // Nothing to show before the bar exists.
        val view = try { suggestionView } catch (e: UninitializedPropertyAccessException) { return }
        val before = currentInputConnection?.getTextBeforeCursor(3, 0)?.toString() ?: ""
        val trimmed = before.trimEnd()
        val last = lastCommittedWord
        view.setCompactMode(false)
        view.setChips(
            if (trimmed.isEmpty() || trimmed.last() in ".?!\n" || last.isNullOrEmpty()) NextWordPredictor.getSentenceStarters()
            else NextWordPredictor.predict(last, secondLastCommittedWord ?: "")
        )
        showCalcChips()
    }

    fun handleChipClick(chip: String, offeredForLastWord: Boolean = chip in activeReplacementChips) {
        // Voice undo chips, then calculator and expense chips, then pin and inspector chips each
        // take the tap before the chip is treated as a word.
        if (handleVoiceChip(chip)) return
        if (handleCalcChip(chip)) return
        if (handlePinOrInspectorChip(chip)) return
        val ic = currentInputConnection ?: return
        val before = ic.getTextBeforeCursor(80, 0)?.toString() ?: ""
        val words = Regex("[\\p{L}\\p{N}]+").findAll(before).map(VCompInputMethodServiceHandleChipClickWordsClosure).toList()
        // A chip replaces the word being typed, or the last word when it offers a replacement for it;
        // else it is the next word.
        val replace = isComposing || (offeredForLastWord && words.isNotEmpty())
        // typed is the text the chip replaces: the composing buffer, or the last word before the
        // cursor.
        val typed = if (isComposing) composingBuffer else if (replace) words.last() else ""
        val prev = if (replace) words.getOrNull(words.size - 2) else words.lastOrNull()
        isInternalSelectionChange = true
        if (replace && !isComposing) {
            // With "xin chao" before the cursor and the chip "chào", at is 4, so four chars are
            // deleted and "chào " goes in. With "xin chao ", five are deleted and the trailing
            // space comes back from before.
            val at = before.lastIndexOf(typed)
            ic.deleteSurroundingText(before.length - at, 0)
            ic.commitText(chip + before.substring(at + typed.length).ifEmpty { " " }, 1)
        } else {
            // As a next word, the chip gets a space before it after a letter or digit, and always
            // one after it.
            ic.commitText((if (!replace && before.lastOrNull()?.isLetterOrDigit() == true) " " else "") + "$chip ", 1)
        }
        isComposing = false
        composingBuffer = ""
        secondLastCommittedWord = prev
        lastCommittedWord = chip
        // The chip and what it replaced are kept as the last automatic commit.
        lastAutoCommittedWord = chip
        lastAutoCommittedCode = typed
        // Only a real change records the typed form as the word's origin, so restoreWordOrigin can
        // put it back.
        if (typed.isNotEmpty() && typed != chip) {
            wordOriginMemory[chip.lowercase()] = WordOrigin((wordOriginMemory[chip.lowercase()]?.originalInputs.orEmpty() + typed).distinct())
        }
        // The pair teaches the predictor which word follows which.
        if (prev != null) NextWordPredictor.learnWordPair(prev, chip)
        checkAutoCapitalization()
        showRelatedSuggestionsForWord(chip, typed, emptyList())
        // During word inspection, the inspected word follows the chip.
        if (currentInspectedWord != null) inspectWord(chip)
    }

    /**
     * Read from vboard_prefs and flipped by toggleEmojiSearch.
     */
    fun isEmojiSearchEnabled(): Boolean = vboardPrefs.getBoolean("emoji_search", false)

    fun isStandardVietnameseWord(word: String): Boolean = DataDictionary.isVietnameseWord(word.lowercase())

    fun buildHighProbabilityLaunchpadWords(
        targetStr: String,
        lookupResults: List<String> = emptyList(),
        secondLastWord: String? = null,
        languageExtraCode: String = "",
        limit: Int = 30
    ): List<String> {
        // The previous word comes from the last 80 characters, skipping the target when it is the
        // last word there. With none, secondLastWord is used.
        val before = currentInputConnection?.getTextBeforeCursor(80, 0)?.toString() ?: ""
        val prevWordsBefore = Regex("[\\p{L}\\p{N}]+").findAll(before).map(VCompInputMethodServiceBuildHighProbabilityLaunchpadWordsPrevWordsBeforeClosure).toList()
            .let { if (it.lastOrNull().equals(targetStr, ignoreCase = true)) it.dropLast(1) else it }
        val prev = prevWordsBefore.lastOrNull() ?: secondLastWord ?: ""
        // Buckets: the given candidates in their order, accented forms that follow the previous word,
        // the other accented forms, then completions; within one, by rank.
        val found = lookupResults.mapIndexed { i, w -> LaunchpadCandidate(w, 0, i) }.toMutableList()
        for (w in DataDictionary.getAccentedCandidates(DataDictionary.removeAccents(targetStr).lowercase())) {
            val score = NextWordPredictor.getBigramScore(prev, w)
            // Bigram scores are negated so a stronger pair gets a smaller value. Words with no
            // pair go to bucket 2 with their rank.
            found.add(if (score > 0) LaunchpadCandidate(w, 1, -score) else LaunchpadCandidate(w, 2, DataDictionary.getWordRank(w)))
        }
        // Completions are capped at limit before the merge.
        for (w in DataDictionary.getPrefixCandidates(targetStr, limit)) found.add(LaunchpadCandidate(w, 3, DataDictionary.getWordRank(w)))
        // A capital first letter in the target capitalizes every result.
        val upper = targetStr.firstOrNull()?.isUpperCase() == true
        // The target itself and empty words are dropped; among case-insensitive duplicates, the
        // first and best-placed form is kept.
        return found.filter { it.text.isNotEmpty() && !it.text.equals(targetStr, ignoreCase = true) }
            .sortedWith(VCompInputMethodServiceBuildHighProbabilityLaunchpadWordsInlinedThenByClosure(VCompInputMethodServiceBuildHighProbabilityLaunchpadWordsInlinedCompareByClosure()))
            .map { if (upper) it.text.replaceFirstChar { c -> c.uppercase() } else it.text }
            .distinctBy { it.lowercase() }.take(limit)
    }

    /**
     * The given results come first, then the English words among up to 200 prefix completions; the
     * target itself is left out.
     */
    fun buildEnglishLaunchpadWords(targetStr: String, lookupResults: List<String>, limit: Int): List<String> =
        (lookupResults + DataDictionary.getPrefixCandidates(targetStr, 200).filter { DataDictionary.isEnglishWord(it) })
            .filter { !it.equals(targetStr, ignoreCase = true) }.distinct().take(limit)

    fun openUnicodeBrowse(categoryIndex: Int) {
        // An index outside the list falls back to the first category.
        showSymbolBoard(UnicodeSymbolData.categories.getOrElse(categoryIndex) { UnicodeSymbolData.categories[0] }.items)
    }

    fun cancelHybridVoiceResume() {
        hybridVoiceResumeJob?.cancel()
        hybridVoiceResumeJob = null
    }

    fun setVoiceState(state: VoiceState) {
        voiceState = state
    }

    // ── calculator and expense chips ──
    private val expenseModule by lazy { SmartExpenseModule(this) }
    /**
     * The expense chip's label and amount from the last showCalcChips, which handleCalcChip
     * matches against.
     */
    private var expenseChip: String? = null
    private var expenseAmount = 0L

    /** Puts the calculator's chips for the text around the cursor, and the expense chip of its amount, first. */
    fun showCalcChips() {
        val ic = currentInputConnection ?: return
        val before = ic.getTextBeforeCursor(200, 0)?.toString() ?: ""
        // The chips this method added last time, so they can be replaced without touching the
        // others.
        val old = activeCalcSuggestions.map { it.displayChip } + listOfNotNull(expenseChip)
        activeCalcSuggestions = SmartCalculator.analyzeBeforeCursor(before, ic.getTextAfterCursor(200, 0)?.toString() ?: "")
        // The amount: the result of the calculation, else the number that ends the text.
        val amountText = activeCalcSuggestions.firstOrNull { it.displayChip.startsWith("→") }?.replacementText
            ?: Regex("""(?<![\d.,])[1-9][\d.]*$""").find(before)?.value
        // The amount is the calculated result, else the number ending the text: in "rau 25000" the
        // pattern finds "25000". The rounded amount must be at least 1000, and expense recording
        // on, for the chip to appear.
        expenseAmount = amountText?.let { SmartCalculator.evaluateExpression(it) }?.let { Math.round(it) } ?: 0L
        expenseChip = if (expenseAmount >= 1000 && expenseModule.isEnabled()) "💸 Ghi chi " + expenseModule.formatCompactChipAmount(expenseAmount) else null
        val chips = activeCalcSuggestions.map { it.displayChip } + listOfNotNull(expenseChip)
        val view = try { suggestionView } catch (e: UninitializedPropertyAccessException) { return }
        // The bar is touched only when there were or are calculator chips. The new ones go first,
        // and the other chips stay after them.
        if (old.isNotEmpty() || chips.isNotEmpty()) view.setChips(chips + view.chips.filterNot { it in old })
    }

    private fun handleCalcChip(chip: String): Boolean {
        if (chip == expenseChip) {
            val before = currentInputConnection?.getTextBeforeCursor(200, 0)?.toString() ?: ""
            // A null from addExpense is reported as a failure; otherwise the notice shows the
            // amount and the day's total.
            if (expenseModule.addExpense(expenseAmount, expenseModule.extractContextNote(before), currentInputEditorInfo?.packageName) == null)
                suggestionView.showTemporaryNotice("⚠️ Không ghi được khoản chi", false)
            else suggestionView.showTemporaryNotice("💸 Đã ghi ${SmartExpenseModule.formatFullVnd(expenseAmount)} · Hôm nay: ${SmartExpenseModule.formatFullVnd(expenseModule.getTodayTotal())}", true)
            return true
        }
        // A chip that is not a calculator chip returns false, so handleChipClick goes on.
        applyCalc(activeCalcSuggestions.firstOrNull { it.displayChip == chip } ?: return false)
        return true
    }

    /** Deletes what the suggestion replaces around the cursor and types its text. */
    private fun applyCalc(calc: SmartCalculator.CalcSuggestion) {
        val ic = currentInputConnection ?: return
        // The composing word is ended first so the delete counts against committed text.
        finishComposing()
        ic.deleteSurroundingText(calc.replaceLength, calc.replaceAfterLength)
        ic.commitText(calc.replacementText, 1)
        showDefaultOrSentenceStarters()
    }

    fun calculateNow() {
        showCalcChips()
        // Applies the first suggestion for the text as it is now.
        activeCalcSuggestions.firstOrNull()?.let { applyCalc(it) }
    }

    // ── suggestions and launchpad ──
    /** A launchpad or swipe word: it takes the place of the word being typed, then a space. */
    fun commitWord(word: String) {
        val ic = currentInputConnection ?: return
        isComposing = false
        composingBuffer = ""
        // commitText below replaces the composing region, so the typed letters go without a
        // finishComposing.
        isInternalSelectionChange = true
        // A whole word follows shift as a typed letter does.
        ic.commitText((if (isCapsLock) word.uppercase() else if (isShifted) word.replaceFirstChar { it.uppercase() } else word) + " ", 1)
        // The history gets the word as chosen, before shift changed its case.
        onWordCommitted(word)
        checkAutoCapitalization()
    }

    // ── gestures ──
    /** Puts [text] in the editor as the word being composed. */
    private fun compose(text: String) {
        // The whole word replaces the composing text, and a new lookup starts for it.
        composingBuffer = text
        isComposing = true
        isInternalSelectionChange = true
        currentInputConnection?.setComposingText(text, 1)
        updateSuggestions(text, text, "")
    }

    /** Changes the word being composed, else the last word before the cursor; returns the new word, null when there is none. */
    private fun editWord(change: (String) -> String): String? {
        // A composing word is changed in place and looked up again through compose.
        if (isComposing && composingBuffer.isNotEmpty()) return change(composingBuffer).also { compose(it) }
        val ic = currentInputConnection ?: return null
        // The last run of letters before the cursor, with at most one space after it: "xin chao "
        // gives "chao" and " ", and the new word goes back with that space.
        val m = Regex("(\\p{L}+)(\\s?)$").find(ic.getTextBeforeCursor(80, 0) ?: "") ?: return null
        val (old, space) = m.destructured
        val word = change(old)
        isInternalSelectionChange = true
        ic.deleteSurroundingText(m.value.length, 0)
        ic.commitText(word + space, 1)
        // The history follows the edit only if the edited word was the last one.
        if (lastCommittedWord == old) lastCommittedWord = word
        return word
    }

    /** A dual-number or chain edit, with a notice naming its marks and the word it gives. */
    private fun modifierEdit(desc: String, change: (String) -> String) {
        // No notice when there was no word to edit.
        editWord(change)?.let { suggestionView.showTemporaryNotice("$desc: $it", true) }
    }

    /** What each digit key would make of the word being composed, for the hints on those keys. */
    fun rulePreview(): List<RulePreviewItem> = if (!isComposing || composingBuffer.isEmpty()) emptyList()
    else "1234567890".mapIndexed { i, d -> RulePreviewItem("k_0_${i + 1}", d, VCompEngine.toggleVniMorph(composingBuffer, d)) }

    // ── voice input and Ask AI ──
    private var recognizer: SpeechRecognizer? = null
    /** What is being dictated: null = text, "a1" / "vv1" = shorthand codes, "ask" = a question for the AI. */
    private var voiceMode: String? = null

    fun toggleVoiceInput() {
        // While dictation is paused for typing, the mic key ends it for good. While listening it
        // stops the recognizer, and while processing it does nothing.
        if (isHybridVoicePausedForTyping) { isHybridVoicePausedForTyping = false; cancelHybridVoiceResume() }
        else if (voiceState == VoiceState.LISTENING) recognizer?.stopListening()
        else if (voiceState == VoiceState.IDLE) startVoiceInput(null)
    }

    fun startVoiceInput(shorthandSystem: String?) {
        val ic = currentInputConnection ?: return
        // Typing in progress ends, and any pending resume and old recognizer go before a new
        // session starts.
        finishComposing()
        cancelHybridVoiceResume()
        recognizer?.destroy()
        // voiceMode decides how the result goes in. In word edit mode, the letters touching the
        // cursor then become the edit target: in "chà|o" that is 3 before and 1 after, and 0 where
        // no letter touches the cursor.
        voiceMode = shorthandSystem
        // In word edit mode what is said takes the place of the word at the cursor.
        pendingVoiceEditTarget = if (!isUserManualWordEditMode) null else VoiceEditTarget(
            Regex("\\p{L}*$").find(ic.getTextBeforeCursor(40, 0) ?: "")!!.value.length,
            Regex("^\\p{L}*").find(ic.getTextAfterCursor(40, 0) ?: "")!!.value.length)
        hasInjectedVoicePreview = false
        lastPartialVoiceText = ""
        recognizer = SpeechRecognizer.createSpeechRecognizer(this).apply {
            setRecognitionListener(voiceListener)
            // Vietnamese, free-form, with partial results so onPartialResults can preview the
            // words.
            startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "vi-VN")
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true))
        }
        setVoiceState(VoiceState.LISTENING)
        suggestionView.showTemporaryNotice(if (shorthandSystem == "ask") "🎤 Hỏi AI: mời nói câu hỏi…" else "🎤 Đang nghe…", true)
    }

    private val voiceListener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}

        // The words heard so far show in the editor as composing text.
        override fun onPartialResults(partialResults: Bundle?) {
            val text = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
            // Blank and repeated partial results are skipped. Each new one replaces the previous
            // preview, since setComposingText rewrites the composing region.
            if (text.isNullOrBlank() || text == lastPartialVoiceText) return
            lastPartialVoiceText = text
            hasInjectedVoicePreview = true
            isInternalSelectionChange = true
            currentInputConnection?.setComposingText(text, 1)
        }

        override fun onResults(results: Bundle?) {
            // An empty final result falls back to the last partial one. The preview is removed
            // before the text is committed.
            val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty().ifBlank { lastPartialVoiceText }
            endVoiceSession()
            if (text.isBlank()) setVoiceState(VoiceState.IDLE) else onVoiceResult(text)
        }

        override fun onError(error: Int) {
            endVoiceSession()
            setVoiceState(VoiceState.IDLE)
            // Permission errors get their own notice; every other error asks the user to try
            // again.
            suggestionView.showTemporaryNotice(if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) "⚠️ Bàn phím chưa được cấp quyền micro" else "⚠️ Không nghe rõ, hãy thử lại", false)
        }
    }

    /** Takes the preview out of the editor and lets the recognizer go. */
    private fun endVoiceSession() {
        // Committing nothing over the composing preview removes it from the editor.
        if (hasInjectedVoicePreview) { isInternalSelectionChange = true; currentInputConnection?.commitText("", 1) }
        hasInjectedVoicePreview = false
        lastPartialVoiceText = ""
        recognizer?.destroy()
        recognizer = null
    }

    /** The dictated text as it goes in: formatted, and as A1 / VV1 codes for shorthand dictation. */
    private fun voiceText(rawText: String): String = VietnamesePunctuationFormatter.format(rawText).let {
        // "a1" and "vv1" encode the formatted sentence; text dictation and "ask" keep it
        // formatted.
        when (voiceMode) { "a1" -> VCompEngine.encodeSentenceToA1(it); "vv1" -> VCompEngine.encodeSentenceToVV1(it); else -> it }
    }

    private fun onVoiceResult(rawText: String) {
        // Math is looked for only in plain dictation, and a question solved locally needs no AI.
        val isMath = voiceMode == null && SmartCalculator.looksLikeSpokenMathQuestion(rawText)
        val local = if (isMath) SmartCalculator.trySolveSpokenVietnameseMath(rawText) else null
        // The branches go in order: a question for the AI, shorthand, a local math answer, AI math
        // when AI is on, then the general AI path.
        when {
            voiceMode == "ask" -> processVoiceAskAI(rawText)
            voiceMode != null -> commitVoiceText(voiceText(rawText), rawText)
            local != null -> commitVoiceText(local.shortAnswer, rawText)
            isMath && geminiClient.isAiEnabled() -> processVoiceMathWithAI(rawText)
            else -> processVoiceWithAI(rawText)
        }
    }

    fun processVoiceWithAI(rawText: String) {
        val formatted = VietnamesePunctuationFormatter.format(rawText)
        // With AI off, the formatted text goes in at once.
        if (!geminiClient.isAiEnabled()) return commitVoiceText(formatted, rawText)
        setVoiceState(VoiceState.PROCESSING)
        voiceAiJob = scope.launch(block = VCompInputMethodServiceProcessVoiceWithAIClosure(rawText, formatted, this))
    }

    fun processVoiceAskAI(rawText: String) = voiceAiReply(rawText, VCompInputMethodServiceProcessVoiceAskAIAiReplyClosure(this, rawText))

    /**
     * Only the math answer's shortAnswer is committed.
     */
    fun processVoiceMathWithAI(rawText: String) = voiceAiReply(rawText) { VCompInputMethodServiceProcessVoiceMathWithAIAiMathClosure(this, rawText)(it)?.shortAnswer }

    /** Commits the AI's answer to what was said; without one, what was said, and the notice tells why. */
    private fun voiceAiReply(rawText: String, call: suspend (CoroutineScope) -> String?) {
        setVoiceState(VoiceState.PROCESSING)
        voiceAiJob = scope.launch {
            // A timeout counts as no reply. The dictation then goes in formatted, and the notice
            // gives geminiClient's last error message.
            val reply = try { withContext(Dispatchers.IO, call) } catch (e: TimeoutCancellationException) { null }
            commitVoiceText(reply?.takeIf { it.isNotBlank() } ?: VietnamesePunctuationFormatter.format(rawText), rawText)
            if (reply.isNullOrBlank()) suggestionView.showTemporaryNotice(geminiClient.getLastErrorUserMessage(), false)
            voiceAiJob = null
        }
    }

    /** Commits a voice result with its undo chips, as VCompInputMethodServiceProcessVoiceWithAIClosure does. */
    private fun commitVoiceText(text: String, rawText: String) {
        val ic = currentInputConnection
        if (ic != null) {
            // In word edit mode, the word around the cursor is deleted first so the dictation
            // replaces it.
            pendingVoiceEditTarget?.let { t -> if (t.beforeLen > 0 || t.afterLen > 0) { isInternalSelectionChange = true; ic.deleteSurroundingText(t.beforeLen, t.afterLen) } }
            pendingVoiceEditTarget = null
            val commit = "$text "
            lastVoiceCommitTime = SystemClock.uptimeMillis()
            isInternalSelectionChange = true
            ic.commitText(commit, 1)
            ic.finishComposingText()
            // The trailing space counts: "Xin chào." commits "Xin chào. ", so 10 chars are kept
            // for the Xóa chip.
            pendingVoiceDeleteLen = commit.length
            // The undo chip appears only when the text differs from what was said; its label shows
            // the first 16 characters of the dictation.
            pendingUndo = if (text.trim() == rawText.trim()) null else PendingUndo("↩️ Bản thô: ${rawText.take(16)}…", commit.length, "$rawText ")
            activeCalcSuggestions = emptyList()
            // The delete chip, the undo chip if any, and sentence starters (5 asked for) replace
            // the bar; calculator suggestions are cleared.
            suggestionView.setChips(listOfNotNull("🗑️ Xóa đoạn vừa đọc", pendingUndo?.label) + NextWordPredictor.getSentenceStarters(5))
            checkAutoCapitalization()
        }
        setVoiceState(VoiceState.IDLE)
    }

    /** The undo chips of a voice commit: delete it, or put the raw dictation in its place. */
    private fun handleVoiceChip(chip: String): Boolean {
        // Only the current undo chip or the delete chip is handled here; other chips fall through.
        val undo = pendingUndo?.takeIf { it.label == chip }
        if (undo == null && chip != "🗑️ Xóa đoạn vừa đọc") return false
        val ic = currentInputConnection ?: return true
        isInternalSelectionChange = true
        // Undo deletes the processed text and puts the raw dictation back; the delete chip removes
        // the last voice commit.
        ic.deleteSurroundingText(undo?.deleteLen ?: pendingVoiceDeleteLen, 0)
        if (undo != null) ic.commitText(undo.restoreText, 1)
        pendingUndo = null
        // After an undo, the delete length becomes the restored text's length, so the delete chip
        // offered next removes the raw text.
        pendingVoiceDeleteLen = undo?.restoreText?.length ?: 0
        checkAutoCapitalization()
        showDefaultOrSentenceStarters()
        if (undo != null) suggestionView.setChips(listOf("🗑️ Xóa đoạn vừa đọc") + suggestionView.chips)
        return true
    }

    /** A key typed while dictating: what was said stays, the mic waits until the typing stops. */
    fun pauseVoiceForManualKeyword() {
        // Ask-AI dictation is not paused by typing.
        if (voiceState == VoiceState.LISTENING && voiceMode != "ask") {
            val said = lastPartialVoiceText
            // Cleared first so endVoiceSession leaves the preview in place; the commit below then
            // replaces it with the formatted text.
            hasInjectedVoicePreview = false
            endVoiceSession()
            isInternalSelectionChange = true
            if (said.isNotBlank()) currentInputConnection?.commitText(voiceText(said) + " ", 1)
            val before = currentInputConnection?.getTextBeforeCursor(80, 0) ?: ""
            // The history is rebuilt from the text now before the cursor.
            val words = Regex("[\\p{L}\\p{N}]+").findAll(before).map(VCompInputMethodServicePauseVoiceForManualKeywordWordsClosure).toList()
            lastCommittedWord = words.lastOrNull()
            secondLastCommittedWord = words.getOrNull(words.size - 2)
            checkAutoCapitalization()
            hybridVoiceShorthandSystem = voiceMode
            isHybridVoicePausedForTyping = true
            setVoiceState(VoiceState.IDLE)
        }
        // Every typing key during a pause reschedules the resume for 2000 ms, so listening comes
        // back only once typing stops.
        if (isHybridVoicePausedForTyping) scheduleHybridVoiceResume(2000L)
    }

    fun scheduleHybridVoiceResume(delayMs: Long) {
        // The previous resume job is cancelled, so only the latest schedule runs.
        hybridVoiceResumeJob?.cancel()
        hybridVoiceResumeJob = scope.launch(block = VCompInputMethodServiceScheduleHybridVoiceResumeClosure(delayMs, this))
    }

    /** Sends the selection, else the text before the cursor, to the AI; with neither, the question is asked by voice. */
    fun triggerAskAi() {
        val ic = currentInputConnection ?: return
        finishComposing()
        val selected = ic.getSelectedText(0)?.toString().orEmpty()
        // Up to 2000 characters before the cursor are sent when nothing is selected.
        val target = selected.ifBlank { ic.getTextBeforeCursor(2000, 0)?.toString().orEmpty() }.trim()
        if (target.isEmpty()) return startVoiceInput("ask")
        suggestionView.showTemporaryNotice("✨ Đang hỏi AI…", true)
        scope.launch {
            val reply = try { withContext(Dispatchers.IO, VCompInputMethodServiceTriggerAskAiAiReplyClosure(this@VCompInputMethodService, target)) } catch (e: TimeoutCancellationException) { null }
            val out = currentInputConnection
            // No reply, or no editor left, leaves the text as it is and shows the last error
            // message.
            if (reply.isNullOrBlank() || out == null) return@launch suggestionView.showTemporaryNotice(geminiClient.getLastErrorUserMessage(), false)
            val before = out.getTextBeforeCursor(1, 0)?.toString().orEmpty()
            isInternalSelectionChange = true
            // The reply takes the place of the selection, else follows the text.
            out.commitText(if (selected.isNotBlank() || before.isBlank()) reply else " $reply", 1)
            checkAutoCapitalization()
            showDefaultOrSentenceStarters()
        }
    }

    // ── petals, emoji and symbols ──
    private val vboardPrefs get() = getSharedPreferences("vboard_prefs", MODE_PRIVATE)

    private fun toggleEmojiSearch() {
        val on = !isEmojiSearchEnabled()
        vboardPrefs.edit().putBoolean("emoji_search", on).apply()
        suggestionView.showTemporaryNotice(if (on) "😀 Đã bật tìm emoji" else "Đã tắt tìm emoji", on)
    }

    /** The emoji board, the most used first; a tap types the emoji and counts it. */
    private fun openEmojiBoard() {
        val emojis = keyboardView.emojiByUsage(EmojiSearchEngine.allKnownEmojis.toList())
        showBoard(listOf("Ω" to { openUnicodeBrowse(0) }), emojis) { i ->
            commitTyped(emojis[i])
            keyboardView.countEmoji(emojis[i])
        }
    }

    /** Searches the symbols by the name before the cursor (the last three words, else two, else one). */
    private fun triggerUnicodeSearch() {
        // With "vẽ mũi tên" before the cursor, the three-word query finds nothing, then "mũi tên"
        // finds the arrows. The first search that finds anything wins, with up to 24 symbols.
        val words = (currentInputConnection?.getTextBeforeCursor(60, 0) ?: "").split(Regex("\\s+")).filter { it.isNotEmpty() }
        val found = (3 downTo 1).map { words.takeLast(it).joinToString(" ") }
            .firstNotNullOfOrNull { q -> UnicodeSymbolData.search(q, 24).takeIf { it.isNotEmpty() } }
        if (found == null) return suggestionView.showTemporaryNotice("⚠️ Không tìm thấy ký hiệu", false)
        showSymbolBoard(found)
    }

    /** A symbol board: the categories on top; a pick is typed, or goes to the petal being changed. */
    private fun showSymbolBoard(items: List<UnicodeSymbolItem>) {
        val tabs = UnicodeSymbolData.categories.mapIndexed { i, c -> "${c.icon} ${c.nameVi}" to { openUnicodeBrowse(i) } }
        showBoard(tabs, items.map { it.char }) { i ->
            val picked = keyboardView.onSymbolPicked
            // With no petal waiting, the symbol is typed. Otherwise the petal callback is cleared
            // before it runs, the bloom closes and the keys come back.
            if (picked == null) commitTyped(items[i].char)
            else {
                keyboardView.onSymbolPicked = null
                keyboardView.clearBloom()
                showPanel(null)
                picked(items[i].char, items[i].vi)
            }
        }
    }

    /** A board in place of the keys: [tabs] and ⌨ (back to the keys) on top, [cells] in rows of eight. */
    private fun showBoard(tabs: List<Pair<String, () -> Unit>>, cells: List<String>, onPick: (Int) -> Unit) {
        val dp = suggestionView.dp
        fun cell(text: String, size: Float, onClick: () -> Unit) = TextView(this).apply {
            this.text = text
            textSize = size
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setPadding((8 * dp).toInt(), (6 * dp).toInt(), (8 * dp).toInt(), (6 * dp).toInt())
            setOnClickListener { onClick() }
        }
        val tabRow = LinearLayout(this)
        // The ⌨ tab also drops a waiting petal pick, so a later symbol is typed instead.
        for ((t, f) in tabs + ("⌨" to { keyboardView.onSymbolPicked = null; showPanel(null) })) tabRow.addView(cell(t, 14f, f))
        val grid = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        cells.chunked(8).forEachIndexed { r, chunk ->
            val line = LinearLayout(this).apply { weightSum = 8f }
            // A tap at row r and column c picks index r * 8 + c: row 2, column 3 is item 19.
            chunk.forEachIndexed { c, s -> line.addView(cell(s, 22f) { onPick(r * 8 + c) }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)) }
            grid.addView(line)
        }
        val board = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.parseColor("#0D1117")) }
        board.addView(HorizontalScrollView(this).apply { addView(tabRow) })
        // The grid scrolls and fills the height the tab row leaves.
        board.addView(ScrollView(this).apply { addView(grid) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        showPanel(board)
    }

    // ── editing commands and shorthand ──
    private val undoStack = ArrayDeque<Pair<String, Int>>()
    private val redoStack = ArrayDeque<Pair<String, Int>>()
    /**
     * The last snapshot (text and cursor end) not yet on a stack. The next checkpoint pushes it if
     * the text has changed.
     */
    private var undoBase: Pair<String, Int>? = null
    private val urlDomainChips = listOf(".com", ".vn", ".com.vn", ".net", ".org", "www.", "https://")

    /** The editor's whole text with the selection start and end, or null when it gives none. */
    private fun editorText(): Triple<String, Int, Int>? {
        val et = currentInputConnection?.getExtractedText(ExtractedTextRequest(), 0) ?: return null
        val text = et.text?.toString() ?: return null
        // Offsets are made absolute with startOffset and kept within the text; min and max put a
        // backwards selection in order.
        val a = (et.startOffset + et.selectionStart).coerceIn(0, text.length)
        val b = (et.startOffset + et.selectionEnd).coerceIn(0, text.length)
        return Triple(text, minOf(a, b), maxOf(a, b))
    }

    private fun replaceRange(from: Int, to: Int, with: String) {
        val ic = currentInputConnection ?: return
        // Selecting the range, then committing, replaces it.
        ic.setSelection(from, to)
        ic.commitText(with, 1)
        checkAutoCapitalization()
    }

    /**
     * lineStart("ab\ncd", 4) is 3, and lineStart of position 0 is 0. lineEnd("ab\ncd", 1) is 2,
     * and with no newline after the position it gives the text's length.
     */
    private fun lineStart(text: String, pos: Int) = text.lastIndexOf('\n', pos - 1) + 1
    private fun lineEnd(text: String, pos: Int) = text.indexOf('\n', pos).let { if (it < 0) text.length else it }

    /** Before an action (not within a word), keeps the editor's text if it changed since the last time. */
    private fun noteUndoPoint(action: KeyboardAction) {
        // Letters inside a word, spaces and deletions add no point, so the typing since the last
        // checkpoint undoes as one step.
        if (action is KeyboardAction.CommitText && isComposing || action == KeyboardAction.Space || action == KeyboardAction.Backspace ||
            action == KeyboardAction.Undo || action == KeyboardAction.Redo) return
        checkpointUndo()
    }

    private fun checkpointUndo() {
        val (text, _, end) = editorText() ?: return
        val base = undoBase
        if (base != null && base.first != text) {
            undoStack.addLast(base)
            // At most 50 steps are kept, and the oldest goes first.
            if (undoStack.size > 50) undoStack.removeFirst()
            // A new change makes the redo steps stale.
            redoStack.clear()
        }
        undoBase = text to end
    }

    /** Undo (from the undo stack) or Redo (from the redo stack): puts that text back in the editor. */
    private fun undoRedo(from: ArrayDeque<Pair<String, Int>>, to: ArrayDeque<Pair<String, Int>>) {
        finishComposing()
        // The checkpoint first stores unsaved typing, so Undo steps back from the text as it is
        // now.
        checkpointUndo()
        val state = from.removeLastOrNull() ?: return
        val len = editorText()?.first?.length ?: return
        // The current text goes onto the other stack, and the popped one becomes the base.
        undoBase?.let { to.addLast(it) }
        undoBase = state
        // The whole text is replaced, then the cursor goes to where it was when that text was
        // saved.
        replaceRange(0, len, state.first)
        currentInputConnection?.setSelection(state.second, state.second)
    }

    private fun moveCursor(action: KeyboardAction) {
        finishComposing()
        val ic = currentInputConnection ?: return
        val (text, start, end) = editorText() ?: return
        // With no selection, Left and Right move one char; a selection collapses to its start or
        // end.
        var left = if (start < end) start else (start - 1).coerceAtLeast(0)
        // Stepping onto the low half of a surrogate pair moves one further, so the cursor does not
        // split an emoji; the right side does the same with a high half.
        if (left > 0 && text[left].isLowSurrogate()) left--
        var right = if (start < end) end else (end + 1).coerceAtMost(text.length)
        if (right < text.length && text[right - 1].isHighSurrogate()) right++
        when (action) {
            KeyboardAction.MoveLeft -> ic.setSelection(left, left)
            KeyboardAction.MoveRight -> ic.setSelection(right, right)
            KeyboardAction.MoveToLineStart -> lineStart(text, start).let { ic.setSelection(it, it) }
            KeyboardAction.MoveToLineEnd -> lineEnd(text, end).let { ic.setSelection(it, it) }
            KeyboardAction.SelectToLineStart -> ic.setSelection(lineStart(text, start), end)
            else -> ic.setSelection(start, lineEnd(text, end))
        }
    }

    private fun copyAll(cut: Boolean) {
        finishComposing()
        val text = editorText()?.first?.takeIf { it.isNotEmpty() } ?: return
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("VComp", text))
        // Cut empties the editor; copy leaves the whole text selected.
        if (cut) replaceRange(0, text.length, "") else currentInputConnection?.setSelection(0, text.length)
        suggestionView.showTemporaryNotice(if (cut) "✂️ Đã cắt" else "📋 Đã chép", true)
    }

    /** The text of the system clipboard's first item, if any. */
    private fun clipboardText(): String? {
        val clip = (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
        // coerceToText turns a non-text item into text where it can.
        return clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString()
    }

    /** Ends the word being typed and puts [text] in as it is. */
    private fun commitWholeText(text: String) {
        finishComposing()
        currentInputConnection?.commitText(text, 1)
        checkAutoCapitalization()
    }

    private fun pasteClipboard() {
        val text = clipboardText()
        if (text.isNullOrEmpty()) return suggestionView.showTemporaryNotice("⚠️ Bộ nhớ tạm trống", false)
        commitWholeText(text)
    }

    /** Deletes the [count] words (with the spaces after them) before the cursor. */
    private fun deleteWordsBefore(count: Int) {
        finishComposing()
        val (text, start, _) = editorText() ?: return
        // With "xin chào bạn " before the cursor and a count of 2, the last two tokens "chào " and
        // "bạn " (9 chars) are deleted. A count above the number of words deletes them all.
        val words = Regex("\\S+\\s*").findAll(text.substring(0, start)).map(VCompInputMethodServiceHandleActionWordsBeforeClosure).toList()
        replaceRange(start - words.takeLast(count.coerceAtLeast(0)).sumOf { it.length }, start, "")
        showDefaultOrSentenceStarters()
    }

    /** Deletes the paragraph the cursor is in, with its line break. */
    private fun deleteParagraph() {
        finishComposing()
        val (text, start, end) = editorText() ?: return
        // The range runs from the start of the cursor's line past its newline, or to the end of
        // the text on the last line.
        replaceRange(lineStart(text, start), (lineEnd(text, end) + 1).coerceAtMost(text.length), "")
        showDefaultOrSentenceStarters()
    }

    /** The editor's search action, else a web search of the selection or of the line before the cursor. */
    private fun search() {
        finishComposing()
        if ((currentInputEditorInfo?.imeOptions ?: 0) and EditorInfo.IME_MASK_ACTION == EditorInfo.IME_ACTION_SEARCH) {
            currentInputConnection?.performEditorAction(EditorInfo.IME_ACTION_SEARCH)
            return
        }
        val (text, start, end) = editorText() ?: return
        val query = (if (start < end) text.substring(start, end) else text.substring(lineStart(text, start), start)).trim()
        if (query.isEmpty()) return
        try {
            // When no app takes the web search, a notice says so.
            startActivity(Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, query).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            suggestionView.showTemporaryNotice("⚠️ Không mở được tìm kiếm", false)
        }
    }

    /** Domain chips; the next chip tap types a domain (or goes to handleChipClick), then the handler is back. */
    private fun showUrlDomainChips() {
        suggestionView.setChips(urlDomainChips)
        // The normal handler is put back on the first tap, so the domain chips act once.
        suggestionView.setOnChipClick { chip ->
            suggestionView.setOnChipClick { handleChipClick(it) }
            if (chip !in urlDomainChips) return@setOnChipClick handleChipClick(chip)
            finishComposing()
            currentInputConnection?.commitText(chip, 1)
            showDefaultOrSentenceStarters()
        }
    }

    /** Converts the selection, or all the text, to A1, VV1 or time codes, or ("auto") decodes codes back to words. */
    private fun convertEditorShorthand(system: String) {
        finishComposing()
        val (text, start, end) = editorText() ?: return
        val from = if (start < end) start else 0
        // With no selection, the whole text is converted.
        val to = if (start < end) end else text.length
        val src = text.substring(from, to)
        val out = when (system) {
            "a1" -> VCompEngine.encodeSentenceToA1(src)
            "vv1" -> VCompEngine.encodeSentenceToVV1(src)
            "time" -> VCompEngine.encodeSentenceToTimeCypher(src)
            else -> VCompEngine.decodeSentenceFromShorthand(src)
        }
        // A null, empty or unchanged result leaves the editor as it was.
        if (out.isNullOrEmpty() || out == src.trim()) return suggestionView.showTemporaryNotice("⚠️ Không có gì để chuyển", false)
        // The source's leading and trailing whitespace is kept around the converted text: " xin
        // chào\n" keeps its space and its newline.
        replaceRange(from, to, src.takeWhile { it.isWhitespace() } + out + src.takeLastWhile { it.isWhitespace() })
        suggestionView.showTemporaryNotice("✨ Đã chuyển (${system.uppercase()})", true)
    }

    // ── clipboard, pinned reminders, word inspection, A1 rhyme inspector ──
    private var clipboardList: LinearLayout? = null
    /**
     * Maps chip label to word; labels carry the A1 code when the family was opened for learning.
     */
    private var a1Chips: Map<String, String> = emptyMap()
    private var a1WithCodes = false
    /**
     * Read from prefs each time, so the stored value is the only state.
     */
    private val studyMode: Int get() = vboardPrefs.getInt("study_mode", 0)

    /** Each text copied through the system clipboard joins the kept texts, newest first. */
    private val clipListener = ClipboardManager.OnPrimaryClipChangedListener {
        val text = clipboardText()
        if (!text.isNullOrBlank()) editClipboard(::loadAndRenderClipboard) { items ->
            val pinned = items.any { it.first == text && it.second }
            // A text copied again moves to the top and keeps its pinned flag.
            items.removeAll { it.first == text }
            items.add(0, text to pinned)
            val oldest = items.indexOfLast { !it.second }
            // Past 50 texts, the oldest unpinned one goes; when every text is pinned, the list
            // keeps growing.
            if (items.size > 50 && oldest >= 0) items.removeAt(oldest)
        }
    }

    private val pinnedReminders: MutableList<ScopedPin> by lazy {
        // Loaded from prefs on first use; savePins writes the whole list back.
        val a = JSONArray(vboardPrefs.getString("pinned_reminders", "[]"))
        MutableList(a.length()) { a.getJSONObject(it).let { o -> ScopedPin(o.getString("text"), o.getString("app")) } }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back closes an open board or drawer, along with any waiting petal pick; otherwise the
        // key goes on as usual.
        if (keyCode != KeyEvent.KEYCODE_BACK || panel == null) return super.onKeyDown(keyCode, event)
        keyboardView.onSymbolPicked = null
        showPanel(null)
        return true
    }

    private fun clipboardItems(): MutableList<Pair<String, Boolean>> {
        val a = JSONArray(vboardPrefs.getString("clipboard", "[]"))
        return MutableList(a.length()) { a.getJSONObject(it).let { o -> o.getString("text") to o.getBoolean("pinned") } }
    }

    /** Changes the kept clipboard texts (newest first, with their pinned flag), saves them, then [done]. */
    private fun editClipboard(done: () -> Unit, change: (MutableList<Pair<String, Boolean>>) -> Unit) {
        val items = clipboardItems()
        change(items)
        // Every change rewrites the whole list as JSON.
        vboardPrefs.edit().putString("clipboard", JSONArray(items.map { JSONObject().put("text", it.first).put("pinned", it.second) }).toString()).apply()
        done()
    }

    /** Fills the clipboard drawer: the pinned texts on top, then the newest first. */
    fun loadAndRenderClipboard() {
        val list = clipboardList ?: return
        list.removeAllViews()
        // sortedByDescending is stable, so pinned texts come first and each group stays newest
        // first.
        val items = clipboardItems().sortedByDescending { it.second }
        if (items.isEmpty()) list.addView(drawerButton("Chưa có gì được chép", null))
        for ((text, pinned) in items) list.addView(createClipboardItemView(text, pinned))
    }

    /** The drawer in place of the keys: the title, "Xóa hết" (the pinned texts stay) and ⌨ back to the keys, over the list. */
    private fun buildClipboardDrawer(): View {
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        clipboardList = list
        val bar = LinearLayout(this)
        bar.addView(drawerButton("📋 Bộ nhớ tạm", null), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        bar.addView(drawerButton("Xóa hết") { editClipboard(VCompInputMethodServiceBuildClipboardDrawerBtnClearClosure(this)) { it.retainAll { c -> c.second } } })
        bar.addView(drawerButton("⌨") { showPanel(null) })
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#0D1117"))
            addView(bar)
            addView(ScrollView(context).apply { addView(list) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    /** A clipboard row: a tap types the text, a long press pins it for this app; "Ghim" / "Bỏ ghim" and "Xóa". */
    private fun createClipboardItemView(text: String, pinned: Boolean): View {
        val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        val label = drawerButton(text) { commitWholeText(text) }
        label.maxLines = 2
        label.ellipsize = TextUtils.TruncateAt.END
        label.setOnLongClickListener { addPinnedReminder(text); true }
        row.addView(label, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(drawerButton(if (pinned) "Bỏ ghim" else "Ghim") {
            editClipboard(VCompInputMethodServiceCreateClipboardItemViewBtnPinClosure(this)) { items ->
                val i = items.indexOfFirst { it.first == text }
                // Flips the pin of the first entry with this text.
                if (i >= 0) items[i] = text to !pinned
            }
        })
        row.addView(drawerButton("Xóa") { editClipboard(VCompInputMethodServiceCreateClipboardItemViewBtnDeleteClosure(this)) { items -> items.removeAll { it.first == text } } })
        return row
    }

    private fun drawerButton(text: String, onClick: (() -> Unit)?) = TextView(this).apply {
        this.text = text
        textSize = 15f
        setTextColor(Color.WHITE)
        val pad = (10 * suggestionView.dp).toInt()
        setPadding(pad, pad, pad, pad)
        if (onClick != null) setOnClickListener { onClick() }
    }

    /** Pins [text] for the app being typed in, where it is not pinned already. */
    fun addPinnedReminder(text: String) {
        val clean = text.trim()
        val app = currentInputEditorInfo?.packageName ?: ""
        if (clean.isEmpty()) return
        // The same text pinned for the same app is not added twice.
        if (pinnedReminders.filter { it.packageName == app }.any(VCompInputMethodServiceAddPinnedReminderClosure(clean))) return suggestionView.showTemporaryNotice("📌 Đã ghim rồi", false)
        pinnedReminders.add(ScopedPin(clean, app))
        savePins()
        suggestionView.showTemporaryNotice("📌 Đã ghim cho ứng dụng này", true)
    }

    /** Drops every pin of [text], whatever app it was pinned for. */
    fun removePinnedReminder(text: String) {
        // When nothing matched, nothing is saved and no notice shows.
        if (!pinnedReminders.removeAll(VCompInputMethodServiceRemovePinnedReminderRemovedClosure(text))) return
        savePins()
        suggestionView.showTemporaryNotice("🗑️ Đã bỏ ghim", false)
    }

    private fun savePins() = vboardPrefs.edit().putString("pinned_reminders",
        JSONArray(pinnedReminders.map { JSONObject().put("text", it.text).put("app", it.packageName) }).toString()).apply()

    /** The pins of the app [packageName] go first among the chips. */
    private fun showPinnedReminders(packageName: String?) {
        val view = try { suggestionView } catch (e: UninitializedPropertyAccessException) { return }
        // Pin chips carry a 📌 prefix, which handlePinOrInspectorChip and handleChipLongPress look
        // for.
        val pins = pinnedReminders.filter { it.packageName == (packageName ?: "") }.map { "📌 ${it.text}" }
        if (pins.isNotEmpty()) view.setChips(pins + view.chips)
    }

    /** A long press on a chip pins its word for this app; on a pin chip it drops the pin. */
    private fun handleChipLongPress(chip: String) {
        // Only chips still in the bar's chip list react.
        if (chip !in suggestionView.chips) return
        // The " ✓" of the inspected word's chip is dropped before pinning.
        if (!chip.startsWith("📌 ")) return addPinnedReminder(chip.removeSuffix(" ✓"))
        suggestionView.setChips(suggestionView.chips - chip)
        removePinnedReminder(chip.removePrefix("📌 "))
    }

    /** A pin chip types its text; the inspected word's ✓ chip ends the inspection; an A1 family chip takes the place of the word. */
    private fun handlePinOrInspectorChip(chip: String): Boolean {
        val a1Word = a1Chips[chip]?.takeIf { a1InspectorOpen() }
        when {
            chip.startsWith("📌 ") -> commitWholeText(chip.removePrefix("📌 "))
            chip == "$currentInspectedWord ✓" -> exitWordInspection()
            // The family chip's word replaces the word, then the family is rebuilt for it in the
            // same mode.
            a1Word != null -> { editWord { a1Word }; handleLearnA1Rhymes(a1WithCodes) }
            else -> return false
        }
        return true
    }

    /** The word being typed, else the word just before the cursor (a space may follow it); its typing ends. */
    private fun wordAtCursor(): String? {
        finishComposing()
        // Only letters count: "chào " gives "chào", while "chào." gives null.
        return Regex("(\\p{L}+)\\s?$").find(currentInputConnection?.getTextBeforeCursor(40, 0) ?: "")?.groupValues?.get(1)
    }

    /** Word inspection: the chips for [word] and the highlight of its keys, then its anatomy as a notice. */
    private fun inspectWord(word: String) {
        currentInspectedWord = word
        isUserManualWordEditMode = true
        showWordInspectionSuggestions(word)
    }

    fun showWordInspectionSuggestions(word: String) {
        // The anatomy notice shows only when the chip job completed normally.
        scope.launch(block = VCompInputMethodServiceShowWordInspectionSuggestionsClosure(word, this)).invokeOnCompletion { e ->
            if (e == null) suggestionView.showTemporaryNotice(VCompEngine.explainWordAnatomy(word), true)
        }
    }

    private fun exitWordInspection() {
        isUserManualWordEditMode = false
        currentInspectedWord = null
        // The bar and the keys both leave inspection mode before the default chips return.
        suggestionView.setWordInspectionMode(false)
        keyboardView.exitWordInspectionMode()
        showDefaultOrSentenceStarters()
    }

    /** Puts back what was typed before the word at the cursor was picked from a chip. */
    private fun restoreWordOrigin() {
        val word = wordAtCursor()
        // The origin is the newest form typed before the word was picked.
        val origin = word?.let { wordOriginMemory[it.lowercase()]?.originalInputs?.lastOrNull() }
            ?: return suggestionView.showTemporaryNotice("⚠️ Không có cách gõ gốc", false)
        editWord { origin }
        suggestionView.showTemporaryNotice("↩️ $word → $origin", true)
    }

    /** Study mode [mode] on (the same mode again turns it off): the keys of the word being typed light up. */
    private fun setStudyMode(mode: Int) {
        // Choosing the mode already on turns study mode off. With mode 2 on, choosing 2 gives 0
        // and choosing 1 gives 1.
        val m = if (studyMode == mode) 0 else mode
        vboardPrefs.edit().putInt("study_mode", m).apply()
        if (m == 0) keyboardView.clearTeachingHighlight()
        suggestionView.showTemporaryNotice(if (m > 0) "🎓 Đã bật chế độ học" else "Đã tắt chế độ học", m > 0)
    }

    /**
     * The inspector counts as open only while the bar shows exactly its chips, so any other
     * setChips closes it.
     */
    private fun a1InspectorOpen() = a1Chips.isNotEmpty() && suggestionView.chips == a1Chips.keys.toList()

    private fun closeA1RhymeInspector() {
        a1Chips = emptyMap()
        keyboardView.clearTeachingHighlight()
        showDefaultOrSentenceStarters()
    }

    /**
     * The A1 rhyme family of the word at the cursor as chips, the most common first: the real words with
     * its onset and tone over the rhymes of its A1 key. Learning ([withCodes]) adds their A1 codes and
     * lights up the word's keys.
     */
    fun handleLearnA1Rhymes(withCodes: Boolean) {
        val word = wordAtCursor() ?: return suggestionView.showTemporaryNotice("⚠️ Không có từ", false)
        // The key is the second character of the word's A1 code, in lowercase.
        val key = VCompEngine.encodeA1(word)?.c2?.lowercaseChar() ?: return suggestionView.showTemporaryNotice("⚠️ Không có mã A1: $word", false)
        val ph = VCompEngine.extractPhonetics(word)
        val family = mutableListOf<Candidate>()
        // Both cases are looked up because each is its own base-60 digit. For 'c' that is index 0,
        // giving "ai", "ao" and "ơ" from the three tables; for 'C' it is index 11, giving "âc",
        // "oac" and "ec". A digit key has only one case.
        for (i in listOf(key, key.uppercaseChar()).distinct().map { DataDictionary.BASE60_MAPPING.indexOf(it) }.filter { it >= 0 }) {
            for (table in listOf(DataDictionary.RHYMES_BASE, DataDictionary.RHYMES_EXTRA_1, DataDictionary.RHYMES_EXTRA_2)) {
                val rhyme = table.getOrNull(i)?.takeIf { it != "-" } ?: continue
                val w = VCompEngine.synthesizeWord(ph.consonant, rhyme, ph.tone)
                // Only real words join, each built from the word's onset and tone over the rhyme,
                // with its rank for the ordering.
                if (DataDictionary.isRealWord(w)) family += Candidate(keyboardView.letterKeyId(key) ?: "", key.toString(), rhyme, w, DataDictionary.getWordRank(w))
            }
        }
        // For learning, the family is sorted into a copy; otherwise it is sorted in place.
        val ranked = if (withCodes) family.sortedWith(VCompInputMethodServiceHandleLearnA1RhymesInlinedSortedByClosure())
        else family.apply { sortWith(VCompInputMethodServiceHandleLearnA1RhymesInlinedSortByClosure()) }
        if (ranked.isEmpty()) return suggestionView.showTemporaryNotice("⚠️ Không có vần A1 cho: $word", false)
        val upper = word.first().isUpperCase()
        // A capital first letter in the word carries over to every chip.
        a1Chips = ranked.map { if (upper) it.word.replaceFirstChar { c -> c.uppercase() } else it.word }
            .associateBy { w -> if (withCodes) "$w ${VCompEngine.encodeA1(w)?.a1}" else w }
        // The mode is kept so a tap on a family chip rebuilds the family the same way.
        a1WithCodes = withCodes
        suggestionView.setChips(a1Chips.keys.toList())
        if (withCodes) keyboardView.showTeachingHighlightForWord(word)
    }
}
