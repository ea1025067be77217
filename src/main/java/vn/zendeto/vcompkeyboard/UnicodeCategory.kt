/*
 * Groups Unicode symbol items under an id, an icon, and Vietnamese and English names.
 */
package vn.zendeto.vcompkeyboard

data class UnicodeCategory(
    val id: String, val nameVi: String, val nameEn: String,
    val icon: String, val items: List<UnicodeSymbolItem>
)
