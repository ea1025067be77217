package vn.zendeto.vcompkeyboard

object VCompInputMethodServiceHandleActionDescClosure : (Char) -> CharSequence {
  override fun invoke(it: Char): CharSequence {
    // Maps one modifier character to its description for joining into text.
    return VCompEngine.getModifierKeyDescription(it)
  }
}
