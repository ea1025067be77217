/*
 * Callback that stores a picked symbol as a custom petal under the captured root and direction,
 * then shows a notice naming it and reloads default suggestions.
 */
package vn.zendeto.vcompkeyboard

internal class VCompInputMethodServiceOnCreateInputViewEmptyPetalClosure(
    private val service: VCompInputMethodService,
    private val rootId: String,
    private val dir: String
) : (String, String) -> Unit {
    override fun invoke(pickedChar: String, pickedDesc: String) {
        val newPetal = SymbolPetal(pickedChar, pickedDesc)
        // Saving comes before the notice and the suggestion refresh.
        SymbolBloomManager.saveCustomPetal(service, rootId, dir, newPetal)
        service.suggestionView.showTemporaryNotice("✨ Đã gán \"$pickedChar\" vào cánh hoa", true)
        service.showDefaultOrSentenceStarters()
    }
}
