package vn.zendeto.vcompkeyboard

/**
 * Maps a char to an uppercase string.
 */
internal object VCompKeyboardViewSwipeTypeUppercaseClosure : (Char) -> CharSequence {
    /**
     * Uppercases via String, so a char can map to more than one character.
     */
    override fun invoke(letter: Char): CharSequence = letter.toString().uppercase()
}
