package vn.zendeto.vcompkeyboard

/**
 * Xóa mọi dấu chấm trong đoạn khớp (phần trước dấu `=`).
 */
internal object GeminiClientNormalizeInternationalFormulaBeforeEqClosure : (MatchResult) -> CharSequence {
    /**
     * All dots in the match are removed, so "1.234.5" becomes "12345". Other characters stay as
     * they are.
     */
    override fun invoke(m: MatchResult): CharSequence = m.value.replace(".", "")
}
