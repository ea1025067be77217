/*
 * Predicate that is true only for a ScopedPin whose text exactly equals the target text.
 */
package vn.zendeto.vcompkeyboard

internal class VCompInputMethodServiceRemovePinnedReminderRemovedClosure(private val targetText: String) : (VCompInputMethodService.ScopedPin) -> Boolean {
    override fun invoke(p: VCompInputMethodService.ScopedPin): Boolean = p.text == targetText
}
