package vn.zendeto.vcompkeyboard

// ══════════════════════════════════════════════════════════════════════════════
// UNICODE SYMBOL DATA
// ══════════════════════════════════════════════════════════════════════════════

data class UnicodeCategory(
    val id: String, val nameVi: String, val nameEn: String,
    val icon: String, val items: List<UnicodeSymbolItem>
)
