/*
 * Callback that reloads and re-renders the clipboard list when invoked.
 */
package vn.zendeto.vcompkeyboard

class VCompInputMethodServiceBuildClipboardDrawerBtnClearClosure(private val service: VCompInputMethodService) : () -> Unit {
  override fun invoke() {
    service.loadAndRenderClipboard()
  }
}
