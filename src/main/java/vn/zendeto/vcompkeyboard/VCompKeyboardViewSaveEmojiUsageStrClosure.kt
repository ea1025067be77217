package vn.zendeto.vcompkeyboard

/**
 * Formats a [Map.Entry] of emoji to usage count as "emoji=count".
 */
internal object VCompKeyboardViewSaveEmojiUsageStrClosure : (Map.Entry<String, Int>) -> CharSequence {
    /**
     * Uses the entry as is; an emoji containing "=" makes the output ambiguous to split.
     */
    override fun invoke(entry: Map.Entry<String, Int>): CharSequence = entry.key + "=" + entry.value
}
