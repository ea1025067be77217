/*
 * Maps a key character to its modifier description from VCompEngine.
 */
package vn.zendeto.vcompkeyboard

object VCompInputMethodServiceHandleActionDescClosure : (Char) -> CharSequence {
  override fun invoke(key: Char): CharSequence {
    return VCompEngine.getModifierKeyDescription(key)
  }
}
