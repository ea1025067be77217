package vn.zendeto.vcompkeyboard

/**
 * Sub-mode của chế độ 4 stage:
 * - FULL_4S: đủ 4 stage (C1/C2/C3/C4).
 * - SKIP_C1: bỏ C1.
 * - SKIP_C2: bỏ C2.
 */
enum class FourStageSubMode {
    /**
     * Uses all four stages, C1 to C4.
     */
    FULL_4S,
    /**
     * C1 is skipped, leaving C2, C3 and C4.
     */
    SKIP_C1,
    /**
     * C2 is skipped, leaving C1, C3 and C4.
     */
    SKIP_C2;
}
