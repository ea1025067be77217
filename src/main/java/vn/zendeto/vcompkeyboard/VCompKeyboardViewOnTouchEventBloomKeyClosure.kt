/*
 * Predicate matching any KeyDef whose id equals the id of keyToBloom.
 */
package vn.zendeto.vcompkeyboard

/**
 * Predicate that [KeyDef.id] matches [keyToBloom].
 */
internal class VCompKeyboardViewOnTouchEventBloomKeyClosure(private val keyToBloom: KeyDef) : (KeyDef) -> Boolean {
    override fun invoke(r: KeyDef): Boolean =
        r.id == keyToBloom.id
}
