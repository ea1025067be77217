package vn.zendeto.vcompkeyboard

class VCompInputMethodServiceBuildClipboardDrawerBtnClearClosure1x1x1(private val service: VCompInputMethodService) : () -> Unit {
  /**
   * Re-reads and redraws the whole clipboard list after clearing.
   */
  override fun invoke() {
    service.loadAndRenderClipboard()
  }
}
