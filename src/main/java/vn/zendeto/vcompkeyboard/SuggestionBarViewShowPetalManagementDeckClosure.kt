/*
 * Serves as a one-shot chip-click handler while the petal deck is shown. It maps the clicked
 * chip's label to an action name, then puts the previous handler back.
 */
package vn.zendeto.vcompkeyboard

internal class SuggestionBarViewShowPetalManagementDeckClosure(
    private val centerChip: String?,
    private val onAction: (String) -> Unit,
    private val changeChip: String?,
    private val deleteChip: String?,
    private val view: SuggestionBarView,
    private val origOnChipClick: (String) -> Unit
) : (String) -> Unit {
    override fun invoke(clicked: String) {
        // Labels are compared by equality, and a null chip never matches. If two chips share a
        // label, the earlier branch wins. Any other click still restores the handler.
        if (clicked == centerChip) onAction("swap_center")
        else if (clicked == changeChip) onAction("change_symbol")
        else if (clicked == deleteChip) onAction("delete_petal")
        // Restore the chip handler that was active before the deck was shown
        view.setOnChipClick(origOnChipClick)
    }
}
