/*
 * Builds, once, a table giving letter keys and some digit keys up to eight directional neighbor
 * strings from the DataDictionary rhyme tables and two local maps. It also maps a grid cell or a
 * drag vector onto the same direction names. KEY_NEIGHBORS, getNeighborCoordinates and
 * getDirectionFromDelta share those names as their common keys.
 */
package vn.zendeto.vcompkeyboard

/**
 * Neighbor and direction mapping for VComp bloom UI.
 */
object VCompNeighborEngine {
    private val CONS_MAP: Map<Char, String> = mapOf(
        't' to "Th", 'r' to "Tr", 'c' to "Ch",
        'k' to "Kh", 'g' to "Gh",
        'n' to "Ng", 'h' to "Nh", 'p' to "Ph", 'q' to "Qu", 'l' to "Ngh",
        'd' to "đ"
    )

    /**
     * Supplies the "right" neighbor, and each of the six symbols comes from two letters; for
     * example, both 'k' and 's' give "/".
     */
    private val TONE_DISPLAY_MAP: Map<Char, String> = mapOf(
        'b' to "=", 'k' to "/", 'v' to "\\", 'l' to "?", 'q' to "~", 'd' to ".",
        'z' to "=", 's' to "/", 'f' to "\\", 'r' to "?", 'x' to "~", 'j' to "."
    )

    /**
     * type is "rhyme", "cons" or "tone" here; isUpper is true only for rhymes found through the
     * uppercase letter, and table names the source rhyme table: 1 base, 2 extra 1, 3 extra 2.
     */
    data class NeighborItem(
        val text: String,
        val type: String,
        val isUpper: Boolean = false,
        val table: Int = 1
    )

    private fun buildCanonicalKeyNeighbors(): Map<Char, Map<String, NeighborItem>> {
        val map: MutableMap<Char, Map<String, NeighborItem>> = LinkedHashMap()
        // A character's position in BASE60_MAPPING is the shared index into all three rhyme
        // tables.
        val b60List = DataDictionary.BASE60_MAPPING.toList()
        for (ch in 'a'..'z') {
            // Insertion order is kept, so directions read top_left, top, top_right, left, right,
            // bottom_left, bottom, bottom_right when present.
            val dirs: MutableMap<String, NeighborItem> = LinkedHashMap()
            val lowIdx = b60List.indexOf(ch)
            val upIdx = b60List.indexOf(ch.uppercaseChar())
            // A rhyme is kept only if the character is mapped, the table is long enough for
            // getOrNull to return a value, and the entry is not the "-" placeholder.
            val r1Low = if (lowIdx != -1 && DataDictionary.RHYMES_BASE.getOrNull(lowIdx) != "-") {
                DataDictionary.RHYMES_BASE.getOrNull(lowIdx)
            } else {
                null
            }
            val r2Low = if (lowIdx != -1 && DataDictionary.RHYMES_EXTRA_1.getOrNull(lowIdx) != "-") {
                DataDictionary.RHYMES_EXTRA_1.getOrNull(lowIdx)
            } else {
                null
            }
            val r3Low = if (lowIdx != -1 && DataDictionary.RHYMES_EXTRA_2.getOrNull(lowIdx) != "-") {
                DataDictionary.RHYMES_EXTRA_2.getOrNull(lowIdx)
            } else {
                null
            }
            val r1Up = if (upIdx != -1 && DataDictionary.RHYMES_BASE.getOrNull(upIdx) != "-") {
                DataDictionary.RHYMES_BASE.getOrNull(upIdx)
            } else {
                null
            }
            val r2Up = if (upIdx != -1 && DataDictionary.RHYMES_EXTRA_1.getOrNull(upIdx) != "-") {
                DataDictionary.RHYMES_EXTRA_1.getOrNull(upIdx)
            } else {
                null
            }
            val r3Up = if (upIdx != -1 && DataDictionary.RHYMES_EXTRA_2.getOrNull(upIdx) != "-") {
                DataDictionary.RHYMES_EXTRA_2.getOrNull(upIdx)
            } else {
                null
            }
            val cons = CONS_MAP[ch]
            val toneSymbol = TONE_DISPLAY_MAP[ch]
            // Uppercase rhymes fill the top row and lowercase rhymes fill the bottom row, with
            // table 1 left, table 3 middle and table 2 right.
            if (r1Up != null) dirs["top_left"] = NeighborItem(r1Up, "rhyme", isUpper = true, table = 1)
            if (r3Up != null) dirs["top"] = NeighborItem(r3Up, "rhyme", isUpper = true, table = 3)
            if (r2Up != null) dirs["top_right"] = NeighborItem(r2Up, "rhyme", isUpper = true, table = 2)
            if (cons != null) dirs["left"] = NeighborItem(cons, "cons")
            if (toneSymbol != null) dirs["right"] = NeighborItem(toneSymbol, "tone")
            if (r1Low != null) dirs["bottom_left"] = NeighborItem(r1Low, "rhyme", isUpper = false, table = 1)
            if (r3Low != null) dirs["bottom"] = NeighborItem(r3Low, "rhyme", isUpper = false, table = 3)
            if (r2Low != null) dirs["bottom_right"] = NeighborItem(r2Low, "rhyme", isUpper = false, table = 2)
            // Each letter gets an entry, even an empty map.
            map[ch] = dirs
        }
        // Only digits found in BASE60_MAPPING get an entry, with bottom-row rhymes only; table 2
        // goes to bottom and table 3 to bottom_right.
        for (dg in '0'..'9') {
            val idx = b60List.indexOf(dg)
            if (idx != -1) {
                val dirs: MutableMap<String, NeighborItem> = LinkedHashMap()
                val r1 = if (DataDictionary.RHYMES_BASE.getOrNull(idx) != "-") DataDictionary.RHYMES_BASE.getOrNull(idx) else null
                val r2 = if (DataDictionary.RHYMES_EXTRA_1.getOrNull(idx) != "-") DataDictionary.RHYMES_EXTRA_1.getOrNull(idx) else null
                val r3 = if (DataDictionary.RHYMES_EXTRA_2.getOrNull(idx) != "-") DataDictionary.RHYMES_EXTRA_2.getOrNull(idx) else null
                if (r1 != null) dirs["bottom_left"] = NeighborItem(r1, "rhyme", isUpper = false, table = 1)
                if (r2 != null) dirs["bottom"] = NeighborItem(r2, "rhyme", isUpper = false, table = 2)
                if (r3 != null) dirs["bottom_right"] = NeighborItem(r3, "rhyme", isUpper = false, table = 3)
                map[dg] = dirs
            }
        }
        return map
    }

    val KEY_NEIGHBORS: Map<Char, Map<String, NeighborItem>> = buildCanonicalKeyNeighbors()

    /**
     * Returns cells without bounds checks, so for r = 2, c = 0, left is (2, -1). Row 0 gets no top
     * directions.
     */
    fun getNeighborCoordinates(r: Int, c: Int): Map<String, Pair<Int, Int>> {
        if (r == 0) {
            return mapOf(
                "left" to (0 to c - 1),
                "right" to (0 to c + 1),
                "bottom_left" to (1 to c - 1),
                "bottom" to (1 to c),
                "bottom_right" to (1 to c + 1)
            )
        }
        return mapOf(
            "top_left" to (r - 1 to c - 1),
            "top" to (r - 1 to c),
            "top_right" to (r - 1 to c + 1),
            "left" to (r to c - 1),
            "right" to (r to c + 1),
            "bottom_left" to (r + 1 to c - 1),
            "bottom" to (r + 1 to c),
            "bottom_right" to (r + 1 to c + 1)
        )
    }

    fun getDirectionFromDelta(dx: Float, dy: Float, row: Int): String {
        // Gives degrees in (-180, 180], where positive dy means a positive angle, so 90 is bottom;
        // a zero vector gives 0, which is right.
        val angle = Math.atan2(dy.toDouble(), dx.toDouble()) * 180.0 / Math.PI
        // Row 0 uses five sectors, and angles outside (-45, 135], including most upward drags,
        // return left; dx = 1, dy = 1 gives 45 and returns right.
        if (row == 0) {
            return when {
                angle > -45 && angle <= 45 -> "right"
                angle > 45 && angle <= 75 -> "bottom_right"
                angle > 75 && angle <= 105 -> "bottom"
                angle > 105 && angle <= 135 -> "bottom_left"
                else -> "left"
            }
        }
        // Eight 45-degree sectors are used, so the same 45 returns bottom_right; 157.5 and above,
        // or below -157.5, returns left.
        return when {
            angle >= -22.5 && angle < 22.5 -> "right"
            angle >= 22.5 && angle < 67.5 -> "bottom_right"
            angle >= 67.5 && angle < 112.5 -> "bottom"
            angle >= 112.5 && angle < 157.5 -> "bottom_left"
            angle >= -67.5 && angle < -22.5 -> "top_right"
            angle >= -112.5 && angle < -67.5 -> "top"
            angle >= -157.5 && angle < -112.5 -> "top_left"
            else -> "left"
        }
    }
}
