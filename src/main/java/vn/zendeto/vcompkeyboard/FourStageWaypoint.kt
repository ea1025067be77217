package vn.zendeto.vcompkeyboard

/** Điểm mốc 4 stage: x,y là toạ độ, label là text hiển thị, color là màu. */
data class FourStageWaypoint(val x: Float, val y: Float, val label: String, val color: Int)
