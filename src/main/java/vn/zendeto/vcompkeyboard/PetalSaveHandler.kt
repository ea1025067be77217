/*
 * When called with a picked character and its description, it stores them as a custom petal under
 * this root and direction, shows a confirmation, then restores the default or sentence-starter
 * suggestions.
 */
package vn.zendeto.vcompkeyboard

class PetalSaveHandler(private val service: VCompInputMethodService, private val rootId: String, private val dir: String) : (String, String) -> Unit {
  override fun invoke(pickedChar: String, pickedDesc: String) {
    val newPetal = SymbolPetal(pickedChar, pickedDesc)
    SymbolBloomManager.saveCustomPetal(service, rootId, dir, newPetal)

    service.suggestionView.showTemporaryNotice("✨ Đã gán \"$pickedChar\" vào cánh hoa", true)

    service.showDefaultOrSentenceStarters()
  }
}
