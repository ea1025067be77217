package vn.zendeto.vcompkeyboard

/**
 * Model Flash phát hiện được từ API.
 * @property name     Tên model.
 * @property version  Phiên bản model.
 * @property isLite   true nếu là bản lite.
 */
data class DiscoveredModel(
    val name: String,
    val version: Double,
    val isLite: Boolean,
)
