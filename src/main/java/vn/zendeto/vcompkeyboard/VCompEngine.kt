/*
 * Converts Vietnamese syllables between written form, phonetic parts and several compact codes,
 * and edits typed words in place for a keyboard. Most paths start in extractPhonetics, which
 * strips the tone with removeVietnameseTones and splits an onset from the rhyme using
 * DataDictionary's consonant lists. applyTone and buildWordWithConsonant then rebuild a spelled
 * word, placing the tone mark and choosing the onset spelling. The editing functions record the
 * input's capitalization first, work in lower case and reapply the case at the end. The numeric
 * HHMMSS code and the three-character VV1 and A1 codes are all positions in DataDictionary's
 * lists, so those lists must keep their order for old codes to decode.
 */
package vn.zendeto.vcompkeyboard

import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

/**
 * Every member lives on this singleton; the functions below store nothing between calls and read
 * only these constant tables and DataDictionary.
 */
object VCompEngine {

    /**
     * Removes Vietnamese diacritics from a word.
     */
    fun removeAccents(str: String): String {
        // NFD splits each precomposed letter into its base and combining marks, so one pass over
        // Mn characters strips tone marks and the circumflex, breve and horn alike. đ has no
        // decomposition and is swapped by hand afterwards. Example: Đường becomes Duong.
        val normalized = Normalizer.normalize(str, Normalizer.Form.NFD)
        val pattern = Regex("\\p{Mn}+")
        return pattern.replace(normalized, "").replace('đ', 'd').replace('Đ', 'D')
    }

    /**
     * Strips the marks from a string and returns the clean string and its tone index.
     */
    private fun removeVietnameseTones(str: String): Pair<String, Int> {
        // Stays 0 when none of the five tone marks is present.
        var tone = 0
        val normalized = Normalizer.normalize(str, Normalizer.Form.NFD)

        // Only the first mark found in this test order counts, so a string carrying two tone marks
        // reports the one tested earlier. The indices 1 to 5 follow the order of the tone tables
        // further down.
        if (normalized.contains('\u0301')) tone = 1
        else if (normalized.contains('\u0300')) tone = 2
        else if (normalized.contains('\u0309')) tone = 3
        else if (normalized.contains('\u0303')) tone = 4
        else if (normalized.contains('\u0323')) tone = 5

        // Only the five tone marks are removed; circumflex, breve and horn survive and NFC
        // recomposes them, so việt yields (viêt, 5). The precomposed result matters to applyTone,
        // which inserts a mark at a character index.
        val pattern = Regex("[\u0300\u0301\u0303\u0309\u0323]")
        val cleanNormalized = pattern.replace(normalized, "")
        return Pair(Normalizer.normalize(cleanNormalized, Normalizer.Form.NFC), tone)
    }

    /**
     * Splits a word into Initial Consonant (C1), Rhyme (Vần), and Tone (Thanh điệu).
     */
    fun extractPhonetics(word: String): Phonetics {
        // Lowercasing first means the returned onset and rhyme are always lower case; callers that
        // need case read it from the raw word themselves.
        val lower = word.lowercase(Locale.getDefault())
        val (cleanWord, tone) = removeVietnameseTones(lower)

        var consonantStr = ""
        var rhymeStr = cleanWord

        // Candidate consonants are tried in descending sort order
        val allCons = (DataDictionary.CONSONANTS_BASE + DataDictionary.CONSONANTS_EXTRA)
            .filter { it.isNotEmpty() }
            .sortedWith(VCompEngineExtractPhoneticsInlinedSortedByDescendingClosure())

        // The first listed consonant that prefixes the word wins, so the sort order decides
        // between a short onset and a longer one sharing its start, such as n and ng. A word with
        // no matching onset keeps an empty consonant and the whole clean word as its rhyme.
        for (c in allCons) {
            if (cleanWord.startsWith(c)) {
                consonantStr = c
                rhymeStr = cleanWord.substring(c.length)
                break
            }
        }

        // The onset gi absorbs the i of its rhyme: give it back (gì, gìn, giếng)
        if (consonantStr == "gi") {
            // With gi as onset: gì leaves an empty rhyme, which becomes i; giếng leaves êng, which
            // becomes iêng; gìn leaves n, which becomes in. A rhyme already starting with a vowel,
            // as in gia, is left as it is.
            when {
                rhymeStr.isEmpty() -> {
                    rhymeStr = "i"
                }
                rhymeStr.startsWith("ê") -> {
                    rhymeStr = "i" + rhymeStr
                }
                !rhymeStr.matches(Regex("[aăâeêioôơuưy].*")) -> {
                    rhymeStr = "i" + rhymeStr
                }
            }
        }

        // The tone comes from the whole word, so it is reported even though its mark sat on a
        // rhyme vowel.
        return Phonetics(consonantStr, rhymeStr, tone)
    }

    /**
     * Decomposes a word into its phonetic components (C1, V, C2 and tone).
     */
    data class SyllableParts(val c1: String, val v: String, val c2: String, val tone: Int, val isCapitalized: Boolean = false)

    fun decomposeSyllable(word: String): SyllableParts {
        /**
         * An empty word yields all-empty parts with tone 0 and no capital flag.
         */
        if (word.isEmpty()) return SyllableParts("", "", "", 0)

        /**
         * Read from the raw first character because extractPhonetics lowercases everything.
         */
        val isCapitalized = word.first().isUpperCase()
        val phonetics = extractPhonetics(word)

        var c1 = phonetics.consonant
        var rhyme = phonetics.rhyme
        val tone = phonetics.tone

        /**
         * A bare onset such as ng has no rhyme and returns with an empty vowel and coda.
         */
        if (rhyme.isEmpty()) {
            return SyllableParts(c1, "", "", tone, isCapitalized)
        }

        // Find the ending consonant (C2/Âm cuối)
        val finalCons = listOf("ng", "nh", "ch", "c", "m", "n", "p", "t", "i", "y", "o", "u")
        var c2 = ""
        var vowel = rhyme

        /**
         * The length test keeps at least one vowel: a lone rhyme i stays vowel i with no coda,
         * while oai splits into oa + i and anh into a + nh. The semi-vowel endings i, y, o and u
         * count as codas too.
         */
        for (fc in finalCons) {
            if (rhyme.endsWith(fc) && rhyme.length > fc.length) {
                c2 = fc
                vowel = rhyme.substring(0, rhyme.length - fc.length)
                break
            }
        }

        return SyllableParts(c1, vowel, c2, tone, isCapitalized)
    }

    /**
     * Normalizes the spelling parts (C1, V, C2).
     */
    fun normalizeSpelling(c1: String, v: String, c2: String): Triple<String, String, String> {
        // Only two cases are rewritten and C1 passes through: coda i after â becomes y (âi → ây),
        // after ă it becomes a + y (ăi → ay); coda ng after i, ê, y, uy or uê becomes nh (êng →
        // ênh).
        var newV = v
        var newC2 = c2

        if (newC2 == "i") {
            if (newV == "â") {
                newC2 = "y"
            } else if (newV == "ă") {
                newV = "a"
                newC2 = "y"
            }
        } else if (newC2 == "ng" && listOf("i", "ê", "y", "uy", "uê").contains(newV)) {
            newC2 = "nh"
        }

        return Triple(c1, newV, newC2)
    }

    /**
     * Composes a clean Vietnamese syllable from Phonetic parts (C1, V, C2 and tone).
     * Calls normalizeSpelling before composing.
     */
    fun composeSyllable(c1: String, v: String, c2: String, tone: Int, isCapitalized: Boolean = false): String {
        // Normalization runs before the raw composer so that tone placement and stop-coda rules
        // see the corrected spelling.
        val (normC1, normV, normC2) = normalizeSpelling(c1, v, c2)
        return composeSyllableRaw(normC1, normV, normC2, tone, isCapitalized)
    }

    /**
     * Composes a syllable without applying phonetic normalizeSpelling.
     */
    fun composeSyllableRaw(c1: String, v: String, c2: String, tone: Int, isCapitalized: Boolean = false): String {
        // Without a vowel only the onset is returned, capitalized if asked, and the tone is
        // dropped.
        if (v.isEmpty()) {
            return if (isCapitalized && c1.isNotEmpty()) {
                c1[0].uppercase() + c1.substring(1)
            } else {
                c1
            }
        }

        // Certain endings only allow a reduced set of tones
        var normalizedTone = tone
        // Stop codas c, ch, p and t collapse the tone: huyền, ngã and nặng (2, 4, 5) become nặng,
        // and every other value, 0 included, becomes sắc. Example: tone 3 with coda t is written
        // with tone 1.
        if (c2 in listOf("c", "ch", "p", "t")) {
            normalizedTone = when (tone) {
                2, 4, 5 -> 5
                else -> 1
            }
        }

        // Apply tone to vowels
        val rhyme = v + c2
        // The mark goes on the rhyme alone, so onset letters never receive it.
        val tonedRhyme = applyTone(rhyme, normalizedTone)

        // When gi meets a vowel starting with i, or qu meets one starting with u, only the first
        // onset letter is kept so the letter is not doubled: gi + in with tone 2 gives gìn, qu +
        // uy gives quy.
        val res = if (c1.equals("gi", ignoreCase = true) && v.startsWith("i", ignoreCase = true)) {
            val firstChar = if (c1.first().isUpperCase()) "G" else "g"
            firstChar + tonedRhyme
        } else if (c1.equals("qu", ignoreCase = true) && v.startsWith("u", ignoreCase = true)) {
            val firstChar = if (c1.first().isUpperCase()) "Q" else "q"
            firstChar + tonedRhyme
        } else {
            c1 + tonedRhyme
        }

        // Only the first character is upper-cased; the rest keeps the case of the parts.
        return if (isCapitalized && res.isNotEmpty()) {
            res[0].uppercase() + res.substring(1)
        } else {
            res
        }
    }

    /**
     * Adds a tone mark to a rhyme string at the correct vowel location.
     */
    fun applyTone(rhyme: String, tone: Int): String {
        // Tones outside 1 to 5 and empty rhymes come back unchanged. The marks array is indexed by
        // tone and must keep the order used by removeVietnameseTones.
        if (tone == 0 || rhyme.isEmpty() || tone < 0 || tone >= 6) return rhyme

        val toneMarks = arrayOf("", "\u0301", "\u0300", "\u0309", "\u0303", "\u0323")

        val m = toneMarks[tone]

        // Check for specific patterns
        if (rhyme.startsWith("a")) {
            // A leading a always carries the mark: anh with tone 1 gives ánh, ai gives ái.
            return Normalizer.normalize("a" + m + rhyme.substring(1), Normalizer.Form.NFC)
        }
        // A plain ie prefix is upgraded to iê and marked on the ê. A rhyme already spelled iê does
        // not match here, since ê is one precomposed character, and falls to the priority list
        // instead.
        if (rhyme.startsWith("ie")) {
            return Normalizer.normalize("iê" + m + rhyme.substring(2), Normalizer.Form.NFC)
        }
        // For oa and oo the mark goes on the second vowel: oan with tone 2 gives oàn.
        if (rhyme.startsWith("oa")) {
            return Normalizer.normalize("oa" + m + rhyme.substring(2), Normalizer.Form.NFC)
        }
        if (rhyme.startsWith("oo")) {
            return Normalizer.normalize("oo" + m + rhyme.substring(2), Normalizer.Form.NFC)
        }

        // Otherwise place tone after the first matching priority vowel in the rhyme
        for (v in VOWEL_PRIORITY) {
            val idx = rhyme.indexOf(v)
            if (idx != -1) {
                // Insert the combining mark, then recompose
                val strWithTone = rhyme.substring(0, idx + 1) + m + rhyme.substring(idx + 1)
                return Normalizer.normalize(strWithTone, Normalizer.Form.NFC)
            }
        }

        // Fallback: append the mark at the end
        return Normalizer.normalize(rhyme + m, Normalizer.Form.NFC)
    }

    /**
     * Cycles the tone of an existing whole word.
     */
    fun applyToneToWord(rawWord: String, tone: Int): String {
        if (rawWord.isEmpty()) return rawWord
        val isCapitalized = rawWord.first().isUpperCase()
        // All caps needs at least two characters, so a single capital letter counts only as
        // capitalized.
        val isAllUpper = rawWord.length > 1 && rawWord.all { it.isUpperCase() }

        // Extract phonetics (consonant C1 and rhyme V)
        val (consonant, rhyme) = extractPhonetics(rawWord)
        // A word that is only an onset cannot carry a tone and is returned as typed.
        if (rhyme.isEmpty()) return rawWord

        // Apply tone to rhyme
        val tonedRhyme = applyTone(rhyme, tone)

        // extractPhonetics has already stripped the old tone, so the new one replaces rather than
        // stacks, and tone 0 clears the word. The gi and qu tests strip the tone before checking
        // the first letter, since a toned ì would not match i.
        var word = if (consonant.equals("gi", ignoreCase = true) && removeVietnameseTones(tonedRhyme).first.startsWith("i", ignoreCase = true)) {
            val cap = if (consonant.first().isUpperCase()) "G" else "g"
            cap + tonedRhyme
        } else if (consonant.equals("qu", ignoreCase = true) && removeVietnameseTones(tonedRhyme).first.startsWith("u", ignoreCase = true)) {
            val cap = if (consonant.first().isUpperCase()) "Q" else "q"
            cap + tonedRhyme
        } else {
            consonant + tonedRhyme
        }

        // Case is reapplied to the rebuilt word because every part came back lower case.
        if (isAllUpper) {
            word = word.uppercase()
        } else if (isCapitalized) {
            word = word.replaceFirstChar { it.uppercase() }
        }

        return word
    }

    /**
     * Map representation of safe toggle swaps for phonetic consonants C1.
     */
    val CONFUSABLE_CONSONANT_GROUPS: Map<String, List<String>> = mapOf(
        "gi" to listOf("d", "r", "v"),
        "r" to listOf("d", "gi", "g"),
        "v" to listOf("d", "gi", "b"),
        "đ" to listOf("d", "t", "th"),
        "c" to listOf("kh", "g", "qu"),
        "d" to listOf("đ", "gi", "r", "v"),
        "s" to listOf("x"),
        "x" to listOf("s"),
        "ch" to listOf("tr"),
        "tr" to listOf("ch"),
        "n" to listOf("l", "ng", "nh"),
        "t" to listOf("th", "đ", "tr"),
        "l" to listOf("n"),
        "g" to listOf("r"),
        "k" to listOf("kh"),
        "kh" to listOf("k"),
        "th" to listOf("t"),
        "ng" to listOf("n"),
        "nh" to listOf("n"),
        "ph" to listOf("p"),
        "p" to listOf("ph"),
        "b" to listOf("v"),
        "m" to listOf("n"),
        "h" to listOf("qu"),
        "qu" to listOf("h")
    )

    /**
     * Format a string to include the correct capitalization.
     */
    private fun formatConsonantSwapCase(word: String, isAllUpper: Boolean, isFirstUpper: Boolean): String {
        // All caps wins over a capital first letter; otherwise the word is lowercased fully, so
        // any case inside the candidate is discarded.
        return when {
            isAllUpper -> word.uppercase()
            isFirstUpper -> word.lowercase().replaceFirstChar { it.uppercase() }
            else -> word.lowercase()
        }
    }

    /**
     * Builds a whole word given a consonant and a rhyme.
     */
    fun buildWordWithConsonant(candCons: String, rhyme: String, tone: Int): String {
        // An empty rhyme returns the onset alone, without tone.
        if (rhyme.isEmpty()) return candCons

        var rhymeToUse = rhyme
        // After a non-empty onset other than qu, yê is written iê: t + yên gives tiên, while an
        // empty onset keeps yên and qu keeps quyên.
        if (candCons.isNotEmpty() && candCons != "qu" && rhyme.startsWith("yê")) {
            rhymeToUse = "iê" + rhyme.substring(2)
        }

        val tonedRhymeWithAccent = applyTone(rhymeToUse, tone)
        // Spelling choices test the rhyme's first letter with its tone removed and lower-cased, so
        // a toned ế still counts as ê.
        val cleanRhyme = removeVietnameseTones(tonedRhymeWithAccent).first.lowercase()
        val vowelStart = cleanRhyme.firstOrNull() ?: ' '
        // y counts as a front vowel for the c/k choice only, not for gh and ngh.
        val isFrontVowel = vowelStart in charArrayOf('e', 'ê', 'i', 'y')
        val isGhNgh = vowelStart in charArrayOf('e', 'ê', 'i')

        // Vietnamese phonetic hard rule:
        var onset = candCons
        // c and k are interchangeable inputs, as are g/gh and ng/ngh; the rhyme picks the
        // spelling, so c + em gives kem, k + a gives ca, g + ê gives ghê, ngh + a gives nga. Every
        // other onset passes through as given.
        when (candCons) {
            "c", "k" -> {
                if (isFrontVowel) {
                    onset = "k"
                } else {
                    onset = "c"
                }
            }
            "g", "gh" -> {
                if (isGhNgh) {
                    onset = "gh"
                } else {
                    onset = "g"
                }
            }
            "ng", "ngh" -> {
                if (isGhNgh) {
                    onset = "ngh"
                } else {
                    onset = "ng"
                }
            }
        }

        // gi before i and qu before u drop their second letter: gi + ìn gives gìn.
        return if (onset == "gi" && cleanRhyme.startsWith("i", ignoreCase = true)) {
            "g" + tonedRhymeWithAccent
        } else if (onset == "qu" && cleanRhyme.startsWith("u", ignoreCase = true)) {
            "q" + tonedRhymeWithAccent
        } else {
            onset + tonedRhymeWithAccent
        }
    }

    /**
     * Returns a list of valid whole-word substitutions built by swapping phonetic initial consonant.
     */
    fun getConfusableConsonantVariants(rawWord: String): List<String> {
        if (rawWord.isEmpty()) return emptyList()

        // Determine capitalization from raw input
        val isFirstUpper = rawWord.first().isUpperCase()
        // All caps needs two or more characters; capitalization is read here because every later
        // step works on lowercase text.
        val isAllUpper = rawWord.length > 1 && rawWord.all { it.isUpperCase() }
        val cleanInputWord = rawWord.lowercase(Locale.getDefault())
        val results = mutableListOf<String>()

        // 1. Check if the lowercased word directly matches any initial consonant
        val directPartners = CONFUSABLE_CONSONANT_GROUPS[cleanInputWord]
        // A word that is itself a map key, such as a lone s, returns its partners in map order
        // with no dictionary reordering: s gives [x].
        if (directPartners != null) {
            for (partner in directPartners) {
                results.add(formatConsonantSwapCase(partner, isAllUpper, isFirstUpper))
            }
            return results
        }

        // 2. Extract phonetic breakdown
        val (consonant, rhyme, currentTone) = extractPhonetics(cleanInputWord)

        // 3. Scan existing consonant in CONFUSABLE_CONSONANT_GROUPS
        if (consonant.isNotEmpty() && rhyme.isNotEmpty()) {
            // Each partner is rebuilt with the original rhyme and tone by buildWordWithConsonant,
            // which also settles c/k and g/gh spelling; results equal to the input are skipped.
            val targetConsList = CONFUSABLE_CONSONANT_GROUPS[consonant]
            if (targetConsList != null) {
                for (targetCons in targetConsList) {
                    val finalWord = buildWordWithConsonant(targetCons, rhyme, currentTone)
                    if (finalWord.isNotEmpty() && !finalWord.equals(cleanInputWord, ignoreCase = true) && !results.contains(finalWord)) {
                        results.add(formatConsonantSwapCase(finalWord, isAllUpper, isFirstUpper))
                    }
                }
            }
        }

        // Prioritize valid dictionary words first
        if (results.isNotEmpty()) {
            // filter keeps order, so within each group the map order survives; real words come
            // first and distinct drops any repeated word.
            val validRealWords = results.filter { DataDictionary.isRealWord(it) }
            val invalidRealWords = results.filter { !DataDictionary.isRealWord(it) }
            return (validRealWords + invalidRealWords).distinct()
        }

        // 4. Fallback: initial consonant doesn't map? Scan rhyme for end consonants to swap!
        if (rhyme.isNotEmpty()) {
            // Reached only when no onset candidate survived, for example an empty onset or one
            // absent from the map. One coda is swapped, ng↔n or t↔c, with the tone kept; nh and ch
            // endings give no swap. Example: ác with no onset becomes át.
            var replacementRhyme: String? = null
            if (rhyme.endsWith("ng")) {
                replacementRhyme = rhyme.dropLast(2) + "n"
            } else if (!rhyme.endsWith("nh")) {
                if (rhyme.endsWith("n")) {
                    replacementRhyme = rhyme + "g"
                } else if (!rhyme.endsWith("ch")) {
                    if (rhyme.endsWith("t")) {
                        replacementRhyme = rhyme.dropLast(1) + "c"
                    } else if (rhyme.endsWith("c")) {
                        replacementRhyme = rhyme.dropLast(1) + "t"
                    }
                }
            }

            if (replacementRhyme != null) {
                val swappedWord = buildWordWithConsonant(consonant, replacementRhyme, currentTone)
                if (swappedWord.isNotEmpty() && !swappedWord.equals(cleanInputWord, ignoreCase = true)) {
                    // Only the single swapped word is returned, formatted like the input; a
                    // rebuild equal to the input gives an empty list.
                    return listOf(formatConsonantSwapCase(swappedWord, isAllUpper, isFirstUpper))
                }
            }
        }

        return emptyList()
    }

    /**
     * Toggles a matching VNI modifier on an existing whole word.
     */
    fun toggleVniMorph(rawWord: String, vniChar: Char): String {
        if (rawWord.isEmpty()) return rawWord

        val isFirstUpper = rawWord.first().isUpperCase()
        val isAllUpper = rawWord.length > 1 && rawWord.all { it.isUpperCase() }

        // 1. If vniChar is 9, cycle consonants first using our data swap variants!
        if (vniChar == '9') {
            // Key 9 cycles onsets: the word's position in the variant list is looked up and the
            // next entry returned, wrapping to the first. No variant list contains the input
            // itself, so a freshly typed word goes to the first variant.
            val variants = getConfusableConsonantVariants(rawWord)
            if (variants.isNotEmpty()) {
                // Find next variant in cycle
                val currentIdx = variants.indexOfFirst { it.equals(rawWord, ignoreCase = true) }
                return if (currentIdx >= 0 && currentIdx + 1 < variants.size) {
                    variants[currentIdx + 1]
                } else {
                    variants.first()
                }
            }
            // Fallback to a simple prefix toggle
            val lowercaseWord = rawWord.lowercase()
            // With no variants only d and đ swap at the front; any other word is just re-cased.
            val toggledWord = when {
                lowercaseWord.startsWith("d") -> "đ" + lowercaseWord.substring(1)
                lowercaseWord.startsWith("đ") -> "d" + lowercaseWord.substring(1)
                else -> lowercaseWord
            }
            return formatConsonantSwapCase(toggledWord, isAllUpper, isFirstUpper)
        }

        // 2. Process VNI tone or standard vowel morphs
        val cleanRawWord = rawWord.lowercase()
        // The tone is read once here and reapplied after any vowel change below.
        val (unaccentedWord, currentTone) = removeVietnameseTones(cleanRawWord)

        // Handle tones 0 to 5
        if (vniChar >= '0' && vniChar <= '5') {
            // Keys 0 to 5 set that tone, and pressing the word's current tone clears it: ban with
            // 1 gives bán, bán with 1 gives ban. Key 0 therefore always yields no tone.
            val targetTone = vniChar.digitToInt()
            val finalTone = if (currentTone == targetTone) 0 else targetTone
            return applyToneToWord(rawWord, finalTone)
        }

        // Handle morphs or square markers
        var morphedWord = unaccentedWord
        // Key 6 toggles the circumflex on the first vowel matched in this order, removing a hat
        // before adding one, and turns ơ into ô. Only the first occurrence changes: den gives dên,
        // bô gives bo.
        if (vniChar == '6') {
            if (morphedWord.contains("â")) morphedWord = morphedWord.replaceFirst("â", "a")
            else if (morphedWord.contains("ê")) morphedWord = morphedWord.replaceFirst("ê", "e")
            else if (morphedWord.contains("ô")) morphedWord = morphedWord.replaceFirst("ô", "o")
            else if (morphedWord.contains("ơ")) morphedWord = morphedWord.replaceFirst("ơ", "ô")
            else if (morphedWord.contains("a")) morphedWord = morphedWord.replaceFirst("a", "â")
            else if (morphedWord.contains("e")) morphedWord = morphedWord.replaceFirst("e", "ê")
            else if (morphedWord.contains("o")) morphedWord = morphedWord.replaceFirst("o", "ô")
        } else if (vniChar == '7') {
            // Key 7 toggles the horn the same way; the pair uo is matched before a lone o or u so
            // both letters change together: tuong gives tương, and tương gives tuong.
            if (morphedWord.contains("ươ")) morphedWord = morphedWord.replaceFirst("ươ", "uo")
            else if (morphedWord.contains("ơ")) morphedWord = morphedWord.replaceFirst("ơ", "o")
            else if (morphedWord.contains("ư")) morphedWord = morphedWord.replaceFirst("ư", "u")
            else if (morphedWord.contains("ô")) morphedWord = morphedWord.replaceFirst("ô", "ơ")
            else if (morphedWord.contains("uo")) morphedWord = morphedWord.replaceFirst("uo", "ươ")
            else if (morphedWord.contains("o")) morphedWord = morphedWord.replaceFirst("o", "ơ")
            else if (morphedWord.contains("u")) morphedWord = morphedWord.replaceFirst("u", "ư")
        } else if (vniChar == '8') {
            // Key 8 toggles the breve between a and ă. Any other key changes no letter and only
            // re-tones and re-cases the word.
            if (morphedWord.contains("ă")) morphedWord = morphedWord.replaceFirst("ă", "a")
            else if (morphedWord.contains("a")) morphedWord = morphedWord.replaceFirst("a", "ă")
        }

        // Retone in rhyme
        val finalWord = applyToneToWord(morphedWord, currentTone)

        // Restore capitalization
        return if (isAllUpper) {
            // morphedWord came from lowercase text, so the original case is restored here.
            finalWord.uppercase()
        } else if (isFirstUpper) {
            finalWord.replaceFirstChar { it.uppercase() }
        } else {
            finalWord
        }
    }

    /**
     * Applies a VNI staged modifier digit to a typed syllable buffer.
     */
    fun applyVniChar(buffer: String, vniChar: Char): String {
        // Delegates unchanged, so a staged buffer follows every toggleVniMorph rule, including key
        // 9 cycling whole-word variants.
        return toggleVniMorph(buffer, vniChar)
    }

    /**
     * Toggles a final consonant ending.
     */
    fun toggleCoda(rawWord: String): String {
        if (rawWord.isEmpty()) return rawWord

        val isFirstUpper = rawWord.first().isUpperCase()
        // Case is taken from the raw word before lowercasing, as in the other editing functions.
        val isAllUpper = rawWord.length > 1 && rawWord.all { it.isUpperCase() }

        val cleanRawWord = rawWord.lowercase(Locale.getDefault())
        val (unaccentedWord, currentTone) = removeVietnameseTones(cleanRawWord)

        val (consonant, rhyme) = extractPhonetics(unaccentedWord)

        // Each coda maps to its partner: ng↔c, nh↔ch, n↔t, m↔p. Two-letter codas are tested before
        // n and c. Example: bạn has rhyme an and tone 5, becomes at and is rebuilt as bạt; sáng
        // becomes sác.
        val newRhyme = when {
            rhyme.endsWith("ng") -> rhyme.removeSuffix("ng") + "c"
            rhyme.endsWith("nh") -> rhyme.removeSuffix("nh") + "ch"
            rhyme.endsWith("ch") -> rhyme.removeSuffix("ch") + "nh"
            rhyme.endsWith("n") -> rhyme.removeSuffix("n") + "t"
            rhyme.endsWith("m") -> rhyme.removeSuffix("m") + "p"
            rhyme.endsWith("c") -> rhyme.removeSuffix("c") + "ng"
            rhyme.endsWith("t") -> rhyme.removeSuffix("t") + "n"
            rhyme.endsWith("p") -> rhyme.removeSuffix("p") + "m"
            else -> rhyme
        }

        // A rhyme with no listed coda returns the raw word untouched, tone and case included.
        if (newRhyme == rhyme) return rawWord

        // buildWordWithConsonant reapplies the saved tone and picks the onset spelling for the new
        // rhyme.
        var finalWord = buildWordWithConsonant(consonant, newRhyme, currentTone)

        finalWord = if (isAllUpper) {
            finalWord.uppercase()
        } else if (isFirstUpper) {
            finalWord.replaceFirstChar { it.uppercase() }
        } else {
            finalWord
        }

        return finalWord
    }

    /**
     * Replaces the initial consonant while preserving the typed rhyme, tone, and capitalization!
     */
    fun replaceInitialConsonant(rawWord: String, newCons: String): String {
        if (rawWord.isEmpty()) return rawWord

        val isFirstUpper = rawWord.first().isUpperCase()
        val isAllUpper = rawWord.length > 1 && rawWord.all { it.isUpperCase() }

        val cleanRawWord = rawWord.lowercase(Locale.getDefault())
        val (unaccentedWord, currentTone) = removeVietnameseTones(cleanRawWord)

        // The old onset is discarded; only rhyme and tone are kept. Example: kem with new onset g
        // keeps rhyme em and is spelled ghem, and an empty new onset leaves the toned rhyme alone.
        val (_, rhyme) = extractPhonetics(unaccentedWord)

        // Build word with newCons & rhyme
        var finalWord = buildWordWithConsonant(newCons.lowercase(Locale.getDefault()), rhyme, currentTone)

        finalWord = if (isAllUpper) {
            finalWord.uppercase()
        } else if (isFirstUpper) {
            finalWord.replaceFirstChar { it.uppercase() }
        } else {
            finalWord
        }

        return finalWord
    }

    /**
     * Replaces the vowel of the rhyme while preserving the typed consonants, tone, and capitalization!
     */
    fun replaceRhymeVowel(rawWord: String, newVowelChar: Char): String {
        if (rawWord.isEmpty()) return rawWord

        val isFirstUpper = rawWord.first().isUpperCase()
        val isAllUpper = rawWord.length > 1 && rawWord.all { it.isUpperCase() }

        val cleanRawWord = rawWord.lowercase(Locale.getDefault())
        val (unaccentedWord, currentTone) = removeVietnameseTones(cleanRawWord)

        // Only onset and coda survive; the whole nucleus, including any medial vowel, is replaced
        // by one letter.
        val (consonant, rhyme) = extractPhonetics(unaccentedWord)

        // Extract ending consonants to preserve them
        val finalCons = listOf("ng", "nh", "ch", "c", "m", "n", "p", "t", "i", "y", "o", "u")
        var coda = ""
        for (fc in finalCons) {
            // Same coda list and length rule as decomposeSyllable, so a one-letter rhyme keeps no
            // coda and is replaced whole.
            if (rhyme.length > fc.length && rhyme.endsWith(fc)) {
                coda = fc
                break
            }
        }

        // Form the new rhyme string by appending the clicked vowel action and the preserved coda
        val actionPhoneme = newVowelChar.lowercaseChar()
        // w stands for ư; any other key is used as the vowel letter itself. Example: bàn with o
        // keeps b, n and tone 2, giving bòn.
        val mappedPhoneme = if (actionPhoneme == 'w') "ư" else actionPhoneme.toString()
        val newRhyme = mappedPhoneme + coda

        // Build word with the preserved consonant and the new rhyme
        var finalWord = buildWordWithConsonant(consonant, newRhyme, currentTone)

        finalWord = if (isAllUpper) {
            finalWord.uppercase()
        } else if (isFirstUpper) {
            finalWord.replaceFirstChar { it.uppercase() }
        } else {
            finalWord
        }

        return finalWord
    }

    /**
     * Applies a sequential chain of modifier keys to a typed syllable or word.
     */
    fun applyModifierChain(word: String, keys: List<Char>): String {
        var current = word
        // Keys apply left to right to the running result, so their order changes the outcome.
        for (k in keys) {
            // Tone keys toggle exactly as in toggleVniMorph: the tone already on the word is read
            // first, and pressing it again clears it.
            if (k in '1'..'5') {
                val (_, currentTone) = removeVietnameseTones(current.lowercase(Locale.getDefault()))
                val targetTone = k.digitToInt()
                val tone = if (currentTone == targetTone) 0 else targetTone
                current = applyToneToWord(current, tone)
            } else if (k == '0') {
                // Here 0 swaps the coda through toggleCoda, unlike toggleVniMorph, where 0 clears
                // the tone.
                current = toggleCoda(current)
            } else if (k == '6' || k == '7' || k == '8' || k == '9') {
                // Keys 6 to 9 go to toggleVniMorph; every other character is skipped without
                // effect.
                current = toggleVniMorph(current, k)
            }
        }
        return current
    }

    /**
     * Helper to resolve a dual number combination to sequential key presses.
     */
    fun applyDualNumberModifier(word: String, digit1: Char, digit2: Char): String {
        // Example: ban with 1 then 0 becomes bán and then bát.
        return applyModifierChain(word, listOf(digit1, digit2))
    }

    /**
     * Derives the description of an applied dual number modifier combination.
     */
    fun getDualModifierDescription(digit1: Char, digit2: Char): String {
        // Each key is labelled on its own and the two labels are joined with a plus sign.
        val d1Desc = getModifierKeyDescription(digit1)
        val d2Desc = getModifierKeyDescription(digit2)
        return "$d1Desc + $d2Desc"
    }

    fun getModifierKeyDescription(d: Char): String {
        // Digits follow the applyModifierChain meanings, so 0 is labelled as a coda change; ':'
        // gets the level-tone label and any other character is echoed back.
        return when (d) {
            '0' -> "Đổi âm cuối"
            '1' -> "Sắc"
            '2' -> "Huyền"
            '3' -> "Hỏi"
            '4' -> "Ngã"
            '5' -> "Nặng"
            '6' -> "Mũ"
            '7' -> "Móc"
            '8' -> "Trăng"
            '9' -> "Đổi phụ âm"
            ':' -> "Ngang"
            else -> d.toString()
        }
    }

    /**
     * Encodes a single Vietnamese word to a 6-digit numeric string.
     * FORMAT: [C1_Base][Rhyme_Base][Tone_Rhyme]
     */
    fun encodeWord(word: String, bypassShortcut: Boolean = false): String {
        val cleanInput = word.lowercase(Locale.getDefault())

        // 2-digit shortcuts check (unless bypassed)
        if (!bypassShortcut) {
            // Shortcut words return their list index as two digits (index 7 gives 07), so they get
            // a six-digit code only when bypassShortcut is set.
            val shortcutIndex = DataDictionary.TWO_DIGIT_WORDS.indexOf(cleanInput)
            if (shortcutIndex >= 0) {
                return shortcutIndex.toString().padStart(2, '0')
            }
        }

        val (cons, rhyme, tone) = extractPhonetics(cleanInput)

        // The base list is tested first, so an onset present in both lists always encodes as base.
        val cBaseIdx = DataDictionary.CONSONANTS_BASE.indexOf(cons)
        val cExtraIdx = DataDictionary.CONSONANTS_EXTRA.indexOf(cons)

        val rBaseIdx = DataDictionary.RHYMES_BASE.indexOf(rhyme)
        val rExtra1Idx = DataDictionary.RHYMES_EXTRA_1.indexOf(rhyme)
        val rExtra2Idx = DataDictionary.RHYMES_EXTRA_2.indexOf(rhyme)

        val hh: Int
        val mm: Int
        val subTableIdx: Int

        // The sub-table index records which onset list (0-2 base, 3-5 extra) and which rhyme list
        // (base, extra 1, extra 2, tried in that order) were used. A word whose onset or rhyme is
        // in none of them returns itself in brackets, which later stages pass through or reject.
        when {
            cBaseIdx != -1 -> {
                hh = cBaseIdx
                when {
                    rBaseIdx != -1 -> { mm = rBaseIdx; subTableIdx = 0 }
                    rExtra1Idx != -1 -> { mm = rExtra1Idx; subTableIdx = 1 }
                    rExtra2Idx != -1 -> { mm = rExtra2Idx; subTableIdx = 2 }
                    else -> return "[$cleanInput]"
                }
            }
            cExtraIdx != -1 -> {
                hh = cExtraIdx
                when {
                    rBaseIdx != -1 -> { mm = rBaseIdx; subTableIdx = 3 }
                    rExtra1Idx != -1 -> { mm = rExtra1Idx; subTableIdx = 4 }
                    rExtra2Idx != -1 -> { mm = rExtra2Idx; subTableIdx = 5 }
                    else -> return "[$cleanInput]"
                }
            }
            else -> {
                return "[$cleanInput]"
            }
        }

        // SS = sub-table * 6 + tone
        val ss = subTableIdx * 6 + tone

        // Example: onset index 4 in the base list, rhyme index 12 in RHYMES_EXTRA_1 and tone 2
        // give sub-table 1, SS = 1 × 6 + 2 = 8 and the code 041208. SS stays within 0 to 35.
        val sb = StringBuilder()
        sb.append(hh.toString().padStart(2, '0'))
        sb.append(mm.toString().padStart(2, '0'))
        sb.append(ss.toString().padStart(2, '0'))
        return sb.toString()
    }

    /**
     * Input 6-digit and formats into Vietnamese word; 2-digit returns shorthand representation.
     */
    fun decodeWord(codeStr: String): String {
        // A four-digit code is read as HHMM with SS 00, that is, base rhyme list and no tone; a
        // two-digit code is a shortcut index. Anything non-numeric or out of range decodes to an
        // empty string.
        val code = if (codeStr.length == 4) codeStr + "00" else codeStr

        if (code.length == 2) {
            val index = code.toIntOrNull() ?: return ""
            return if (index in DataDictionary.TWO_DIGIT_WORDS.indices) {
                DataDictionary.TWO_DIGIT_WORDS[index]
            } else {
                ""
            }
        }

        if (code.length != 6) {
            return ""
        }

        val hh = code.substring(0, 2).toIntOrNull() ?: return ""
        val mm = code.substring(2, 4).toIntOrNull() ?: return ""
        val ss = code.substring(4, 6).toIntOrNull() ?: return ""

        if (ss >= 36) return "" // Tones are 0-5, tables are 0-5, 6 * 6 = 36

        // Inverse of encodeWord: SS 8 gives tone 2 and sub-table 1, so the onset comes from
        // CONSONANTS_BASE and the rhyme from RHYMES_EXTRA_1.
        val tone = ss % 6
        val subTableIdx = ss / 6

        // An index past the end of its list gives an empty onset rather than failing, while an
        // empty or '-' rhyme slot makes the whole code decode to empty.
        val cons = when (subTableIdx) {
            0, 1, 2 -> if (hh < DataDictionary.CONSONANTS_BASE.size) DataDictionary.CONSONANTS_BASE[hh] else ""
            3, 4, 5 -> if (hh < DataDictionary.CONSONANTS_EXTRA.size) DataDictionary.CONSONANTS_EXTRA[hh] else ""
            else -> ""
        }

        val rhyme = when (subTableIdx) {
            0, 3 -> if (mm < DataDictionary.RHYMES_BASE.size) DataDictionary.RHYMES_BASE[mm] else ""
            1, 4 -> if (mm < DataDictionary.RHYMES_EXTRA_1.size) DataDictionary.RHYMES_EXTRA_1[mm] else ""
            2, 5 -> if (mm < DataDictionary.RHYMES_EXTRA_2.size) DataDictionary.RHYMES_EXTRA_2[mm] else ""
            else -> ""
        }

        if (rhyme == "-" || rhyme.isEmpty()) {
            return ""
        }

        // Reconstruct word
        var finalRhyme = rhyme
        // yê after a non-empty onset other than qu is respelled iê, as in buildWordWithConsonant.
        if (cons.isNotEmpty() && cons != "qu" && rhyme.startsWith("yê")) {
            finalRhyme = "iê" + rhyme.substring(2)
        }

        // gi goes through synthesizeWord so that gi + i does not double the i.
        return if (cons == "gi") synthesizeWord(cons, finalRhyme, tone) else cons + applyTone(finalRhyme, tone)
    }

    /**
     * Reverse Cipher (Base 60) mapping.
     * Converts 6-digit HHmmSS to 3-char base60 code: [d1][d2][d3]
     */
    fun timeToBase60(timeStr: String): String {
        // Bracketed words and strings with '?' are not codes and pass through, as does anything
        // not six characters long after a four-digit input is padded.
        if (timeStr.contains("?") || timeStr.startsWith("[")) return timeStr

        val code = if (timeStr.length == 4 && timeStr.all { it.isDigit() }) timeStr + "00" else timeStr

        if (code.length == 6) {
            val hh = code.substring(0, 2).toIntOrNull() ?: return timeStr
            val mm = code.substring(2, 4).toIntOrNull() ?: return timeStr
            val ss = code.substring(4, 6).toIntOrNull() ?: return timeStr

            val mapping = DataDictionary.BASE60_MAPPING
            // SS 36 to 59 lies outside the tone tables; hh and mm are then mapped straight through
            // BASE60_MAPPING.
            if (ss >= 36 && ss < BASE60_SS.size) {
                return "${mapping.getOrNull(hh) ?: '?'}${mapping.getOrNull(mm) ?: '?' }${BASE60_SS[ss]}"
            }
            // For SS 0 to 35 the onset character comes from BASE60_HH, or from BASE60_HH_EXTRA for
            // extra-list onsets (sub-tables 3-5); the two alphabets share no character, which is
            // how base60ToTime tells the lists apart. An index past either array falls back to
            // BASE60_MAPPING, then '?'.
            if (ss >= 0 && ss < 36) {
                val subTableIdx = ss / 6
                val hhChar = if (subTableIdx in 3..5) {
                    BASE60_HH_EXTRA.getOrNull(hh) ?: mapping.getOrNull(hh) ?: '?'
                } else {
                    BASE60_HH.getOrNull(hh) ?: mapping.getOrNull(hh) ?: '?'
                }
                val mmChar = mapping.getOrNull(mm) ?: '?'
                // BASE60_SS entries 18 to 35 repeat 0 to 17, so this character carries only the
                // rhyme list and the tone. Example: SS 8 gives 'v', and hh 4 in a base sub-table
                // gives 'j'.
                val ssChar = BASE60_SS[ss]
                return "$hhChar$mmChar$ssChar"
            }
        }
        return timeStr
    }

    /**
     * Forward Cipher (Base 60) decoding.
     */
    fun base60ToTime(base60Str: String): String {
        // Anything not three characters long is returned as given.
        if (base60Str.length != 3) return base60Str

        val d1 = base60Str[0]
        val d2 = base60Str[1]
        val d3 = base60Str[2]

        // Check if this is a raw English SS digit (36-59)
        val engIdx = BASE60_SS.drop(36).indexOf(d3)
        // A third character found only in the 36-59 tail is decoded positionally through
        // BASE60_MAPPING. Tail characters that also belong to a tone table, such as d or k, take
        // the Vietnamese path instead; indexOf returns the first match in the tail.
        if (engIdx != -1) {
            // Characters that are also in a tone table are decoded as Vietnamese first
            if (TONE_TABLE_B1.contains(d3) || TONE_TABLE_B2.contains(d3) || LEGACY_B2.contains(d3) || TONE_TABLE_B3.contains(d3)) {
                // Fall through to Vietnamese sequential decode
            } else {
                val ssIdx = engIdx + 36
                val hhIdx = DataDictionary.BASE60_MAPPING.indexOf(d1)
                val mmIdx = DataDictionary.BASE60_MAPPING.indexOf(d2)
                if (hhIdx != -1 && mmIdx != -1) {
                    return "${hhIdx.toString().padStart(2, '0')}${mmIdx.toString().padStart(2, '0')}${ssIdx.toString().padStart(2, '0')}"
                }
            }
        }

        // Find subTableIdx, toneIdx and HH table origin from d3
        var subTableIdx = -1
        var toneIdx = -1

        // TONE_TABLE_B1, B2 and B3 hold the same characters as BASE60_SS 0-17, so the table found
        // gives the rhyme list and the position gives the tone; upper-case LEGACY_B2 characters
        // also count as the second list.
        if (TONE_TABLE_B1.contains(d3)) {
            subTableIdx = 0
            toneIdx = TONE_TABLE_B1.indexOf(d3)
        } else if (TONE_TABLE_B2.contains(d3)) {
            subTableIdx = 1
            toneIdx = TONE_TABLE_B2.indexOf(d3)
        } else if (LEGACY_B2.contains(d3)) {
            subTableIdx = 1
            toneIdx = LEGACY_B2.indexOf(d3) % 6 // map legacy sequential
        } else if (TONE_TABLE_B3.contains(d3)) {
            subTableIdx = 2
            toneIdx = TONE_TABLE_B3.indexOf(d3)
        }

        if (subTableIdx != -1 && toneIdx != -1) {
            // An onset character from BASE60_HH_EXTRA adds 3 to the sub-table. Example: j, any
            // mapped character, v gives hh 4, sub-table 1, tone 2 and SS 8, so 04, the middle
            // index, then 08.
            val isExtraHH = BASE60_HH_EXTRA.contains(d1)
            val hhIdx = if (isExtraHH) BASE60_HH_EXTRA.indexOf(d1) else BASE60_HH.indexOf(d1)
            val mmIdx = DataDictionary.BASE60_MAPPING.indexOf(d2)

            if (hhIdx != -1 && mmIdx != -1) {
                val finalSubTable = if (isExtraHH) 3 + subTableIdx else subTableIdx
                val finalSsIdx = finalSubTable * 6 + toneIdx
                return "${hhIdx.toString().padStart(2, '0')}${mmIdx.toString().padStart(2, '0')}${finalSsIdx.toString().padStart(2, '0')}"
            }
        }

        // Fallback: quick absolute space search
        val hhIdx = DataDictionary.BASE60_MAPPING.indexOf(d1)
        val mmIdx = DataDictionary.BASE60_MAPPING.indexOf(d2)
        val ssIdx = DataDictionary.BASE60_MAPPING.indexOf(d3)
        if (hhIdx != -1 && mmIdx != -1 && ssIdx != -1) {
            return "${hhIdx.toString().padStart(2, '0')}${mmIdx.toString().padStart(2, '0')}${ssIdx.toString().padStart(2, '0')}"
        }

        return base60Str
    }

    /**
     * Decodes a 3-character base-60 code into a word, or null.
     */
    fun decodeVV1(code: String): String? {
        // Only results with SS below 36 count as words; positional codes from the 36-59 range and
        // inputs that did not decode are rejected, and any exception thrown along the way becomes
        // null.
        if (code.length != 3) return null
        return try {
            val timeStr = base60ToTime(code)
            if (timeStr.length == 6 && !timeStr.contains('?')) {
                val ss = timeStr.substring(4, 6).toIntOrNull() ?: return null
                if (ss < 36) {
                    val decoded = decodeWord(timeStr)
                    if (decoded.isNotEmpty() && isValidVietnameseWord(decoded)) {
                        return decoded
                    }
                }
            }
            null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Encodes a word into its 3-character A1 code, or null if the rhyme is unknown.
     */
    fun encodeA1(word: String): A1Result? {
        if (word.isEmpty()) return null
        val isCapitalized = word.first().isUpperCase()
        // All caps ignores non-letters and needs two characters; capitalization comes from the raw
        // first character because extractPhonetics lowercases.
        val isAllUpper = word.length > 1 && word.all { it -> !it.isLetter() || it.isUpperCase() }

        val (consonant, rhyme, tone) = extractPhonetics(word)

        // Consonant clusters mapped to digit prefixes
        val c1 = when (consonant) {
            "ch" -> if (isAllUpper || isCapitalized) '2' else '7'
            "th" -> if (isAllUpper || isCapitalized) '1' else '6'
            "tr" -> if (isAllUpper || isCapitalized) '3' else '8'
            "ng" -> if (isAllUpper || isCapitalized) '5' else '0'
            "nh" -> if (isAllUpper || isCapitalized) '4' else '9'
            else -> {
                // Other onsets use CONS_MAP_A1, else their first letter, else 'z', upper-cased for
                // capital words. The five digraphs above use digits instead, 1-5 for capital and
                // 6-0 for lower case, since a digit cannot show case.
                val baseC1Char = CONS_MAP_A1[consonant] ?: consonant.firstOrNull() ?: 'z'
                if (isAllUpper || isCapitalized) baseC1Char.uppercaseChar() else baseC1Char
            }
        }

        // Find the rhyme in RHYMES_BASE, RHYMES_EXTRA_1 or RHYMES_EXTRA_2 (table 1, 2, 3)
        var rIdx = DataDictionary.RHYMES_BASE.indexOf(rhyme)
        // Tables are tried in order 1, 2, 3; a rhyme in none of them means the word has no A1
        // code.
        var table = 1
        if (rIdx == -1) {
            rIdx = DataDictionary.RHYMES_EXTRA_1.indexOf(rhyme)
            table = 2
        }
        if (rIdx == -1) {
            rIdx = DataDictionary.RHYMES_EXTRA_2.indexOf(rhyme)
            table = 3
        }
        if (rIdx == -1) return null

        // The rhyme's position becomes a character through BASE60_MAPPING. If that character is
        // upper case, its case moves into the tone table choice (B4-B6 instead of B1-B3) and c2 is
        // written lower case, leaving c2's case free to mark an all-caps word.
        val baseC2Char = DataDictionary.BASE60_MAPPING.getOrNull(rIdx) ?: return null
        val isCapitalRhyme = baseC2Char.isUpperCase()
        val baseC2 = baseC2Char.lowercaseChar()

        // Map tone to respective table: tone is 0-5, table is 1, 2, 3
        val c3 = when {
            // Every tone table has six entries and the tone is 0-5, so the lookup always succeeds;
            // each fallback is that table's tone-0 character.
            !isCapitalRhyme && table == 1 -> TONES_B1.getOrNull(tone) ?: 'z'
            !isCapitalRhyme && table == 2 -> TONES_B2.getOrNull(tone) ?: 'b'
            !isCapitalRhyme && table == 3 -> TONES_B3.getOrNull(tone) ?: '0'
            isCapitalRhyme && table == 1 -> TONES_B4.getOrNull(tone) ?: 'a'
            isCapitalRhyme && table == 2 -> TONES_B5.getOrNull(tone) ?: 'c'
            else -> TONES_B6.getOrNull(tone) ?: '6'
        }

        // Example: Thanh has onset th, rhyme anh and tone 0; being capitalized, c1 is 1, c2 is the
        // rhyme's mapped letter and c3 the tone-0 entry of the matching table.
        val c2 = if (isAllUpper) baseC2.uppercaseChar() else baseC2
        val c3Final = if (isAllUpper) c3.uppercaseChar() else c3

        return A1Result("$c1$c2$c3Final", c1, c2, c3Final, isCapitalRhyme, table, tone)
    }

    /**
     * Decodes an A1 code of 2 or 3 characters back into a word, or null.
     */
    fun decodeA1(code: String): String? {
        // Two-character codes have no onset character and use 'z', which REV_CONS_A1 maps to the
        // empty onset.
        if (code.length !in 2..3) return null

        val isTwoChar = code.length == 2
        val c1: Char
        val c2: Char
        val c3: Char

        if (isTwoChar) {
            // Compact 2-character code: c2 and c3 only, with a default c1
            c1 = 'z'
            c2 = code[0]
            c3 = code[1]
        } else {
            // Prefixed 3-character code: c1, c2, and c3
            c1 = code[0]
            c2 = code[1]
            c3 = code[2]
        }

        // Digits mirror encodeA1: 1-5 give a capitalized digraph, 6-9 and 0 a lower-case one.
        // Letters go through REV_CONS_A1 lowercased and carry capitalization in their own case, or
        // in c2's case for a two-character code; an unknown character gives null.
        val (cons, isCapitalCons) = when (c1) {
            '1' -> Pair("th", true)
            '2' -> Pair("ch", true)
            '3' -> Pair("tr", true)
            '4' -> Pair("nh", true)
            '5' -> Pair("ng", true)
            '6' -> Pair("th", false)
            '7' -> Pair("ch", false)
            '8' -> Pair("tr", false)
            '9' -> Pair("nh", false)
            '0' -> Pair("ng", false)
            else -> {
                val mappedCons = REV_CONS_A1[c1.lowercaseChar()] ?: return null
                Pair(mappedCons, if (isTwoChar) c2.isUpperCase() else c1.isUpperCase())
            }
        }

        // All-caps code: every code character is upper case
        val isAllUpper = when {
            // For a letter onset all three characters must be upper case. A digit 6-9 or 0 is
            // never upper case, so such codes are never all caps, which matches encodeA1 writing
            // capitals with 1-5.
            isTwoChar -> c2.isUpperCase() && c3.isUpperCase()
            c1 in '1'..'5' -> c2.isUpperCase() && c3.isUpperCase()
            else -> c1.isUpperCase() && c2.isUpperCase() && c3.isUpperCase()
        }

        // Tone extraction
        val (tone, tableNum, isCapitalRhymeFromC3) = when (c3.lowercaseChar()) {
            in TONES_B1 -> Triple(TONES_B1.indexOf(c3.lowercaseChar()), 1, false)
            in TONES_B2 -> Triple(TONES_B2.indexOf(c3.lowercaseChar()), 2, false)
            in TONES_B3 -> Triple(TONES_B3.indexOf(c3.lowercaseChar()), 3, false)
            in TONES_B4 -> Triple(TONES_B4.indexOf(c3.lowercaseChar()), 1, true)
            in TONES_B5 -> Triple(TONES_B5.indexOf(c3.lowercaseChar()), 2, true)
            in TONES_B6 -> Triple(TONES_B6.indexOf(c3.lowercaseChar()), 3, true)
            else -> return null
        }
        if (tone == -1) return null

        // Base C2 extraction
        val finalBase60c2 = if (isCapitalRhymeFromC3) c2.lowercaseChar().uppercaseChar() else c2.lowercaseChar()
        val rIdx = DataDictionary.BASE60_MAPPING.indexOf(finalBase60c2)
        if (rIdx == -1) return null

        // Reconstruct word phonetics
        val rhyme = when (tableNum) {
            1 -> DataDictionary.RHYMES_BASE.getOrNull(rIdx)
            2 -> DataDictionary.RHYMES_EXTRA_1.getOrNull(rIdx)
            else -> DataDictionary.RHYMES_EXTRA_2.getOrNull(rIdx)
        }
        // An empty or '-' slot is not a rhyme and makes the code undecodable.
        if (rhyme.isNullOrEmpty() || rhyme == "-") return null

        var finalRhyme: String = rhyme
        var onset = cons

        // gi + an iê rhyme drops the rhyme's i (giếng rather than giiếng); gi + any other i rhyme
        // uses onset g (gì, gin).
        if (cons == "gi") {
            if (finalRhyme.startsWith("iê")) {
                finalRhyme = finalRhyme.substring(1)
            } else if (finalRhyme.startsWith("i")) {
                onset = "g"
            }
        }

        // Handle clusters
        if (onset.isNotEmpty() && onset != "qu") {
            if (finalRhyme.startsWith("yê")) {
                finalRhyme = "iê" + finalRhyme.substring(2)
            }
        }

        var resultWord = onset + applyTone(finalRhyme, tone)

        // Apply capitalization
        resultWord = if (isAllUpper) {
            // Capitalized codes upper-case only the first character.
            resultWord.uppercase()
        } else if (isCapitalCons && resultWord.isNotEmpty()) {
            resultWord[0].uppercase() + resultWord.substring(1)
        } else {
            resultWord
        }

        return resultWord
    }

    /**
     * Composes a word from a consonant, a rhyme and a tone.
     */
    fun synthesizeWord(cons: String, rhyme: String, tone: Int): String {
        // Applies the same gi and yê rules as decodeA1 without any case handling; decodeWord calls
        // it for gi onsets.
        var onset = cons
        var finalRhyme = rhyme
        if (cons == "gi") {
            if (finalRhyme.startsWith("iê")) {
                finalRhyme = finalRhyme.substring(1)
            } else if (finalRhyme.startsWith("i")) {
                onset = "g"
            }
        }
        if (onset.isNotEmpty() && onset != "qu") {
            if (finalRhyme.startsWith("yê")) {
                finalRhyme = "iê" + finalRhyme.substring(2)
            }
        }
        return onset + applyTone(finalRhyme, tone)
    }

    /**
     * Returns true if a string represents a valid Vietnamese word.
     */
    fun isValidVietnameseWord(word: String): Boolean {
        if (word.isEmpty()) return false
        // Rejects the bracket markers and '?' placeholders the encoders emit, plus error strings
        // and strings without letters.
        if (word.startsWith("[")) return false
        if (word.contains("ERR") || word.contains("UNKNOWN") || word.contains("?")) return false
        if (!word.any { it.isLetter() }) return false
        if (word.all { it.isDigit() }) return false
        // While the dictionary is not loaded every remaining string is accepted.
        return if (DataDictionary.isLoaded()) {
            DataDictionary.isVietnameseWord(word)
        } else {
            true // Trust standard phonetics rules if dictionary not yet loaded
        }
    }

    /**
     * Returns the base-60 code and the A1 code of a word,
     * and whether both codes are identical.
     */
    fun getWordCodes(word: String): Triple<String, String, Boolean> {
        // The shortcut is bypassed so the numeric code is always six digits or a bracketed marker,
        // and the marker passes through timeToBase60 unchanged.
        val timeCode = encodeWord(word, bypassShortcut = true)
        val vv1 = timeToBase60(timeCode)
        val a1Result = encodeA1(word)
        val a1Base = a1Result?.a1 ?: ""
        // The codes match only when equal and non-empty; an unencodable word has an empty A1 code
        // and never matches.
        val matches = vv1 == a1Base && vv1.isNotEmpty()
        return Triple(vv1, a1Base, matches)
    }
    /**
     * Generates case variants and tone variants of a code,
     * returning a filtered, deduplicated list of valid Vietnamese words.
     */
    fun getBase60Permutations(code: String): List<String> {
        if (code.length < 2) return emptyList()

        var c1 = code[0]
        var c2 = code[1]
        var c3: Char? = if (code.length >= 3) code[2] else null

        // The first two characters are tried in both cases, giving four combinations per tone
        // character.
        val c1Variants = listOf(c1.lowercaseChar(), c1.uppercaseChar())
        val c2Variants = listOf(c2.lowercaseChar(), c2.uppercaseChar())

        // Tone characters tried when no third character is given
        val toneVariants: List<Char> = if (c3 != null) {
            listOf(c3)
        } else {
            // Without a third character these are tried in order: the tone-0, then tone-1, then
            // tone-2 entries of TONES_B2, TONES_B1 and TONES_B3.
            listOf('b', 'z', '0', 'k', 's', '1', 'v', 'f', '2')
        }

        val results = mutableListOf<String>()
        val seen = mutableSetOf<String>()

        // The size check runs after a whole tone pass, so up to eleven words can come back; with a
        // given third character there is one pass and at most four.
        for (t in toneVariants) {
            for (v1 in c1Variants) {
                for (v2 in c2Variants) {
                    val subCode = "$v1$v2$t"
                    // VV1 decoding is tried before A1 for each candidate, and the seen set keeps
                    // only the first occurrence of each word.
                    val word = decodeVV1(subCode) ?: decodeA1(subCode)
                    if (word != null && isValidVietnameseWord(word) && seen.add(word)) {
                        results.add(word)
                    }
                }
            }
            // Once we have a decent list of candidate combos, stop
            if (results.size >= 8) break
        }

        return results
    }

    /**
     * Transforms a sentence to a sequence of A1 codes.
     */
    fun encodeSentenceToA1(sentence: String, bilingual: Boolean = false): String {
        if (sentence.isBlank()) return ""
        // The regex splits the text into alternating runs of letters, marks and digits and runs of
        // everything else, so spaces and punctuation also reach the closure; pieces are joined
        // without separators and the ends trimmed.
        return Regex("[\\p{L}\\p{M}\\p{N}]+|[^\\p{L}\\p{M}\\p{N}]+").findAll(sentence)
            .joinToString("", transform = VCompEngineEncodeSentenceToA1Closure(bilingual))
            .trim()
    }

    /**
     * Transforms a sentence to a sequence of base-60 codes.
     */
    fun encodeSentenceToVV1(sentence: String, bilingual: Boolean = false): String {
        if (sentence.isBlank()) return ""
        // Same tokenization as encodeSentenceToA1, handed to the VV1 closure with the bilingual
        // flag.
        return Regex("[\\p{L}\\p{M}\\p{N}]+|[^\\p{L}\\p{M}\\p{N}]+").findAll(sentence)
            .joinToString("", transform = VCompEngineEncodeSentenceToVV1Closure(bilingual))
            .trim()
    }

    /**
     * Transforms a sentence to a numeric time cipher string.
     */
    fun encodeSentenceToTimeCypher(sentence: String): String {
        if (sentence.isBlank()) return ""
        // Same tokenization; this closure object takes no bilingual flag.
        return Regex("[\\p{L}\\p{M}\\p{N}]+|[^\\p{L}\\p{M}\\p{N}]+").findAll(sentence)
            .joinToString("", transform = VCompEngineEncodeSentenceToTimeCypherClosure)
            .trim()
    }

    /**
     * Decodes a sentence written in shorthand codes.
     * Returns the decoded sentence if at least one token was decoded and the text changed,
     * otherwise returns null.
     */
    fun decodeSentenceFromShorthand(sentence: String): String? {
        if (sentence.isBlank()) return null

        // The counter is shared with the closure object and read only after joining has finished;
        // a null value counts as zero.
        val decodedCount = AtomicReference<Int?>(0)

        val decodedSentence = Regex("[\\p{L}\\p{M}\\p{N}]+|[^\\p{L}\\p{M}\\p{N}]+").findAll(sentence)
            .joinToString("", transform = VCompEngineDecodeSentenceFromShorthandOutClosure(decodedCount))
            .trim()

        // Compared with the trimmed input because the output is trimmed too.
        return if ((decodedCount.get() ?: 0) > 0 && decodedSentence != sentence.trim()) {
            decodedSentence
        } else {
            null
        }
    }

    /**
     * Translates the phonetic breakdown of a selected word into a summary text.
     */
    fun explainWordAnatomy(word: String): String {
        val cleanInput = word.trim()
        if (cleanInput.isEmpty()) {
            return ""
        }

        val (cons, rhyme, tone) = extractPhonetics(cleanInput)
        val tones = DataDictionary.TONES
        // An out-of-range tone index falls back to the label ngang.
        val toneName = if (tone >= 0 && tone <= tones.lastIndex) tones[tone] else "ngang"

        val a1Res = encodeA1(cleanInput)

        val encoded = encodeWord(cleanInput, bypassShortcut = true)
        val base60 = timeToBase60(encoded)
        // Bracketed or '?' base-60 results are hidden rather than shown.
        val vv1 = if (base60.startsWith("[") || base60.contains("?")) "" else base60

        // Without an A1 code only a short notice naming the word is returned.
        if (a1Res == null) {
            return "Không có mã A1: " + cleanInput
        }

        // Tables 1-3 shift to 4-6 for rhymes whose mapping character is upper case, matching the
        // B4-B6 tone tables.
        val tableNum = if (a1Res.isUpper) a1Res.table + 3 else a1Res.table
        val rhymeType = when (tableNum) {
            1 -> "B1 Telex"
            2 -> "B2 Xanh"
            3 -> "B3 Số"
            4 -> "B4 Hoa"
            5 -> "B5 Vàng"
            else -> "B6 Đỏ"
        }

        // ∅ marks an empty onset.
        val displayCons = if (cons.isEmpty()) "∅" else cons

        val sb = StringBuilder()
        sb.append("Cấu tạo: ").append(cleanInput).append(" = ")
        sb.append(displayCons).append('(').append(a1Res.c1).append(") + ")
        sb.append(rhyme).append('(').append(a1Res.c2).append(") + ")
        sb.append(toneName).append('(').append(a1Res.c3).append(':').append(rhymeType)
        sb.append(") → A1: ").append(a1Res.a1)
        // VV1 is appended only when it exists and differs from the A1 code.
        sb.append(if (vv1.isNotEmpty() && vv1 != a1Res.a1) " · VV1: " + vv1 else "")

        return sb.toString()
    }

    /**
     * Each onset maps to a distinct character, so REV_CONS_A1 is an exact inverse; the empty onset
     * is 'z'.
     */
    val CONS_MAP_A1 = mapOf(
        "" to 'z', "th" to '6', "ch" to '7', "tr" to '8', "nh" to '9', "ng" to '0',
        "ph" to 'f', "gi" to 'j', "ngh" to 'w', "d" to 'd', "đ" to 'a', "kh" to 'o',
        "qu" to 'u', "gh" to 'y', "b" to 'b', "c" to 'c', "g" to 'g', "h" to 'h', "k" to 'k',
        "l" to 'l', "m" to 'm', "n" to 'n', "p" to 'p', "r" to 'r', "s" to 's', "t" to 't',
        "v" to 'v', "x" to 'x'
    )

    /**
     * Adds decode-only characters: digits 1-5 for capitalized digraphs, and 'e' and 'i' as second
     * spellings of gh and ngh.
     */
    val REV_CONS_A1 = CONS_MAP_A1.entries.associate { it.value to it.key } + mapOf(
        '1' to "th", '2' to "ch", '3' to "tr", '4' to "nh", '5' to "ng",
        'e' to "gh", 'i' to "ngh"
    )

    // Specific character tables for raw A1 case structures
    // Header (c3) tables: b1/b4, b2/b5, b3/b6
    val TONES_B1 = arrayOf('z', 's', 'f', 'r', 'x', 'j')
    /**
     * Together the six TONES tables use each lower-case letter and each digit exactly once, so a
     * c3 character names one table and one tone.
     */
    val TONES_B2 = arrayOf('b', 'k', 'v', 'l', 'q', 'd')
    val TONES_B3 = arrayOf('0', '1', '2', '3', '4', '5')
    val TONES_B4: Array<Char> = arrayOf('a', 'e', 'i', 'o', 'u', 'y')
    val TONES_B5: Array<Char> = arrayOf('c', 'g', 'h', 'm', 'n', 'w')
    val TONES_B6: Array<Char> = arrayOf('6', '7', '8', '9', 't', 'p')

    /**
     * Onset characters for base-list onsets, indexed by hh; 24 entries, none shared with
     * BASE60_HH_EXTRA.
     */
    val BASE60_HH = arrayOf(
        'c', 'd', 'g', 'G', 'j', 'k', 'K', 'h', 'v', 'D', 'm', 
        'C', 'r', 's', 'n', 'b', 'l', 'Q', 'S', 'z', 'N', 'H', 'L', 'W'
    )
    /**
     * Onset characters for extra-list onsets, seven entries; a larger hh falls back to
     * BASE60_MAPPING in timeToBase60.
     */
    val BASE60_HH_EXTRA = arrayOf('p', 'f', 'q', 't', 'T', 'R', 'x')
    
    // Tone character tables
    val TONE_TABLE_B1 = arrayOf('z', 's', 'f', 'r', 'x', 'j') // 0-5: ngang, sắc, huyền, hỏi, ngã, nặng
    val TONE_TABLE_B2 = arrayOf('b', 'k', 'v', 'l', 'q', 'd') // 0-5: ngang, sắc, huyền, hỏi, ngã, nặng
    val TONE_TABLE_B3 = arrayOf('0', '1', '2', '3', '4', '5') // 0-5: ngang, sắc, huyền, hỏi, ngã, nặng
    /**
     * Upper-case copy of TONE_TABLE_B2, read by base60ToTime as the second rhyme list.
     */
    val LEGACY_B2 = arrayOf('B', 'K', 'V', 'L', 'Q', 'D')

    /**
     * Sixty characters indexed by SS: 0-17 are the B1, B2 and B3 tone tables in turn, 18-35 repeat
     * them, and 36-59 serve codes outside the tone range. Characters repeat across these ranges,
     * so base60ToTime resolves them by table membership rather than by position alone.
     */
    val BASE60_SS = arrayOf(
        'z', 's', 'f', 'r', 'x', 'j', 'b', 'k', 'v', 'l', 'q', 'd', '0', '1', '2', '3', '4', '5',
        'z', 's', 'f', 'r', 'x', 'j', 'b', 'k', 'v', 'l', 'q', 'd', '0', '1', '2', '3', '4', '5',
        'c', 'd', 'g', 'G', 'k', 'K', 'h', 'v', 'D', 'm', 'n', 'b', 'l', 'Q', 'N', 'L', 'p', 'q', 't', 'T', 'H', 'M', 'P', 'V'
    )

    /**
     * Vowel order used to place the tone mark.
     */
    private val VOWEL_PRIORITY = listOf(
        "ê", "ơ", "ô", "â", "ă", "ư", "e", "o", "y", "iu", "u", "i"
    )

    /**
     * Hybrid 4-stage sub-keyboard mapping.
     */

    // Stage 1: Initial Consonants (C1)
    val FOUR_STAGE_C1_MAP = mapOf(
        '8' to "tr", '6' to "th", '7' to "ch", '9' to "nh",
        '0' to "ng", 'w' to "ngh", 'f' to "ph", 'j' to "gi",
        'a' to "đ", 'o' to "kh", 'q' to "qu", 'u' to "qu",
        'y' to "gh", 'z' to "", 'e' to "gh", 'i' to "ngh",
        'b' to "b", 'c' to "c", 'd' to "d", 'g' to "g",
        'h' to "h", 'k' to "k", 'l' to "l", 'm' to "m",
        'n' to "n", 'p' to "p", 'r' to "r", 's' to "s",
        't' to "t", 'v' to "v", 'x' to "x",
        '1' to "th", '2' to "ch", '3' to "tr", '4' to "nh", '5' to "ng"
    )

    // Stage 2: Rhymes Vowels (V)
    val FOUR_STAGE_V_MAP = mapOf(
        'a' to "a", 'e' to "e", 'i' to "i", 'o' to "o", 'u' to "u", 'y' to "y", 'w' to "ư",
        'd' to "â", 'r' to "ô", 'q' to "ua", '2' to "oa", '3' to "ê",
        'v' to "ia", 'k' to "ă", 'x' to "ơ", 'h' to "uâ", 'g' to "oă", 'j' to "oe",
        'l' to "oo", 'b' to "uy", 'p' to "uơ", 's' to "ươ", 'c' to "uê", 'f' to "uyê", 'n' to "iê", 't' to "yê", 'm' to "uô", 'z' to "ưa"
    )

    // Stage 3: Final Consonants (C2)
    val FOUR_STAGE_C2_MAP = mapOf(
        'g' to "ng", '0' to "ng", 'n' to "n", 'f' to "ng", 't' to "t", '1' to "t", 'r' to "t",
        'c' to "c", 'k' to "c", 'm' to "m", 'b' to "p", 'p' to "p",
        '4' to "nh", 'h' to "nh", '7' to "ch", 'j' to "ch", '9' to "nh", 'l' to "ch", 'y' to "y",
        'i' to "i", 'u' to "u", 'o' to "o", 'z' to "", 'x' to "", 'v' to "",
        '.' to "", ',' to ""
    )

    // Stage 4: Phonetic Tones & Case
    val FOUR_STAGE_TONES_MAP = mapOf(
        'z' to 0, 'b' to 0, '0' to 0, 'a' to 0, 'c' to 0, '6' to 0,
        's' to 1, 'k' to 1, '1' to 1, 'e' to 1, 'g' to 1, '7' to 1,
        'f' to 2, 'v' to 2, '2' to 2, 'i' to 2, 'h' to 2, '8' to 2,
        'r' to 3, 'l' to 3, '3' to 3, 'o' to 3, 'p' to 3, '9' to 3,
        'x' to 4, 'q' to 4, '4' to 4, 'u' to 4, 't' to 4, 'm' to 4,
        'j' to 5, 'd' to 5, '5' to 5, 'y' to 5, 'w' to 5, 'n' to 5
    )

    /**
     * Names in tone-index order 0-5; the tone map above gives each tone exactly the six characters
     * that hold its position in TONES_B1 to TONES_B6.
     */
    val FOUR_STAGE_TONE_NAMES = arrayOf("Ngang", "Sắc", "Huyền", "Hỏi", "Ngã", "Nặng")
}
