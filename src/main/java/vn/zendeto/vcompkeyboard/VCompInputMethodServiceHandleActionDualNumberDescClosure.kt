/*
 * Looks up the modifier-key description for a character through VCompEngine.
 */
package vn.zendeto.vcompkeyboard

object VCompInputMethodServiceHandleActionDualNumberDescClosure : (Char) -> CharSequence {
  override fun invoke(key: Char): CharSequence {
    return VCompEngine.getModifierKeyDescription(key)
  }
}
