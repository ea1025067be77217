/*
 * Callback that reloads the clipboard entries and draws them again.
 */
package vn.zendeto.vcompkeyboard

class VCompInputMethodServiceCreateClipboardItemViewBtnPinClosure(private val service: VCompInputMethodService) : () -> Unit {
  override fun invoke() {
    service.loadAndRenderClipboard()
  }
}
