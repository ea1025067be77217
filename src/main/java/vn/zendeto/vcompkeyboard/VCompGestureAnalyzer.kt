/*
 * Turns a finger swipe path on the keyboard into a word and a description of the gesture, or null
 * when no reading fits. Cumulative arc length and turn angles along the path locate turning
 * corners, and a keyFinder callback maps screen points to key labels. resolveSwipeGesture tries
 * its stages in a fixed order and returns at the first one that yields a word: a loop on one key,
 * a row-4 or flank launch with a lexicon search, corner-based 3-key decoding, local loop checks,
 * compound words, transit keys and finally a curved 2-key decode. Candidate words are checked by
 * VCompEngine and ranked with DataDictionary word ranks and NextWordPredictor bigram scores. The
 * object holds only read-only lookup tables, so calls share no mutable state.
 */
package vn.zendeto.vcompkeyboard

import android.graphics.PointF
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

object VCompGestureAnalyzer {

    // Tone number carried by each key when it is used as the tone key of a curved 2-key swipe.
    private val TONE_KEYS = mapOf(
        'z' to 0, 's' to 1, 'f' to 2, 'r' to 3, 'x' to 4, 'j' to 5,
        'b' to 0, 'k' to 1, 'v' to 2, 'l' to 3, 'q' to 4, 'd' to 5,
        '0' to 0, '1' to 1, '2' to 2, '3' to 3, '4' to 4, '5' to 5,
        'a' to 0, 'e' to 1, 'i' to 2, 'o' to 3, 'u' to 4, 'y' to 5,
        'c' to 0, 'g' to 1, 'h' to 2, 'm' to 3, 'n' to 4, 'w' to 5,
        '6' to 0, '7' to 1, '8' to 2, '9' to 3, 't' to 4, 'p' to 5
    )

    // Rhyme (or initial) fragment associated with each key for visual 2-key decoding.
    private val KEY_TL = mapOf(
        "1" to "y\u00ea", "2" to "oat", "3" to "\u00ea",
        "4" to "\u01b0\u01a1u", "5" to "\u00e2u", "6" to "\u01b0\u01a1",
        "7" to "oai", "8" to "o\u0103", "9" to "\u00e2y",
        "0" to "\u00f4", "q" to "Qu", "w" to "\u01b0",
        "e" to "\u00eau", "r" to "Tr", "t" to "Th",
        "y" to "y\u00eau", "u" to "u", "i" to "i", "o" to "o",
        "p" to "Ph", "a" to "a", "s" to "\u01b0\u01a1ng",
        "d" to "\u0111", "f" to "\u01b0\u01a1n", "g" to "Gh",
        "h" to "Nh", "j" to "eo", "k" to "Kh", "l" to "oi",
        "z" to "\u01b0a", "x" to "\u01a1i", "c" to "Ch",
        "v" to "ia", "b" to "uy", "n" to "Ng", "m" to "u\u00f4i"
    )

    // SWIPE FORGIVENESS: Adjacent keys on QWERTY.
    val ADJACENT_NEIGHBORS = mapOf(
        '1' to listOf('2','q','w'), '2' to listOf('1','3','q','w','e'), '3' to listOf('2','4','w','e','r'),
        '4' to listOf('3','5','e','r','t'), '5' to listOf('4','6','r','t','y'), '6' to listOf('5','7','t','y'),
        '7' to listOf('6','8','y','u'), '8' to listOf('7','9','u','i'), '9' to listOf('8','0','i','o','p'),
        '0' to listOf('9','o','p'),

        'q' to listOf('w','a'), 'w' to listOf('q','e','s','a'), 'e' to listOf('w','r','d','s'), 'r' to listOf('e','t','f','d'),
        't' to listOf('r','y','g','f'), 'y' to listOf('t','u','h','g'), 'u' to listOf('y','i','j','h'), 'i' to listOf('u','o','k','j'),
        'o' to listOf('i','p','l','k'), 'p' to listOf('o','l'),

        'a' to listOf('q','w','s','z'), 's' to listOf('w','e','a','d','z','x'), 'd' to listOf('e','r','s','f','x','c'),
        'f' to listOf('r','t','d','g','c','v'), 'g' to listOf('t','y','f','h','v','b'), 'h' to listOf('y','u','g','j','b','n'),
        'j' to listOf('u','i','h','k','n','m'), 'k' to listOf('i','o','j','l','m'), 'l' to listOf('o','p','k'),

        'z' to listOf('a','s','x'), 'x' to listOf('z','s','d','c'), 'c' to listOf('x','d','f','v'),
        'v' to listOf('c','f','g','b'), 'b' to listOf('v','g','h','n'), 'n' to listOf('b','h','j','m'), 'm' to listOf('n','j','k')
    )

    /**
     * Counts the vowel letters (a, e, i, o, u, y) of the word after its accents are removed.
     */
    fun countVowelCharacters(word: String): Int {
        // Counting runs on the lowercased unaccented form and treats 'y' as a vowel; for example
        // "anh" counts 1 and "yeu" counts 3.
        val unacc = DataDictionary.removeAccents(word).lowercase()
        return unacc.count { it in "aeiouy" }
    }

    /**
     * A turning point on a path: angleDeg is the angle between the incoming and outgoing
     * directions (0 means straight on, 180 a full reversal), and distFromStart is the arc length
     * from the first point.
     */
    data class CornerInfo(val point: PointF, val angleDeg: Float, val distFromStart: Float)

    /**
     * For each point, measures the angle between the chord from the point about windowPx of arc
     * behind it and the chord to the point about windowPx ahead. Local maxima of at least 32
     * degrees become corners, spaced at least 1.2 windows apart along the arc, and the result is
     * ordered sharpest first.
     */
    fun findTurningCorners(pts: List<PointF>, windowPx: Float = 22f): List<CornerInfo> {
        /**
         * Fewer than 8 points are too few to form two measurable arms, so no corners are reported.
         */
        if (pts.size < 8) return emptyList()
        /**
         * dists[i] is the arc length from pts[0] to pts[i]; it never decreases, which lets the
         * window walks below compare arc distances directly.
         */
        val dists = FloatArray(pts.size)
        dists[0] = 0f
        for (i in 1 until pts.size) {
            dists[i] = dists[i - 1] + hypot((pts[i].x - pts[i - 1].x).toDouble(), (pts[i].y - pts[i - 1].y).toDouble()).toFloat()
        }
        val totalLen = dists.last()
        /**
         * Paths shorter than 30px of arc are treated as having no corners.
         */
        if (totalLen < 30f) return emptyList()

        data class Score(val index: Int, val point: PointF, val angleDeg: Float, val distFromStart: Float)
        val scores = mutableListOf<Score>()

        for (i in pts.indices) {
            val curD = dists[i]
            // Points within 0.7 windows of either end are skipped, so both arms have some length;
            // with the default 22px window the first and last 15.4px of arc are ignored.
            if (curD < windowPx * 0.7f || (totalLen - curD) < windowPx * 0.7f) continue

            var iPrev = i
            // Walks back until the arc distance reaches windowPx or index 0 is hit, so iPrev is
            // the nearest point at least a window behind, or the first point.
            while (iPrev > 0 && (curD - dists[iPrev]) < windowPx) iPrev--
            var iNext = i
            // Same walk forward, stopping at the last point if the path ends first.
            while (iNext < pts.size - 1 && (dists[iNext] - curD) < windowPx) iNext++

            val dx1 = pts[i].x - pts[iPrev].x
            val dy1 = pts[i].y - pts[iPrev].y
            val dx2 = pts[iNext].x - pts[i].x
            val dy2 = pts[iNext].y - pts[i].y

            val l1 = hypot(dx1.toDouble(), dy1.toDouble()).toFloat()
            val l2 = hypot(dx2.toDouble(), dy2.toDouble()).toFloat()
            // Arms under 4px (for example a run of points on one spot) give an unstable direction
            // and would divide by near zero, so the point is not scored.
            if (l1 < 4f || l2 < 4f) continue

            // Cosine of the turn angle; rounding can push it slightly beyond [-1, 1], which would
            // make acos return NaN, hence the clamp on the next line.
            val dot = (dx1 * dx2 + dy1 * dy2) / (l1 * l2)
            val angleRad = acos(max(-1.0, min(1.0, dot.toDouble())))
            // Example: arms (10,0) then (0,10) give a cosine of 0, so 90 degrees; two arms in the
            // same direction give 0 degrees.
            val angleDeg = (180.0 * angleRad / PI).toFloat()

            scores.add(Score(i, pts[i], angleDeg, curD))
        }

        val peaks = mutableListOf<CornerInfo>()
        /**
         * Only entries with a scored neighbour on both sides are tested, so the first and last
         * scored points can never be peaks. Neighbours in scores need not be adjacent path points,
         * because skipped points leave gaps.
         */
        for (j in 1 until scores.size - 1) {
            val curr = scores[j]
            // A peak must reach 32 degrees and be at least as sharp as both neighbours; a flat run
            // of equal angles yields several candidates that the spacing check then thins.
            if (curr.angleDeg >= 32f && curr.angleDeg >= scores[j-1].angleDeg && curr.angleDeg >= scores[j+1].angleDeg) {
                // Candidates are visited in path order, so within 1.2 windows (26.4px at the
                // default) the earlier one along the path is kept even if a later one is sharper.
                val tooClose = peaks.any { Math.abs(it.distFromStart - curr.distFromStart) < windowPx * 1.2f }
                if (!tooClose) {
                    peaks.add(CornerInfo(curr.point, curr.angleDeg, curr.distFromStart))
                }
            }
        }
        /**
         * Sharpest first; callers that need path order sort again.
         */
        return peaks.sortedByDescending { it.angleDeg }
    }

    /**
     * Finds turning corners using a stricter, salientThreshold-based validation (42°+ default).
     */
    fun findSalientTurningCorners(pts: List<PointF>, windowPx: Float = 20f, minSalientAngle: Float = 42f): List<CornerInfo> {
        if (pts.size < 8) return emptyList()
        // Uses a 20px window by default, slightly tighter than findTurningCorners' own default.
        val rawPeaks = findTurningCorners(pts, windowPx)
        if (rawPeaks.isEmpty()) return emptyList()

        // rawPeaks is non-empty here, so maxOfOrNull returns a value and the 0f fallback is not
        // reached.
        val maxAngleFound = rawPeaks.maxOfOrNull { it.angleDeg } ?: 0f

        // Adaptive salient threshold to accommodate different curvature amplitudes
        val effectiveThreshold = when {
            maxAngleFound >= 90f -> max(minSalientAngle, 48f)
            maxAngleFound >= 65f -> max(minSalientAngle, 42f)
            else -> 32f
        }

        val pStart = pts.first()
        val pEnd = pts.last()
        val lineDx = pEnd.x - pStart.x
        val lineDy = pEnd.y - pStart.y
        val lineLen = hypot(lineDx.toDouble(), lineDy.toDouble()).toFloat()

        return rawPeaks.filter { p ->
            if (p.angleDeg < effectiveThreshold) return@filter false

            if (lineLen > 30f) {
                // Active drawing: use line deviation to block human hand jitter
                val dev = Math.abs(p.point.x * lineDy - p.point.y * lineDx + pEnd.x * pStart.y - pEnd.y * pStart.x) / lineLen
                // Only soft corners (under 60 degrees) lying within 10px of the chord are dropped;
                // sharper corners survive however close to the chord they are. With a chord of
                // 30px or less no deviation test is applied.
                if (p.angleDeg < 60f && dev < 10f) return@filter false
            }
            true
        }.sortedBy { it.distFromStart } // Sort chronologically for sequence reading!
    }

    /**
     * Picks the single most important corner by weighting sharpness with distance from the chord.
     * When findTurningCorners finds nothing, it falls back to the point farthest from the
     * start-end line, but only if that chord exceeds 30px and the point is more than 16px off it;
     * that fallback is reported with a fixed 45-degree angle.
     */
    fun findPrimaryTurningApex(pts: List<PointF>, windowPx: Float = 20f): CornerInfo? {
        if (pts.size < 8) return null
        val peaks = findTurningCorners(pts, windowPx)
        
        val pStart = pts.first()
        val pEnd = pts.last()
        val lineDx = pEnd.x - pStart.x
        val lineDy = pEnd.y - pStart.y
        val lineLen = hypot(lineDx.toDouble(), lineDy.toDouble()).toFloat()

        if (peaks.isEmpty()) {
            if (lineLen > 30f) {
                var maxDev = 0f
                var bestPt: PointF? = null
                var bestDist = 0f
                var curDist = 0f
                for (i in 1 until pts.size) {
                    val p = pts[i]
                    // curDist accumulates arc length in the same way as findTurningCorners, so
                    // bestDist can be used like distFromStart.
                    curDist += hypot((p.x - pts[i - 1].x).toDouble(), (p.y - pts[i - 1].y).toDouble()).toFloat()
                    val dev = Math.abs(p.x * lineDy - p.y * lineDx + pEnd.x * pStart.y - pEnd.y * pStart.x) / lineLen
                    if (dev > maxDev) {
                        maxDev = dev
                        bestPt = p
                        bestDist = curDist
                    }
                }
                // A bulge of 16px or less is not treated as an apex, and null is returned.
                if (maxDev > 16f && bestPt != null) {
                    return CornerInfo(bestPt, 45f, bestDist)
                }
            }
            return null
        }

        var bestPeak: CornerInfo? = null
        var bestScore = -1f
        for (p in peaks) {
            // Compute deviation weight along line to prioritize physical bulges over zigzags
            val dev = if (lineLen > 25f) {
                Math.abs(p.point.x * lineDy - p.point.y * lineDx + pEnd.x * pStart.y - pEnd.y * pStart.x) / lineLen
            } else {
                0f
            }
            // Score = angle sharpness * (1 + distance factor)
            val score = p.angleDeg * (1f + dev / 25f)
            if (score > bestScore) {
                bestScore = score
                bestPeak = p
            }
        }
        return bestPeak
    }

    /**
     * Returns the first result produced by the ordered stages below, or null. keyFinder maps a
     * screen point to a key label or null; startRow and startCol default to -1, which leaves the
     * row-4 and flank launch branch off unless the end key is a letter and the row is 4.
     * keysCrossed is merged into the crossed letters only in that branch. prevWord feeds bigram
     * scoring and secondPrevWord is used in place of it in overwrite mode.
     */
    fun resolveSwipeGesture(
        pathPoints: List<PointF>,
        startKey: String,
        currentBuffer: String = "",
        keyFinder: (Float, Float) -> String?,
        startRow: Int = -1,
        startCol: Int = -1,
        keysCrossed: List<String> = emptyList(),
        prevWord: String = "",
        secondPrevWord: String = ""
    ): SwipeAnalysisResult? {
        // A lexicon candidate in the launch branch: unaccCode is the unaccented dictionary key the
        // word came from, and rank is its dictionary rank, used to break score ties.
        data class ScoredCandidate(val word: String, val unaccCode: String, val score: Float, val rank: Int)
        // A 3-key decode from a corner; isExact is true only when the start, middle and end were
        // all the real keys rather than neighbours, and apexPoint and cornerAngle come from the
        // corner that produced midKey.
        data class CornerCandidate(
            val word: String,
            val system: String,
            val midKey: String,
            val isExact: Boolean,
            val score: Float,
            val rank: Int,
            val apexPoint: PointF,
            val cornerAngle: Float
        )
        // A 3-key decode whose middle key was one of the keys crossed in transit.
        data class TransitEval(val word: String, val system: String, val midCand: String, val score: Float, val rank: Int)

        // A pinned length wins over everything; a flank start accepts 2 letters or more; zone 1
        // wants exactly 2, zone 2 exactly 3, and any other zone 4 or more. Example: a swipe
        // starting in column 5 (zone 2) only matches 3-letter keys.
        fun isLenMatch(pinnedLength: Int?, isFlankStart: Boolean, launchZone: Int, len: Int): Boolean {
            return when {
                pinnedLength != null -> len == pinnedLength
                isFlankStart -> len >= 2
                launchZone == 1 -> len == 2
                launchZone == 2 -> len == 3
                else -> len >= 4
            }
        }

        // Returns (|signed winding|, total absolute curvature) in radians.
        fun calculateCurvatures(pts: List<PointF>): Pair<Float, Float> {
            // Fewer than 4 points give zero curvature, so short local runs in the loop checks
            // never count as loops.
            if (pts.size < 4) return Pair(0f, 0f)
            var signed = 0f
            var absCurv = 0f
            for (i in 1 until pts.size - 1) {
                val v1x = pts[i].x - pts[i - 1].x
                val v1y = pts[i].y - pts[i - 1].y
                val v2x = pts[i + 1].x - pts[i].x
                val v2y = pts[i + 1].y - pts[i].y
                val cross = v1x * v2y - v1y * v2x
                val dot = v1x * v2x + v1y * v2y
                // atan2(cross, dot) is the signed turn between consecutive segments, within [-pi,
                // pi]; one full circle sums to about 2pi (6.28), so the 6.5 thresholds used below
                // need slightly more than one full turn. Repeated points give zero vectors and
                // atan2(0, 0) returns 0, so they add nothing.
                val dAngle = atan2(cross.toDouble(), dot.toDouble()).toFloat()
                signed += dAngle
                absCurv += abs(dAngle)
            }
            return Pair(abs(signed), absCurv)
        }

        // A single point or an empty start key cannot form a gesture.
        if (pathPoints.size < 2 || startKey.isEmpty()) return null
        val pStart = pathPoints.first()
        val pEnd = pathPoints.last()

        // A path ending off every key is read as ending on the start key.
        val endKey = keyFinder(pEnd.x, pEnd.y) ?: startKey
        if (endKey.isEmpty()) return null

        val chordDx = pEnd.x - pStart.x
        val chordDy = pEnd.y - pStart.y
        val chordDist = hypot(chordDx.toDouble(), chordDy.toDouble()).toFloat()
        var pathLen = 0f
        for (i in 1 until pathPoints.size) {
            pathLen += hypot((pathPoints[i].x - pathPoints[i - 1].x).toDouble(), (pathPoints[i].y - pathPoints[i - 1].y).toDouble()).toFloat()
        }
        // Less than 22px of total movement is treated as no swipe.
        if (pathLen < 22f) return null

        var totalAbsCurvature = 0f
        var signedWinding = 0f
        // The same sums as calculateCurvatures: the absolute sum grows with every wiggle, while
        // the signed sum keeps only net rotation, so a zigzag has a large absolute sum but a small
        // signed one.
        for (i in 1 until pathPoints.size - 1) {
            val v1x = pathPoints[i].x - pathPoints[i - 1].x
            val v1y = pathPoints[i].y - pathPoints[i - 1].y
            val v2x = pathPoints[i + 1].x - pathPoints[i].x
            val v2y = pathPoints[i + 1].y - pathPoints[i].y
            val cross = v1x * v2y - v1y * v2x
            val dot = v1x * v2x + v1y * v2y
            val dAngle = atan2(cross.toDouble(), dot.toDouble()).toFloat()
            totalAbsCurvature += abs(dAngle)
            signedWinding += dAngle
        }
        val totalSignedWinding = abs(signedWinding)

        // Bounding box of the path relative to its start point
        var minDx = 0f
        var maxDx = 0f
        var minDy = 0f
        var maxDy = 0f
        var maxDistFromStart = 0f
        for (p in pathPoints) {
            val dX = p.x - pStart.x
            val dY = p.y - pStart.y
            if (dX < minDx) minDx = dX
            if (dX > maxDx) maxDx = dX
            if (dY < minDy) minDy = dY
            if (dY > maxDy) maxDy = dY
            val d = hypot(dX.toDouble(), dY.toDouble()).toFloat()
            if (d > maxDistFromStart) maxDistFromStart = d
        }
        // True when the path reaches more than 12px on both sides of the start along x, or along
        // y.
        val hasOppositeLobes = (minDx < -12f && maxDx > 12f) || (minDy < -12f && maxDy > 12f)
        // Every point stays within 160px of the start.
        val isLocalToStart = maxDistFromStart < 160f
        // A figure eight cancels its own net winding, so the absolute curvature is accepted
        // instead when it comes with opposite lobes or the swipe returns to its start key.
        val isDoubleLoopOrFigure8 = totalSignedWinding >= 6.5f ||
                (totalAbsCurvature >= 6.5f && (hasOppositeLobes || startKey == endKey))

        // A double loop around the start key means the same key three times
        if (isLocalToStart && pathLen >= 60f && (chordDist < 55f || startKey == endKey) && isDoubleLoopOrFigure8) {
            // The loop reading is used only if it decodes to a valid word; otherwise the later
            // stages still run.
            val resTriple = decode3Key(startKey, startKey, startKey)
            if (resTriple != null && VCompEngine.isValidVietnameseWord(resTriple.first)) {
                return SwipeAnalysisResult(
                    listOf(startKey, startKey, startKey), GestureType.THREE_KEY, resTriple.first, resTriple.second,
                    alternates = listOf(resTriple.first)
                )
            }
        }

        // Returning to the start key with a chord under 25px, and no loop reading above, is
        // treated as no gesture.
        if (startKey == endKey && chordDist < 25f) return null
        // A short chord with a short path is treated as jitter.
        if (chordDist < 18f && pathLen < 45f) return null

        // Chord over arc length: 1 for a straight stroke, lower as the path bends; for example an
        // 80px chord on a 100px path gives 0.8. pathLen is at least 22 here.
        val straightness = if (pathLen > 0f) chordDist / pathLen else 1f
        // Salient corners in path order; the later stages all read from this list.
        val chronoCorners = findSalientTurningCorners(pathPoints)

        // Sample the path densely (about every 12px) and record each distinct key passed over
        val denseCrossed = mutableListOf<String>()
        var lastDenseKey: String? = null
        for (i in pathPoints.indices) {
            val p = pathPoints[i]
            // The first point is looked up directly; every later segment is sampled from just
            // after its start up to and including its end.
            if (i == 0) {
                val k = keyFinder(p.x, p.y)?.lowercase()
                if (!k.isNullOrEmpty() && k != lastDenseKey) {
                    denseCrossed.add(k)
                    lastDenseKey = k
                }
            } else {
                val pPrev = pathPoints[i - 1]
                // Segment length over 12px, rounded down, with at least one step; a 30px segment
                // gives 2 samples at 15px and 30px.
                val steps = max(1, (hypot((p.x - pPrev.x).toDouble(), (p.y - pPrev.y).toDouble()).toFloat() / 12f).toInt())
                for (s in 1..steps) {
                    val sx = pPrev.x + (p.x - pPrev.x) * (s.toFloat() / steps)
                    val sy = pPrev.y + (p.y - pPrev.y) * (s.toFloat() / steps)
                    val k = keyFinder(sx, sy)?.lowercase()
                    // Keys are lowercased and only consecutive repeats are dropped, so leaving a
                    // key and coming back records it twice, for example a, s, a.
                    if (!k.isNullOrEmpty() && k != lastDenseKey) {
                        denseCrossed.add(k)
                        lastDenseKey = k
                    }
                }
            }
        }

        // A flank start begins at row 0, column 0 or 11, and moves down the screen by more than
        // 15px (screen y grows downward).
        val isFlankStart = startRow == 0 && (startCol == 0 || startCol == 11) && pEnd.y - pStart.y > 15f
        // Row 4 counts as a launchpad when the swipe rises more than 15px or ends on a single
        // letter key; flank starts take this branch too.
        val isRow4Launchpad = (startRow == 4 &&
                (pStart.y - pEnd.y > 15f || (endKey.length == 1 && endKey[0].isLetter()))) || isFlankStart

        if (isRow4Launchpad) {
            val row0Digits = setOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0")
            val activeModifiers = mutableSetOf<String>()
            // The starting column already sets one of the two flank flags; the symbol keys checked
            // below can set them as well.
            var hasLeftFlankLock = isFlankStart && startCol == 0
            var hasRightFlankVowelToggle = isFlankStart && startCol == 11

            // Modifiers and flags are gathered from three sources: keys under corners, the end
            // key, and every densely crossed key. The set keeps each digit once.
            for (c in chronoCorners) {
                val k = keyFinder(c.point.x, c.point.y) ?: continue
                if (k in row0Digits) activeModifiers.add(k)
                if (k == ":" || k == "\u00b0") hasLeftFlankLock = true
                if (k == "000" || k == "\u20ab") hasRightFlankVowelToggle = true
            }
            if (endKey in row0Digits) activeModifiers.add(endKey)
            if (endKey == ":" || endKey == "\u00b0") hasLeftFlankLock = true
            if (endKey == "000" || endKey == "\u20ab") hasRightFlankVowelToggle = true
            for (k in denseCrossed) {
                if (k in row0Digits) activeModifiers.add(k)
                if (k == ":" || k == "\u00b0") hasLeftFlankLock = true
                if (k == "000" || k == "\u20ab") hasRightFlankVowelToggle = true
            }

            val row0Modifiers = activeModifiers.toSet()
            // mutableSetOf keeps insertion order, so the first modifier is the first digit found:
            // corners first, then the end key, then crossed keys.
            val row0Modifier = row0Modifiers.firstOrNull()
            // Overwrite mode needs a flank start plus at least one digit or flag; a row-4 start
            // never sets it.
            val isOverwrite = isFlankStart && (row0Modifiers.isNotEmpty() || hasLeftFlankLock || hasRightFlankVowelToggle)

            // Launch zone selects the expected word length when no length is pinned
            val launchZone = when {
                // The flank value is not used for length, because isLenMatch tests isFlankStart
                // before the zone. Columns 0 to 3 give zone 1, columns 4 to 6 zone 2, and the rest
                // zone 3.
                isFlankStart -> 3
                startCol in 0..3 -> 1
                startCol in 4..6 -> 2
                else -> 3
            }

            // The first corner lying on a key that parses to a number from 0 to 9; keys that do
            // not parse are skipped.
            val cornerDigit = chronoCorners
                .mapNotNull { keyFinder(it.point.x, it.point.y)?.toIntOrNull() }
                .firstOrNull { it in 1..9 || it == 0 }
            val crossedDigit = denseCrossed.firstNotNullOfOrNull { k ->
                k.toIntOrNull()?.takeIf { it in 1..9 || it == 0 }
            }
            // A digit crossed from row 4 pins the word length ("0" means 10)
            val pinnedLength: Int? = if (!isFlankStart && startRow == 4) {
                // A corner digit takes precedence over a crossed digit; with neither, d is null
                // and no length is pinned. Example: "3" pins 3 letters and "0" pins 10.
                val d = cornerDigit ?: crossedDigit
                if (d == 0) 10 else d
            } else {
                null
            }

            val cleanCrossed = mutableListOf<String>()
            // Dense crossings come first and the caller's keysCrossed are appended after them.
            // Only single letters are kept, lowercased, with consecutive repeats collapsed: q, 1,
            // w, w, e becomes q, w, e.
            for (k in denseCrossed + keysCrossed) {
                val low = k.lowercase()
                if (low.length == 1 && low[0].isLetter()) {
                    if (cleanCrossed.isEmpty() || cleanCrossed.last() != low) {
                        cleanCrossed.add(low)
                    }
                }
            }

            // The end key if it is a letter, else the last crossed letter, else empty. With an
            // empty endChar the lexicon scan below accepts no word.
            val endChar = if (endKey.length == 1 && endKey[0].isLetter()) {
                endKey.lowercase()
            } else {
                cleanCrossed.lastOrNull() ?: ""
            }

            val cornerChars = mutableListOf<String>()
            for (c in chronoCorners) {
                val kMid = keyFinder(c.point.x, c.point.y)?.lowercase() ?: continue
                // A corner within 28px of arc before the end that lies on the end letter is the
                // end itself, not a middle letter.
                val isAtVeryEnd = pathLen - c.distFromStart < 28f && kMid == endChar
                if (kMid.length == 1 && kMid[0].isLetter() && !isAtVeryEnd) {
                    if (cornerChars.isEmpty() || cornerChars.last() != kMid) {
                        cornerChars.add(kMid)
                    }
                }
            }

            var maxDev = 0f
            var peakPoint: PointF? = null
            val lineDx = pEnd.x - pStart.x
            val lineDy = pEnd.y - pStart.y
            val lineLen = hypot(lineDx.toDouble(), lineDy.toDouble()).toFloat()
            if (lineLen > 25f) {
                for (p in pathPoints) {
                    val dev = abs(p.x * lineDy - p.y * lineDx + pEnd.x * pStart.y - pEnd.y * pStart.x) / lineLen
                    if (dev > maxDev) {
                        maxDev = dev
                        peakPoint = p
                    }
                }
            }
            if (maxDev > 10f && peakPoint != null) {
                val distToEnd = hypot((peakPoint.x - pEnd.x).toDouble(), (peakPoint.y - pEnd.y).toDouble()).toFloat()
                keyFinder(peakPoint.x, peakPoint.y)?.lowercase()?.takeIf {
                    it.length == 1 && it[0].isLetter() && (it != endChar || distToEnd > 28f)
                }
            }

            // Letter key at the point farthest from the start-end chord
            val apexChar = run {
                val apexDx = pEnd.x - pStart.x
                val apexDy = pEnd.y - pStart.y
                val apexLen = hypot(apexDx.toDouble(), apexDy.toDouble()).toFloat()
                // A chord under 25px has no meaningful perpendicular, so there is no apex.
                if (apexLen < 25f) {
                    ""
                } else {
                    var maxApexDev = 0f
                    var best = ""
                    for (pt in pathPoints) {
                        val dev = abs(pt.x * apexDy - pt.y * apexDx + pEnd.x * pStart.y - pEnd.y * pStart.x) / apexLen
                        // Only points over letter keys can raise the maximum, so when the farthest
                        // point is over a non-letter key the farthest letter point wins instead.
                        if (dev > maxApexDev) {
                            val k = keyFinder(pt.x, pt.y)?.lowercase()
                            if (!k.isNullOrEmpty() && k.length == 1 && k[0].isLetter()) {
                                maxApexDev = dev
                                best = k
                            }
                        }
                    }
                    // The apex letter counts only when it lies more than 8px off the chord.
                    if (maxApexDev > 8f) best else ""
                }
            }

            val firstCornerChar = cornerChars.firstOrNull() ?: ""
            val firstCrossedLetter = cleanCrossed.firstOrNull() ?: ""
            val secondCrossedLetter = cleanCrossed.getOrNull(1) ?: ""
            // Primary start letters score higher than fallback ones in the lexicon scan. The
            // source order is: first corner letter, else apex letter, else first crossed letter.
            val primaryStartCandidates = mutableSetOf<String>()
            val fallbackStartCandidates = mutableSetOf<String>()
            if (firstCornerChar.isNotEmpty()) {
                primaryStartCandidates.add(firstCornerChar)
                if (apexChar.isNotEmpty() && apexChar != firstCornerChar) {
                    fallbackStartCandidates.add(apexChar)
                }
                if (firstCrossedLetter.isNotEmpty() && firstCrossedLetter != firstCornerChar) {
                    fallbackStartCandidates.add(firstCrossedLetter)
                }
            } else if (apexChar.isNotEmpty()) {
                primaryStartCandidates.add(apexChar)
                if (firstCrossedLetter.isNotEmpty() && firstCrossedLetter != apexChar) {
                    fallbackStartCandidates.add(firstCrossedLetter)
                }
                if (secondCrossedLetter.isNotEmpty() && secondCrossedLetter != apexChar && secondCrossedLetter != endChar) {
                    // The second crossed letter becomes a fallback only when it is a listed
                    // neighbour of the apex letter; for example apex g and second letter h
                    // qualifies.
                    val isNearApex = ADJACENT_NEIGHBORS[apexChar.firstOrNull() ?: ' ']?.contains(secondCrossedLetter[0]) == true
                    if (isNearApex) {
                        fallbackStartCandidates.add(secondCrossedLetter)
                    }
                }
            } else {
                if (firstCrossedLetter.isNotEmpty()) {
                    primaryStartCandidates.add(firstCrossedLetter)
                }
                if (secondCrossedLetter.isNotEmpty() && secondCrossedLetter != endChar) {
                    // With no corner or apex, the second crossed letter also becomes primary when
                    // it neighbours the first and is not the end letter; both are empty when
                    // nothing was crossed.
                    val isNearFirst = ADJACENT_NEIGHBORS[firstCrossedLetter.firstOrNull() ?: ' ']?.contains(secondCrossedLetter[0]) == true
                    if (isNearFirst) {
                        primaryStartCandidates.add(secondCrossedLetter)
                    }
                }
            }

            // With a pinned length, the start letter is the corner letter, else the apex letter,
            // else a crossed letter; it may still end up null.
            val pinnedStartChar: String? = if (pinnedLength != null) {
                when {
                    firstCornerChar.isNotEmpty() -> firstCornerChar
                    apexChar.isNotEmpty() -> apexChar
                    else -> {
                        // Last letter crossed before the length digit ("0" for 10)
                        val digitIdx = denseCrossed.indexOf((pinnedLength % 10).toString())
                        // Example: crossed s, 3, d with length 3 pinned finds the digit at index 1
                        // and takes s. If the digit is first or was not crossed (it came from a
                        // corner), the first crossed letter is used.
                        if (digitIdx > 0) {
                            denseCrossed.subList(0, digitIdx).lastOrNull { it.length == 1 && it[0].isLetter() }
                        } else {
                            cleanCrossed.firstOrNull()
                        }
                    }
                }
            } else {
                null
            }
            if (pinnedStartChar != null) {
                primaryStartCandidates.add(pinnedStartChar)
            }

            // Neighbours of every primary start letter, used for the weakest start match.
            val startNeighbors = primaryStartCandidates
                .flatMap { ADJACENT_NEIGHBORS[it[0]] ?: emptyList() }
                .map { it.toString() }
                .toSet()
            val endNeighbors = if (endChar.isNotEmpty()) ADJACENT_NEIGHBORS[endChar[0]] ?: emptyList() else emptyList()

            // Shorthand needs a start and an end letter. There are three routes: a pinned length;
            // a nearly straight, cornerless stroke from zone 2 or 3; or a single corner followed
            // by a nearly straight run to the end.
            var straightStartChar: String? = null
            var straightEndChar: String? = null
            if (pinnedLength != null && pinnedStartChar != null && endChar.isNotEmpty()) {
                straightStartChar = pinnedStartChar
                straightEndChar = endChar
            } else if (launchZone in 2..3 && endChar.isNotEmpty()) {
                // Requires straightness of at least 0.82, at least 35px of path, and a first
                // crossed letter different from the end letter.
                if (cornerChars.isEmpty() && straightness >= 0.82f && cleanCrossed.isNotEmpty() &&
                    cleanCrossed.first() != endChar && pathLen >= 35f) {
                    straightStartChar = cleanCrossed.first()
                    straightEndChar = endChar
                } else if (chronoCorners.size == 1 && cornerChars.isNotEmpty()) {
                    val cornerPt = chronoCorners[0].point
                    val distFromCornerToEnd = hypot((pEnd.x - cornerPt.x).toDouble(), (pEnd.y - cornerPt.y).toDouble()).toFloat()
                    val cChar = cornerChars[0]
                    if (cChar != endChar && distFromCornerToEnd >= 25f) {
                        val cornerDistFromStart = chronoCorners[0].distFromStart
                        val remainingPathLen = pathLen - cornerDistFromStart
                        // Straightness of the part after the corner; for example 100px of
                        // remaining arc with an 80px chord gives 0.8, which passes the 0.78 bar.
                        val segmentStraightness = if (remainingPathLen > 0f) distFromCornerToEnd / remainingPathLen else 1f
                        if (segmentStraightness >= 0.78f) {
                            straightStartChar = cChar
                            straightEndChar = endChar
                        }
                    }
                }
            }
            val isStraightLineShorthand = straightStartChar != null && straightEndChar != null

            if (isStraightLineShorthand) {
                // Both are non-null here, because isStraightLineShorthand checked them.
                val sChar = straightStartChar!!
                val eChar = straightEndChar!!
                val straightCandidates = mutableListOf<ScoredCandidate>()
                // Scans every unaccented dictionary key and keeps those of allowed length that
                // start with the start letter and end with the end letter; each accented form of a
                // kept key is scored.
                for (unaccKey in DataDictionary.unaccentedKeys) {
                    if (!isLenMatch(pinnedLength, isFlankStart, launchZone, unaccKey.length)) continue
                    if (!unaccKey.startsWith(sChar)) continue
                    if (!unaccKey.endsWith(eChar)) continue
                    val cands = DataDictionary.getAccentedCandidates(unaccKey)
                    for (w in cands) {
                        val rank = DataDictionary.getWordRank(w)
                        // Lower rank means a more frequent word: rank 50 adds 15, rank 2000 adds
                        // 2.5, and rank 4000 or more subtracts 2.
                        val freqBonus = when {
                            rank < 100 -> 15f
                            rank < 500 -> 10f
                            rank < 1500 -> 6f
                            rank < 4000 -> 2.5f
                            else -> -2f
                        }
                        // Boost very common words for their start/end key pair
                        var kingBonus = 0f
                        // A when runs only its first matching branch, and each branch needs the
                        // exact accented word for that start and end pair, so at most one bonus
                        // applies.
                        when {
                            sChar == "k" && eChar == "g" && w == "kh\u00f4ng" -> kingBonus += 25f
                            sChar == "n" && eChar == "c" && w == "n\u01b0\u1edbc" -> kingBonus += 25f
                            sChar == "n" && eChar == "i" && w == "ng\u01b0\u1eddi" -> kingBonus += 25f
                            sChar == "n" && eChar == "g" && (w == "nh\u1eefng" || w == "nh\u01b0ng") -> kingBonus += 20f
                            sChar == "t" && eChar == "g" && w == "trong" -> kingBonus += 25f
                            sChar == "d" && eChar == "c" && w == "\u0111\u01b0\u1ee3c" -> kingBonus += 25f
                            sChar == "c" && eChar == "g" && (w == "ch\u00fang" || w == "c\u0169ng") -> kingBonus += 20f
                            sChar == "b" && eChar == "t" && w == "bi\u1ebft" -> kingBonus += 25f
                            sChar == "c" && eChar == "n" && w == "con" -> kingBonus += 25f
                            sChar == "a" && eChar == "h" && w == "anh" -> kingBonus += 25f
                            sChar == "p" && eChar == "i" && w == "ph\u1ea3i" -> kingBonus += 25f
                        }
                        // Modifier scoring applies only in overwrite mode, which requires a flank
                        // start.
                        var modifierScore = 0f
                        if (isOverwrite) {
                            // Repeating prevWord costs 60, so overwrite favours a different word.
                            if (prevWord.isNotEmpty() && w.equals(prevWord, ignoreCase = true)) {
                                modifierScore -= 60f
                            }
                            val phonetics = VCompEngine.extractPhonetics(w)
                            // Left lock: sharing prevWord's initial consonant earns 40, and any
                            // other consonant, or a prevWord with no consonant, costs 50.
                            if (hasLeftFlankLock && prevWord.isNotEmpty()) {
                                val (prevCons, _) = VCompEngine.extractPhonetics(prevWord)
                                if (prevCons.isNotEmpty()) {
                                    if (phonetics.consonant.equals(prevCons, ignoreCase = true)) {
                                        modifierScore += 40f
                                    } else {
                                        modifierScore -= 50f
                                    }
                                } else {
                                    modifierScore -= 50f
                                }
                            }
                            // Right toggle: without a prevWord, single-vowel words gain 25 and
                            // others lose 25; with one, the vowel count must differ from
                            // prevWord's (plus 35) or the word loses 50.
                            if (hasRightFlankVowelToggle) {
                                val wVowelCount = countVowelCharacters(w)
                                if (prevWord.isNotEmpty()) {
                                    val prevVowelCount = countVowelCharacters(prevWord)
                                    if (wVowelCount == prevVowelCount) modifierScore -= 50f else modifierScore += 35f
                                } else if (wVowelCount == 1) {
                                    modifierScore += 25f
                                } else {
                                    modifierScore -= 25f
                                }
                            }
                            // Each digit adds or removes 35 on its own, and their effects add up:
                            // digits 0 to 5 test the tone number, and 6, 7 and 8 test for the
                            // listed letters. Example: modifiers 2 and 6 on a tone-2 word without
                            // the digit-6 letters give +35 - 35 = 0.
                            for (mod in row0Modifiers) {
                                when (mod) {
                                    "0" -> if (phonetics.tone == 0) modifierScore += 35f else modifierScore -= 35f
                                    "1" -> if (phonetics.tone == 1) modifierScore += 35f else modifierScore -= 35f
                                    "2" -> if (phonetics.tone == 2) modifierScore += 35f else modifierScore -= 35f
                                    "3" -> if (phonetics.tone == 3) modifierScore += 35f else modifierScore -= 35f
                                    "4" -> if (phonetics.tone == 4) modifierScore += 35f else modifierScore -= 35f
                                    "5" -> if (phonetics.tone == 5) modifierScore += 35f else modifierScore -= 35f
                                    "6" -> {
                                        val hasMu = w.contains('\u00e2') || w.contains('\u00ea') || w.contains('\u00f4') ||
                                                w.contains('\u00c2') || w.contains('\u00ca') || w.contains('\u00d4')
                                        if (hasMu) modifierScore += 35f else modifierScore -= 35f
                                    }
                                    "7" -> {
                                        val hasMoc = w.contains('\u01a1') || w.contains('\u01b0') ||
                                                w.contains('\u01a0') || w.contains('\u01af')
                                        if (hasMoc) modifierScore += 35f else modifierScore -= 35f
                                    }
                                    "8" -> {
                                        val hasTrang = w.contains('\u0103') || w.contains('\u0102')
                                        if (hasTrang) modifierScore += 35f else modifierScore -= 35f
                                    }
                                    "9" -> {
                                        // With a prevWord, sharing its consonant costs 50 and
                                        // anything else gains 25. Without one, the listed letters
                                        // gain 20, or a consonant from the list gains 15;
                                        // otherwise there is no change.
                                        if (prevWord.isNotEmpty()) {
                                            val (prevCons, _) = VCompEngine.extractPhonetics(prevWord)
                                            if (prevCons.isNotEmpty() && phonetics.consonant.equals(prevCons, ignoreCase = true)) {
                                                modifierScore -= 50f
                                            } else {
                                                modifierScore += 25f
                                            }
                                        } else if (w.contains('\u0111') || w.contains('\u0110')) {
                                            modifierScore += 20f
                                        } else if (phonetics.consonant in listOf("d", "gi", "r", "tr", "ch", "s", "x")) {
                                            modifierScore += 15f
                                        }
                                    }
                                }
                            }
                        }
                        // In overwrite mode the bigram is scored against the word before prevWord
                        // when there is one.
                        val contextWord = if (isOverwrite && secondPrevWord.isNotEmpty()) secondPrevWord else prevWord
                        val biScore = if (contextWord.isNotEmpty()) NextWordPredictor.getBigramScore(contextWord, w) else 0
                        // Bigram score times 0.9, capped at 30: a score of 20 gives 18 and a score
                        // of 50 gives 30; zero or negative gives nothing.
                        val contextBonus = if (biScore > 0) min(30f, biScore * 0.9f) else 0f
                        // Inside this launch branch isRow4Launchpad is always true, so words
                        // listed as Vietnamese get 25 and others listed as English get 5.
                        val langBonus = if (isRow4Launchpad) {
                            if (DataDictionary.isVietnameseWord(w)) 25f
                            else if (DataDictionary.isEnglishWord(w)) 5f
                            else 0f
                        } else {
                            0f
                        }
                        // A base of 30 plus all bonuses. Only the relative order matters, since
                        // these scores are compared only with each other.
                        val totalScore = 30f + freqBonus + kingBonus + contextBonus + modifierScore + langBonus
                        straightCandidates.add(ScoredCandidate(w, unaccKey, totalScore, rank))
                    }
                }
                if (straightCandidates.isNotEmpty()) {
                    // Equal scores are broken by the lower rank, that is, the more frequent word.
                    val sorted = straightCandidates.sortedWith(compareByDescending<ScoredCandidate> { it.score }.thenBy { it.rank })
                    val best = sorted.first()
                    // The same word can come from more than one key; distinct keeps its
                    // best-ranked position, and the list is capped at 30.
                    val alternates = sorted.map { it.word }.distinct().take(30)
                    // With a pinned length the key list places a marker built from the length
                    // between the start and end letters.
                    val keysList = if (pinnedLength != null) {
                        listOfNotNull(sChar, "${pinnedLength}KT", eChar)
                    } else {
                        listOf(sChar, eChar)
                    }
                    // The reason label records which route chose the word. If no key matched,
                    // control falls through to the full lexicon scan below.
                    return SwipeAnalysisResult(
                        keysList, GestureType.MULTI_CORNER, best.word,
                        if (pinnedLength != null) "length_pinned" else "straight_shorthand",
                        null, 0f, best.unaccCode, alternates, isOverwrite, row0Modifier, row0Modifiers,
                        hasLeftFlankLock, hasRightFlankVowelToggle
                    )
                }
            }

            // General lexicon scan: each key must pass the length rule, start with a primary,
            // fallback or neighbouring start letter, and end on the end letter or one of its
            // neighbours.
            val candidateEvaluations = mutableListOf<ScoredCandidate>()
            for (unaccKey in DataDictionary.unaccentedKeys) {
                if (!isLenMatch(pinnedLength, isFlankStart, launchZone, unaccKey.length)) continue
                val uStart = unaccKey.first().toString()
                val isPrimaryStart = uStart in primaryStartCandidates
                val isFallbackStart = uStart in fallbackStartCandidates
                val isStartNeighbor = !isPrimaryStart && !isFallbackStart && uStart in startNeighbors
                if (!isPrimaryStart && !isFallbackStart && !isStartNeighbor) continue
                // A primary start adds 15, a fallback 5 and a neighbour 2.
                val startScore = when {
                    isPrimaryStart -> 15f
                    isFallbackStart -> 5f
                    isStartNeighbor -> 2f
                    else -> 0f
                }
                val uEnd = unaccKey.last().toString()
                val isEndExact = endChar.isNotEmpty() && uEnd == endChar
                // An end neighbour adds 1.5 against 5 for an exact end.
                val isEndNeighbor = !isEndExact && endNeighbors.map { it.toString() }.contains(uEnd)
                if (!isEndExact && !isEndNeighbor) continue
                val endScore = if (isEndExact) 5f else 1.5f

                // Match the word's letters in order against the crossed letters, exactly or via a neighbour key
                var kIdx = 0
                var subseqScore = 0f
                var exactMatchCount = 0
                var fuzzyMatchCount = 0
                var wordMatched = true
                val remainingNeeded = unaccKey.length
                for (i in unaccKey.indices) {
                    val targetChar = unaccKey[i]
                    // Leaves room in cleanCrossed for the letters still to be matched, never going
                    // below the current scan position. Example: 6 crossed letters and a 4-letter
                    // word at i = 0 give a max index of 2, and the exact scan then allows two
                    // more, up to index 4.
                    val charsLeftAfterThis = remainingNeeded - 1 - i
                    val maxSearchIdx = (cleanCrossed.size - 1 - charsLeftAfterThis).coerceAtLeast(kIdx)
                    val nbrs = ADJACENT_NEIGHBORS[targetChar] ?: emptyList()
                    var exactFoundAt = -1
                    // When kIdx has passed the last index this range is empty and no exact match
                    // is possible.
                    for (scanIdx in kIdx..min(maxSearchIdx + 2, cleanCrossed.size - 1)) {
                        if (cleanCrossed[scanIdx][0] == targetChar) {
                            exactFoundAt = scanIdx
                            break
                        }
                    }
                    if (exactFoundAt == -1) {
                        var fuzzyFoundAt = -1
                        // The neighbour search has no window and may skip ahead to the end of the
                        // crossed list.
                        for (scanIdx in kIdx until cleanCrossed.size) {
                            if (cleanCrossed[scanIdx][0] in nbrs) {
                                fuzzyFoundAt = scanIdx
                                break
                            }
                        }
                        if (fuzzyFoundAt == -1) {
                            wordMatched = false
                            break
                        }
                        // A neighbour match adds 0.5 against 3 for an exact one. Example: "an"
                        // against crossed a, s, n matches a at 0 and n at 2, for 6 points plus the
                        // all-exact bonus of 6.
                        subseqScore += 0.5f
                        fuzzyMatchCount++
                        kIdx = fuzzyFoundAt + 1
                    } else {
                        subseqScore += 3f
                        exactMatchCount++
                        kIdx = exactFoundAt + 1
                    }
                }
                if (!wordMatched) continue

                val allExactBonus = if (exactMatchCount == unaccKey.length && fuzzyMatchCount == 0) 6f else 0f
                var cornerBonus = 0f
                // A corner letter in the word adds 4.5, one of its neighbours in the word adds 1,
                // and otherwise the word loses 3, so words that skip a corner fall behind.
                for (c in cornerChars) {
                    if (unaccKey.contains(c)) {
                        cornerBonus += 4.5f
                        continue
                    }
                    val cNbrs = ADJACENT_NEIGHBORS[c[0]] ?: emptyList()
                    if (cNbrs.any { unaccKey.contains(it) }) {
                        cornerBonus += 1f
                    } else {
                        cornerBonus -= 3f
                    }
                }
                // 0.15 per letter of difference between crossed and word length, plus 1.5 per
                // neighbour match; 6 crossed letters against a 4-letter word with one fuzzy letter
                // gives 0.3 + 1.5 = 1.8.
                val lenPenalty = abs(cleanCrossed.size - unaccKey.length) * 0.15f + fuzzyMatchCount * 1.5f
                val cands = DataDictionary.getAccentedCandidates(unaccKey)
                if (cands.isNotEmpty()) {
                    for (w in cands) {
                        val rank = DataDictionary.getWordRank(w)
                        // Smaller frequency tiers than the straight-line route, so path fit weighs
                        // more here.
                        val freqBonus = when {
                            rank < 300 -> 7f
                            rank < 1000 -> 4.5f
                            rank < 2500 -> 2.5f
                            rank < 5000 -> 1f
                            else -> -3f
                        }
                        var modifierScore = 0f
                        // The same overwrite, flag and digit weights as the straight-line route
                        // above.
                        if (isOverwrite) {
                            if (prevWord.isNotEmpty() && w.equals(prevWord, ignoreCase = true)) {
                                modifierScore -= 60f
                            }
                            val phonetics = VCompEngine.extractPhonetics(w)
                            if (hasLeftFlankLock && prevWord.isNotEmpty()) {
                                val (prevCons, _) = VCompEngine.extractPhonetics(prevWord)
                                if (prevCons.isNotEmpty()) {
                                    if (phonetics.consonant.equals(prevCons, ignoreCase = true)) {
                                        modifierScore += 40f
                                    } else {
                                        modifierScore -= 50f
                                    }
                                } else {
                                    modifierScore -= 50f
                                }
                            }
                            if (hasRightFlankVowelToggle) {
                                val wVowelCount = countVowelCharacters(w)
                                if (prevWord.isNotEmpty()) {
                                    val prevVowelCount = countVowelCharacters(prevWord)
                                    if (wVowelCount == prevVowelCount) modifierScore -= 50f else modifierScore += 35f
                                } else if (wVowelCount == 1) {
                                    modifierScore += 25f
                                } else {
                                    modifierScore -= 25f
                                }
                            }
                            for (mod in row0Modifiers) {
                                when (mod) {
                                    "0" -> if (phonetics.tone == 0) modifierScore += 35f else modifierScore -= 35f
                                    "1" -> if (phonetics.tone == 1) modifierScore += 35f else modifierScore -= 35f
                                    "2" -> if (phonetics.tone == 2) modifierScore += 35f else modifierScore -= 35f
                                    "3" -> if (phonetics.tone == 3) modifierScore += 35f else modifierScore -= 35f
                                    "4" -> if (phonetics.tone == 4) modifierScore += 35f else modifierScore -= 35f
                                    "5" -> if (phonetics.tone == 5) modifierScore += 35f else modifierScore -= 35f
                                    "6" -> {
                                        val hasMu = w.contains('\u00e2') || w.contains('\u00ea') || w.contains('\u00f4') ||
                                                w.contains('\u00c2') || w.contains('\u00ca') || w.contains('\u00d4')
                                        if (hasMu) modifierScore += 35f else modifierScore -= 35f
                                    }
                                    "7" -> {
                                        val hasMoc = w.contains('\u01a1') || w.contains('\u01b0') ||
                                                w.contains('\u01a0') || w.contains('\u01af')
                                        if (hasMoc) modifierScore += 35f else modifierScore -= 35f
                                    }
                                    "8" -> {
                                        val hasTrang = w.contains('\u0103') || w.contains('\u0102')
                                        if (hasTrang) modifierScore += 35f else modifierScore -= 35f
                                    }
                                    "9" -> {
                                        if (prevWord.isNotEmpty()) {
                                            val (prevCons, _) = VCompEngine.extractPhonetics(prevWord)
                                            if (prevCons.isNotEmpty() && phonetics.consonant.equals(prevCons, ignoreCase = true)) {
                                                modifierScore -= 50f
                                            } else {
                                                modifierScore += 25f
                                            }
                                        } else if (w.contains('\u0111') || w.contains('\u0110')) {
                                            modifierScore += 20f
                                        } else if (phonetics.consonant in listOf("d", "gi", "r", "tr", "ch", "s", "x")) {
                                            modifierScore += 15f
                                        }
                                    }
                                }
                            }
                        }
                        val contextWord = if (isOverwrite && secondPrevWord.isNotEmpty()) secondPrevWord else prevWord
                        val biScore = if (contextWord.isNotEmpty()) NextWordPredictor.getBigramScore(contextWord, w) else 0
                        // Bigram bonus at 0.6 times the score, capped at 20, lower than on the
                        // straight-line route.
                        val contextBonus = if (biScore > 0) min(20f, biScore * 0.6f) else 0f
                        val langBonus = if (isRow4Launchpad) {
                            if (DataDictionary.isVietnameseWord(w)) 25f
                            else if (DataDictionary.isEnglishWord(w)) 5f
                            else 0f
                        } else {
                            0f
                        }
                        // Example: primary start 15 + exact end 5 + two exact letters 6 +
                        // all-exact 6 + rank under 300 adds 7, for a total of 39 before context,
                        // modifiers and penalty.
                        val totalScore = startScore + endScore + subseqScore + allExactBonus + cornerBonus +
                                freqBonus + contextBonus + modifierScore + langBonus - lenPenalty
                        val candidate = ScoredCandidate(w, unaccKey, totalScore, rank)
                        candidateEvaluations.add(candidate)
                    }
                }
            }

            // Length pinned to 1 from row 4 maps to English shorthand
            if (pinnedLength == 1) {
                // This check comes after the scan, so a length pin of 1 always returns English
                // shorthand, whatever the scan found; i is used when there is no end letter.
                val engList = DataDictionary.getEnglishShorthandCandidates(1, 'i', endChar.firstOrNull() ?: 'i')
                // "I" is the fallback when the shorthand list is empty.
                val bestWord = engList.firstOrNull() ?: "I"
                val alternates = (engList + listOf("I", "I'm", "I'll", "I've", "I'd", "a")).distinct().take(30)
                return SwipeAnalysisResult(
                    listOf("1", endChar.ifEmpty { "i" }), GestureType.MULTI_CORNER, bestWord,
                    "length_pinned_1_english", chronoCorners.firstOrNull()?.point,
                    chronoCorners.firstOrNull()?.angleDeg ?: 0f, "i", alternates, isOverwrite,
                    row0Modifier, row0Modifiers, hasLeftFlankLock, hasRightFlankVowelToggle
                )
            }

            // With no scored words the launch branch gives up and the general gesture stages below
            // run.
            if (candidateEvaluations.isNotEmpty()) {
                val sorted = candidateEvaluations.sortedWith(compareByDescending<ScoredCandidate> { it.score }.thenBy { it.rank })
                val best = sorted.first()
                val alternates = sorted.map { it.word }.distinct().take(30)
                val keysList = if (pinnedLength != null) {
                    // Unpinned results report all crossed letters as the key sequence.
                    listOfNotNull(cleanCrossed.firstOrNull(), "${pinnedLength}KT", endChar)
                } else {
                    cleanCrossed
                }
                return SwipeAnalysisResult(
                    keysList, GestureType.MULTI_CORNER, best.word,
                    if (pinnedLength != null) "length_pinned" else "lexicon",
                    chronoCorners.firstOrNull()?.point, chronoCorners.firstOrNull()?.angleDeg ?: 0f,
                    best.unaccCode, alternates, isOverwrite, row0Modifier, row0Modifiers,
                    hasLeftFlankLock, hasRightFlankVowelToggle
                )
            }
        }

        // Geometric apex: the path point that adds the most length over the direct start-end line
        var maxTriangleExcess = 0f
        var geometricApexPoint: PointF? = null
        val directDist = hypot((pEnd.x - pStart.x).toDouble(), (pEnd.y - pStart.y).toDouble()).toFloat()
        for (p in pathPoints) {
            val d1 = hypot((p.x - pStart.x).toDouble(), (p.y - pStart.y).toDouble()).toFloat()
            val d2 = hypot((pEnd.x - p.x).toDouble(), (pEnd.y - p.y).toDouble()).toFloat()
            // Points within 18px of either end are ignored, so the apex lies clearly inside the
            // stroke.
            if (d1 > 18f && d2 > 18f) {
                // By the triangle inequality the excess is never negative. Example: start (0,0),
                // end (100,0), point (50,30) gives 58.31 + 58.31 - 100 = 16.6.
                val excess = d1 + d2 - directDist
                if (excess > maxTriangleExcess) {
                    maxTriangleExcess = excess
                    geometricApexPoint = p
                }
            }
        }
        val effectiveCorners = chronoCorners.toMutableList()
        val geoApex = geometricApexPoint
        // An apex needs more than 8px of excess before its key is used.
        val geometricApexKey = if (geoApex != null && maxTriangleExcess > 8f) {
            keyFinder(geoApex.x, geoApex.y)?.lowercase()
        } else {
            null
        }
        if (geoApex != null && maxTriangleExcess > 8f) {
            if (!geometricApexKey.isNullOrEmpty() && geometricApexKey != startKey.lowercase() &&
                geometricApexKey != endKey.lowercase()) {
                // Added at the front with a fixed 90 degrees, and only when its key differs from
                // both end keys, so it claims its key in seenMidKeys before any real corner.
                effectiveCorners.add(0, CornerInfo(geoApex, 90f, 0f))
            }
        }

        if (effectiveCorners.isNotEmpty()) {
            val cornerEvaluations = mutableListOf<CornerCandidate>()
            // Each position first tries the real key, flagged exact, then its listed neighbours,
            // flagged inexact; a key with no neighbour entry is tried alone.
            val startKeysToTry = mutableListOf<Pair<String, Boolean>>()
            startKeysToTry.add(Pair(startKey, true))
            val startChar = startKey.lowercase().firstOrNull() ?: ' '
            for (sn in ADJACENT_NEIGHBORS[startChar] ?: emptyList()) {
                startKeysToTry.add(Pair(sn.toString(), false))
            }
            val endKeysToTry = mutableListOf<Pair<String, Boolean>>()
            endKeysToTry.add(Pair(endKey, true))
            val endChar = endKey.lowercase().firstOrNull() ?: ' '
            for (en in ADJACENT_NEIGHBORS[endChar] ?: emptyList()) {
                endKeysToTry.add(Pair(en.toString(), false))
            }

            val seenMidKeys = mutableSetOf<String>()
            for (corner in effectiveCorners) {
                // Corners off any key, or on the start or end key, are skipped. The first corner
                // to reach a given key supplies that key's apex point and angle.
                val midKey = keyFinder(corner.point.x, corner.point.y) ?: continue
                val midLower = midKey.lowercase()
                if (midLower.isEmpty()) continue
                if (midLower == startKey.lowercase() || midLower == endKey.lowercase()) continue
                if (!seenMidKeys.add(midLower)) continue

                val isTrueGeometricApex = midLower == geometricApexKey
                val midKeysToTry = mutableListOf<Pair<String, Boolean>>()
                midKeysToTry.add(Pair(midKey, true))
                val midChar = midLower.firstOrNull() ?: ' '
                val neighbors = ADJACENT_NEIGHBORS[midChar] ?: emptyList()
                for (nbr in neighbors) {
                    val nbrStr = nbr.toString()
                    // Neighbour middles equal to the start key, the end key or the middle key
                    // itself are excluded.
                    if (nbrStr != startKey.lowercase() && nbrStr != endKey.lowercase() && nbrStr != midLower) {
                        midKeysToTry.add(Pair(nbrStr, false))
                    }
                }

                // Every combination is decoded: with three keys having six neighbours each, one
                // corner can cost up to 7 x 7 x 7 = 343 decode3Key calls.
                for ((tryStart, isStartExact) in startKeysToTry) {
                    for ((tryMid, isMidExact) in midKeysToTry) {
                        for ((tryEnd, isEndExact) in endKeysToTry) {
                            val res = decode3Key(tryStart, tryMid, tryEnd) ?: continue
                            val word = res.first
                            val system = res.second
                            if (VCompEngine.isValidVietnameseWord(word)) {
                                val rank = DataDictionary.getWordRank(word)
                                // Inexact keys each cost 2.5. An exact middle on the geometric
                                // apex earns 14, against 10 on another corner, so an all-exact
                                // apex triple starts at 6 + 14 + 6 + 8 = 34.
                                val startBonus = if (isStartExact) 6f else -2.5f
                                val midBonus = if (isMidExact) (if (isTrueGeometricApex) 14f else 10f) else -2.5f
                                val endBonus = if (isEndExact) 6f else -2.5f
                                val exactTripleBonus = if (isStartExact && isMidExact && isEndExact) 8f else 0f
                                // Rank 5000 exactly still gets -4; anything rarer gets -8.
                                val freqBonus = when {
                                    rank < 500 -> 6f
                                    rank < 2000 -> 4f
                                    rank < 4000 -> 2f
                                    rank <= 5000 -> -4f
                                    else -> -8f
                                }
                                // Here context always uses prevWord, at 0.5 times the bigram score
                                // capped at 12.
                                val contextBonus = if (prevWord.isNotEmpty()) {
                                    val biScore = NextWordPredictor.getBigramScore(prevWord, word)
                                    if (biScore > 0) min(12f, biScore * 0.5f) else 0f
                                } else {
                                    0f
                                }
                                val totalScore = startBonus + midBonus + endBonus + exactTripleBonus + freqBonus + contextBonus
                                val candidate = CornerCandidate(
                                    word, system, tryMid, isStartExact && isMidExact && isEndExact,
                                    totalScore, rank, corner.point, corner.angleDeg
                                )
                                cornerEvaluations.add(candidate)
                            }
                        }
                    }
                }
            }

            if (cornerEvaluations.isNotEmpty()) {
                val sorted = cornerEvaluations.sortedWith(compareByDescending<CornerCandidate> { it.score }.thenBy { it.rank })
                val best = sorted.first()
                val alternates = sorted.map { it.word }.distinct().take(30)
                // The real start and end keys are reported even when a neighbour produced the
                // word, but the middle is the one actually used.
                return SwipeAnalysisResult(
                    listOf(startKey, best.midKey, endKey), GestureType.THREE_KEY, best.word, best.system,
                    best.apexPoint, best.cornerAngle, alternates = alternates
                )
            }
        }

        val (totalSigned, totalAbs) = calculateCurvatures(pathPoints)
        // 6.5 radians is a little over one full turn and 3.2 a little over a half turn; the larger
        // of the two checks chooses the count.
        val overallLoopCount = if (totalSigned >= 6.5f || totalAbs >= 6.5f) {
            2
        } else if (totalSigned >= 3.2f || totalAbs >= 3.2f) {
            1
        } else {
            0
        }
        // A looser retry of the opening loop check, without the 160px or opposite-lobe conditions.
        if ((chordDist < 35f && overallLoopCount >= 2) || (startKey == endKey && overallLoopCount >= 2)) {
            val resTriple = decode3Key(startKey, startKey, startKey)
            if (resTriple != null && VCompEngine.isValidVietnameseWord(resTriple.first)) {
                return SwipeAnalysisResult(
                    listOf(startKey, startKey, startKey), GestureType.THREE_KEY, resTriple.first, resTriple.second,
                    alternates = listOf(resTriple.first)
                )
            }
        }

        // Points within 32px of the start / end, used to detect a loop drawn on that key
        val startLocalPts = pathPoints.takeWhile {
            // takeWhile stops at the first point beyond 32px, so a later return near the start
            // does not count.
            hypot((it.x - pStart.x).toDouble(), (it.y - pStart.y).toDouble()) <= 32.0
        }
        val endLocalPts = pathPoints.takeLastWhile {
            hypot((it.x - pEnd.x).toDouble(), (it.y - pEnd.y).toDouble()) <= 32.0
        }
        val (startSigned, startAbs) = calculateCurvatures(startLocalPts)
        val (endSigned, endAbs) = calculateCurvatures(endLocalPts)
        // A loop needs at least 5 nearby points and either 4.5 radians net or 5.5 radians total
        // turning.
        val isTrueStartLoop = startLocalPts.size >= 5 && (startSigned >= 4.5f || startAbs >= 5.5f)
        val isTrueEndLoop = endLocalPts.size >= 5 && (endSigned >= 4.5f || endAbs >= 5.5f)

        // The start loop is checked first, so a stroke looping at both ends doubles the start key.
        if (isTrueStartLoop && startKey != endKey) {
            val resStart = decode3Key(startKey, startKey, endKey)
            if (resStart != null && VCompEngine.isValidVietnameseWord(resStart.first)) {
                return SwipeAnalysisResult(
                    listOf(startKey, startKey, endKey), GestureType.THREE_KEY, resStart.first, resStart.second,
                    alternates = listOf(resStart.first)
                )
            }
        }
        if (isTrueEndLoop && startKey != endKey) {
            val resEnd = decode3Key(startKey, endKey, endKey)
            if (resEnd != null && VCompEngine.isValidVietnameseWord(resEnd.first)) {
                return SwipeAnalysisResult(
                    listOf(startKey, endKey, endKey), GestureType.THREE_KEY, resEnd.first, resEnd.second,
                    alternates = listOf(resEnd.first)
                )
            }
        }

        // Both keys must be single letters; the first compound candidate is used and the whole
        // list becomes the alternates.
        if (startKey.length == 1 && endKey.length == 1 && startKey[0].isLetter() && endKey[0].isLetter()) {
            val compoundCandidates = DataDictionary.getCompoundCandidates(startKey, endKey)
            if (compoundCandidates.isNotEmpty()) {
                val bestCompound = compoundCandidates.first()
                return SwipeAnalysisResult(
                    listOf(startKey, endKey), GestureType.COMPOUND_WORD, bestCompound, "compound",
                    alternates = compoundCandidates
                )
            }
        }

        // Try every key crossed between start and end as the middle key of a 3-key code
        if (denseCrossed.size >= 3 && startKey != endKey && straightness < 0.88f) {
            // The first and last sampled keys are dropped as the endpoints; distinct keeps the
            // first-seen order of the middle keys.
            val midCandidates = denseCrossed.drop(1).dropLast(1).distinct()
            val transitEvaluations = mutableListOf<TransitEval>()
            for (midCand in midCandidates) {
                if (midCand == startKey.lowercase()) continue
                if (midCand == endKey.lowercase()) continue
                // Middle keys are lowercase samples, while the start and end keys keep their
                // original case.
                val res = decode3Key(startKey, midCand, endKey)
                if (res != null && VCompEngine.isValidVietnameseWord(res.first)) {
                    val word = res.first
                    val rank = DataDictionary.getWordRank(word)
                    // The middle key that matches the geometric apex gets 8 extra.
                    val apexBonus = if (midCand == geometricApexKey) 8f else 0f
                    val freqBonus = when {
                        rank < 500 -> 6f
                        rank < 2000 -> 4f
                        rank < 4000 -> 2f
                        else -> -2f
                    }
                    val contextBonus = if (prevWord.isNotEmpty()) {
                        val biScore = NextWordPredictor.getBigramScore(prevWord, word)
                        if (biScore > 0) min(12f, biScore * 0.5f) else 0f
                    } else {
                        0f
                    }
                    transitEvaluations.add(TransitEval(word, res.second, midCand, apexBonus + freqBonus + contextBonus, rank))
                }
            }
            if (transitEvaluations.isNotEmpty()) {
                // distinctBy runs after sorting, so each word keeps its best-scoring entry.
                val sortedTransit = transitEvaluations
                    .sortedWith(compareByDescending<TransitEval> { it.score }.thenBy { it.rank })
                    .distinctBy { it.word }
                val bestT = sortedTransit.first()
                return SwipeAnalysisResult(
                    listOf(startKey, bestT.midCand, endKey), GestureType.THREE_KEY, bestT.word, bestT.system,
                    alternates = sortedTransit.map { it.word }
                )
            }
        }

        // A near-straight stroke (0.93 or more) gets no curved reading and yields null.
        if (straightness >= 0.93f) return null

        val resCurved = decodeCurved2Key(startKey, endKey, currentBuffer)
        if (resCurved != null) {
            return SwipeAnalysisResult(listOf(startKey, endKey), GestureType.CURVED_2KEY, resCurved.first, resCurved.second)
        }
        return null
    }

    /**
     * Returns the first valid word and the label of the system that produced it, trying in order:
     * A1 on the raw keys, A1 on lowercased keys, VV1 on the raw keys, then VV1 with the middle key
     * upper-cased.
     */
    private fun decode3Key(k1: String, k2: String, k3: String): Pair<String, String>? {
        val c1 = k1.lowercase()
        val c2 = k2.lowercase()
        val c3 = k3.lowercase()
        val rawCode = k1 + k2 + k3
        // The lowercase retry runs only when the raw A1 decode returns null; a raw result that
        // decodes but is not a valid word moves straight on to VV1.
        val wA1 = VCompEngine.decodeA1(rawCode) ?: VCompEngine.decodeA1(c1 + c2 + c3)
        if (wA1 != null && VCompEngine.isValidVietnameseWord(wA1)) {
            return Pair(wA1, "a1")
        }
        val wV1 = VCompEngine.decodeVV1(rawCode)
        if (wV1 != null && VCompEngine.isValidVietnameseWord(wV1)) {
            return Pair(wV1, "vV1")
        }
        // Retry with the middle key upper-cased
        val altCode = k1 + k2.uppercase() + k3
        val wV1Alt = VCompEngine.decodeVV1(altCode)
        if (wV1Alt != null && VCompEngine.isValidVietnameseWord(wV1Alt)) {
            return Pair(wV1Alt, "vV1")
        }
        return null
    }

    private fun decodeCurved2Key(kStart: String, kEnd: String, currentBuffer: String = ""): Pair<String, String>? {
        // A stroke must join two different non-empty keys.
        if (kStart.isEmpty() || kEnd.isEmpty() || kStart == kEnd) return null

        var consA1 = "z"
        if (currentBuffer.isNotEmpty()) {
            val cons = VCompEngine.extractPhonetics(currentBuffer).consonant
            // Uses the buffer's consonant mapped through CONS_MAP_A1, else its first letter; an
            // empty consonant leaves z.
            consA1 = VCompEngine.CONS_MAP_A1[cons]?.toString() ?: cons.firstOrNull()?.toString() ?: "z"
        }

        // Try both directions of the stroke
        val pairs = listOf(
            Pair(kStart.lowercase(), kEnd.lowercase()),
            Pair(kEnd.lowercase(), kStart.lowercase())
        )
        // For each direction, A1, VV1 and the visual decode are tried in turn, so a visual hit in
        // the forward direction wins over an A1 hit in the reverse one.
        for ((s, e) in pairs) {
            val wA1 = VCompEngine.decodeA1(consA1 + s + e)
            if (wA1 != null && VCompEngine.isValidVietnameseWord(wA1)) {
                return Pair(wA1, "a1")
            }
            val wV1 = VCompEngine.decodeVV1(consA1 + s + e)
            if (wV1 != null && VCompEngine.isValidVietnameseWord(wV1)) {
                return Pair(wV1, "vV1")
            }
            // The visual decode takes the fragment from the first key of the pair and the tone
            // from the second.
            val rhymeCandidate = KEY_TL[s] ?: ""
            val toneNum = TONE_KEYS[e.firstOrNull() ?: ' ']
            if (rhymeCandidate.isNotEmpty() && toneNum != null) {
                val tonedRhyme = VCompEngine.applyTone(rhymeCandidate, toneNum)
                // Unlike the other branches, this result is returned without a dictionary check.
                if (tonedRhyme.isNotEmpty()) {
                    // Here an empty buffer adds no consonant; the z default is used only for the
                    // A1 and VV1 codes.
                    val cons = if (currentBuffer.isNotEmpty()) VCompEngine.extractPhonetics(currentBuffer).consonant else ""
                    val finalWord = cons + tonedRhyme
                    return Pair(finalWord, "visual")
                }
            }
        }
        // Neither direction decoded, so there is no curved reading.
        return null
    }
}
