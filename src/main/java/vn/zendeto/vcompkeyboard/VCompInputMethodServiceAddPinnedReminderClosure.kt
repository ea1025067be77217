/*
 * Predicate that matches a ScopedPin whose text exactly equals the captured string.
 */
package vn.zendeto.vcompkeyboard

class VCompInputMethodServiceAddPinnedReminderClosure(private val clean: String) : (VCompInputMethodService.ScopedPin) -> Boolean {
  override fun invoke(pin: VCompInputMethodService.ScopedPin): Boolean {
    return pin.text == clean
  }
}
