/*
 * Swipe-alternates callback that accepts the result list and does nothing.
 */
package vn.zendeto.vcompkeyboard

internal object VCompInputMethodServiceOnCreateInputViewSwipeAlternatesClosure : (List<String>) -> Unit {
    override fun invoke(result: List<String>) = Unit
}
