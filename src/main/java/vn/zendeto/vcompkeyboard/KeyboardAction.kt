/*
 * Defines the closed set of actions that keyboard input views emit. Payload-free actions are
 * singleton objects, and actions that carry input are data classes compared by their fields.
 * Because the class is sealed, a `when` over a KeyboardAction can be exhaustive, so adding a
 * subclass makes such `when` expressions fail to compile until they handle it.
 */
package vn.zendeto.vcompkeyboard

/**
 * Actions emitted by keyboard input views.
 */
sealed class KeyboardAction {
    /**
     * Holds any string as given, with no length or content check, and two instances are equal when
     * their text matches.
     */
    data class CommitText(val text: String) : KeyboardAction()
    /**
     * Each object here is a single shared instance, so consumers match it directly rather than
     * reading any fields.
     */
    object Backspace : KeyboardAction()
    object Enter : KeyboardAction()
    object Space : KeyboardAction()
    object Undo : KeyboardAction()
    object Redo : KeyboardAction()

    data class CommitVniSwipe(val digit: Char) : KeyboardAction()
    /**
     * The digits are kept in separate fields, so digit1 and digit2 stay distinguishable and their
     * order is preserved.
     */
    data class CommitDualNumberSwipe(val digit1: Char, val digit2: Char) : KeyboardAction()
    data class CommitLiteralDigit(val digit: String) : KeyboardAction()
    /**
     * The list keeps the order in which keys were supplied, and the type allows an empty list.
     */
    data class CommitModifierChain(val keys: List<Char>) : KeyboardAction()

    data class CommitConsonantCluster(val cluster: String) : KeyboardAction()
    data class CommitWord(val word: String) : KeyboardAction()
    /**
     * Equality compares both the word and the whole alternates list, including its order.
     */
    data class CommitEnglishWord(val word: String, val alternates: List<String>) : KeyboardAction()
    data class CommitFourStageWord(val word: String, val isMorph: Boolean) : KeyboardAction()
    object MoveLeft : KeyboardAction()
    object MoveRight : KeyboardAction()

    object ToggleShift : KeyboardAction()
    object ShowUrlDomainChips : KeyboardAction()
    object ToggleModeLayer : KeyboardAction()
    object TriggerUnicodeSearch : KeyboardAction()
    object DeleteWord : KeyboardAction()
    object LineBreak : KeyboardAction()
    object MoveToLineStart : KeyboardAction()
    object MoveToLineEnd : KeyboardAction()
    object SelectToLineStart : KeyboardAction()
    object SelectToLineEnd : KeyboardAction()
    object SelectAllAndCopy : KeyboardAction()
    object SelectAllAndCut : KeyboardAction()
    object Paste : KeyboardAction()
    object DeleteParagraph : KeyboardAction()

    // Thanh Tác Vụ Tùy Chỉnh
    object OpenClipboardManager : KeyboardAction()
    object InspectWordAnatomy : KeyboardAction()
    object RestoreWordOrigin : KeyboardAction()
    object AskAi : KeyboardAction()
    object OpenSettings : KeyboardAction()
    object Search : KeyboardAction()

    // Gesture edits of the current word
    data class ApplyToneSwipe(val toneSymbol: String) : KeyboardAction()
    data class ReplaceRhymeVowel(val newVowel: Char) : KeyboardAction()
    data class ReplaceWord(val word: String) : KeyboardAction()
    data class ReplaceInitialConsonant(val newCons: String) : KeyboardAction()
    object CycleWordCase : KeyboardAction()

    // === A1 Rhyme Family Inspector ===
    object ToggleA1RhymeInspector : KeyboardAction()
    object CloseA1RhymeInspector : KeyboardAction()
    object LearnA1Rhymes : KeyboardAction()
    object ToggleAllBloom : KeyboardAction()
    /**
     * Callers that pass only the rhyme get the default rootChar.
     */
    data class CommitRhyme(val rhyme: String, val rootChar: String = "") : KeyboardAction()

    // === Emoji / Symbol Keyboard ===
    data class OpenEmojiKeyboard(val set: Int = 1) : KeyboardAction()
    object ToggleEmojiSearch : KeyboardAction()
    /**
     * The count is not range-checked, so zero or negative values construct without error.
     */
    data class DeleteWords(val count: Int) : KeyboardAction()
    object CalculateNow : KeyboardAction()
    /**
     * No bounds check is made, and 0 is used when no index is given.
     */
    data class OpenUnicodeBrowse(val categoryIndex: Int = 0) : KeyboardAction()
    object ToggleVoiceInput : KeyboardAction()
    data class StudyModeChanged(val mode: Int) : KeyboardAction()
    object CommitWordInspectionDone : KeyboardAction()
    /**
     * The target string is not validated, and "auto" is used when omitted.
     */
    data class ConvertEditorShorthand(val targetSystem: String = "auto") : KeyboardAction()
    data class StartShorthandVoice(val targetSystem: String) : KeyboardAction()
}
