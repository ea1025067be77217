package vn.zendeto.vcompkeyboard

// ==================== Data classes ====================
data class PetalHit(val item: VCompNeighborEngine.NeighborItem, val rootKey: KeyDef)
