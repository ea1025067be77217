/*
 * Handles actions chosen from a petal's menu for one root, direction and petal text by dispatching
 * on the action string, and does nothing for any other string. Every handled action except
 * "change_symbol" ends by restoring the default or sentence-starter suggestions.
 */
package vn.zendeto.vcompkeyboard

class VCompInputMethodServiceOnCreateInputViewPetalDeckClosure(
  private val service: VCompInputMethodService,
  private val rootId: String,
  private val dir: String,
  private val petalText: String
) : (String) -> Unit {
  override fun invoke(action: String) {
    when (action) {
      "change_symbol" -> {
        service.openUnicodeBrowse(0)
        // Registers the handler that saves the symbol the user picks in the browser opened above
        // as this petal.
        service.keyboardView.onSymbolPicked = PetalSaveHandler(service, rootId, dir)
        service.suggestionView.showTemporaryNotice("✨ Chọn ký hiệu gán vào cánh hoa", true)
      }
      "delete_petal" -> {
        SymbolBloomManager.deletePetal(service, rootId, dir)
        service.suggestionView.showTemporaryNotice("🗑️ Đã xóa cánh hoa (trở về ⊕)", false)
        // Clears the bloom and redraws the keyboard so the deleted petal is no longer shown.
        service.keyboardView.clearBloom()
        service.keyboardView.invalidate()
        service.showDefaultOrSentenceStarters()
      }
      "close" -> {
        service.keyboardView.clearBloom()
        service.showDefaultOrSentenceStarters()
      }
      "swap_center" -> {
        SymbolBloomManager.swapPetalWithCenter(service, rootId, dir, petalText)
        service.suggestionView.showTemporaryNotice("✨ Đã đưa \"$petalText\" vào tâm phím", true)
        service.keyboardView.clearBloom()
        service.keyboardView.invalidate()
        service.showDefaultOrSentenceStarters()
      }
    }
  }
}
