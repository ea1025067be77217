package vn.zendeto.vcompkeyboard

/** Ứng viên launchpad: từ, tầng (bucket) và thứ hạng trong tầng. */
data class LaunchpadCandidate(
    val text: String,
    val bucket: Int,
    val rank: Int
)
