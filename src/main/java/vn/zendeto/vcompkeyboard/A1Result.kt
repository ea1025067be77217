package vn.zendeto.vcompkeyboard

/** A1 code of one syllable: the code, its three code characters, the capital-row flag, the table and the tone. */
data class A1Result(
    val a1: String,
    val c1: Char,
    val c2: Char,
    val c3: Char,
    val isUpper: Boolean,
    val table: Int,
    val tone: Int
)
