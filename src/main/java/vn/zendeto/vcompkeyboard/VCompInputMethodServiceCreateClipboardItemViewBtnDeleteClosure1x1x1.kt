package vn.zendeto.vcompkeyboard

class VCompInputMethodServiceCreateClipboardItemViewBtnDeleteClosure1x1x1(private val service: VCompInputMethodService) : () -> Unit {
  /**
   * Reloads the full clipboard list so the deleted item disappears.
   */
  override fun invoke() {
    service.loadAndRenderClipboard()
  }
}
