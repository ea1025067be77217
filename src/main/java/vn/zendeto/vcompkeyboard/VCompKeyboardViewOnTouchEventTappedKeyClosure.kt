package vn.zendeto.vcompkeyboard

/**
 * Predicate that [KeyDef.id] matches the tapped key.
 */
internal class VCompKeyboardViewOnTouchEventTappedKeyClosure(private val tappedKey: KeyDef) : (KeyDef) -> Boolean {
    /**
     * Compares ids only, so a different KeyDef instance with the same id also matches.
     */
    override fun invoke(r: KeyDef): Boolean =
        r.id == tappedKey.id
}
