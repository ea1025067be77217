/*
 * Callback that refreshes the clipboard view by reloading and re-rendering it.
 */
package vn.zendeto.vcompkeyboard

class VCompInputMethodServiceCreateClipboardItemViewBtnDeleteClosure(private val service: VCompInputMethodService) : () -> Unit {
  override fun invoke() {
    service.loadAndRenderClipboard()
  }
}
