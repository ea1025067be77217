/*
 * Pairs a VCompNeighborEngine neighbor item with a root KeyDef.
 */
package vn.zendeto.vcompkeyboard

data class PetalHit(val item: VCompNeighborEngine.NeighborItem, val rootKey: KeyDef)
