/*
 * Builds the suggestion list for one inspected word and sends it to the suggestion bar, the
 * keyboard and the number row. invoke runs with the service as receiver and collects candidates in
 * a fixed order: the word marked with a check, remembered inputs, a short-code decode, accented
 * forms, launchpad words, consonant variants, same-rhyme words and English prefix completions.
 * Exact duplicates are dropped and the list is cut to 24. Each candidate added after the first
 * also goes into the service's activeReplacementChips. Emoji matches, when enabled, are placed
 * right after the first entry before the views are updated.
 */
package vn.zendeto.vcompkeyboard

import kotlinx.coroutines.CoroutineScope

/**
 * Gợi ý khi soi từ: từ gốc, cách gõ đã nhớ, giải mã viết tắt, biến thể dấu và phụ âm,
 * gợi ý tiếng Anh, emoji; cập nhật thanh gợi ý, bàn phím và hàng số.
 */
internal class VCompInputMethodServiceShowWordInspectionSuggestionsClosure(
    private val word: String,
    private val service: VCompInputMethodService
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        with(service) {
            // clean is the word passed through removeAccents and lowercased, and it keys the
            // accented-candidate and English-prefix lookups below.
            val clean = DataDictionary.removeAccents(word).lowercase()
            val isFirstUpper = word.firstOrNull()?.isUpperCase() == true
            // The length check means a single capital counts only as first-upper: "A" gives
            // isFirstUpper true and isAllUpper false. Any digit or punctuation mark makes
            // isAllUpper false.
            val isAllUpper = word.length > 1 && word.all { it.isUpperCase() }

            // Memory is keyed by the trimmed lowercase word, and a missing entry gives an empty
            // list. An input is kept only if it is a real word, or if it has 2–3 letters and
            // decodes through A1 or VV1.
            val rememberedOrigins = wordOriginMemory[word.trim().lowercase()]?.originalInputs.orEmpty()
                .filter { orig -> DataDictionary.isRealWord(orig) ||
                        (orig.length in 2..3 && (VCompEngine.decodeA1(orig) != null || VCompEngine.decodeVV1(orig) != null)) }

            // All-upper wins over first-upper: for word "HOA", "hoà" becomes "HOÀ"; for "Hoa" it
            // becomes "Hoà"; otherwise it is unchanged.
            fun matchCase(source: String): String {
                return when {
                    isAllUpper -> source.uppercase()
                    isFirstUpper -> source.replaceFirstChar { it.uppercase() }
                    else -> source
                }
            }

            // Only words of 2–3 letters are decoded. VV1 is tried only when A1 returns null or an
            // invalid Vietnamese word.
            val decoded = run {
                if (word.length !in 2..3) return@run null
                val a1 = VCompEngine.decodeA1(word)?.takeIf(VCompEngine::isValidVietnameseWord)
                a1 ?: VCompEngine.decodeVV1(word)?.takeIf(VCompEngine::isValidVietnameseWord)
            }?.let(::matchCase)

            val numberRowHighProbability = buildHighProbabilityLaunchpadWords(word, limit = 30)
            // LinkedHashSet keeps insertion order. It is not cut by take(24), so it can hold chips
            // that are not shown.
            val replacementChips = LinkedHashSet<String>()
            val candidates = mutableListOf<String>().apply {
                // The check-marked original is always first, and the emoji merge below relies on
                // this.
                add("$word ✓")
                for (orig in rememberedOrigins) {
                    if (orig !in this) {
                        add(orig)
                        replacementChips.add(orig)
                    }
                }
                if (decoded != null && !decoded.equals(word, ignoreCase = true) && decoded !in this) {
                    add(decoded); replacementChips.add(decoded)
                }
                for (cand in DataDictionary.getAccentedCandidates(clean)) {
                    val formatted = matchCase(cand)
                    if (!formatted.equals(word, ignoreCase = true) && formatted !in this) {
                        add(formatted); replacementChips.add(formatted)
                    }
                }
                // Launchpad words are added as returned, without matchCase.
                for (launchpadWord in numberRowHighProbability) {
                    if (launchpadWord.isNotEmpty() && !launchpadWord.equals(word, ignoreCase = true) && launchpadWord !in this) {
                        add(launchpadWord); replacementChips.add(launchpadWord)
                    }
                }
                for (variant in VCompEngine.getConfusableConsonantVariants(word)) {
                    if (!variant.equals(word, ignoreCase = true) && variant !in this) {
                        add(variant); replacementChips.add(variant)
                    }
                }

                // Each listed onset is combined with the word's rhyme and tone. A result is kept
                // only if it is a real dictionary word and differs from the word, ignoring case. A
                // word with an empty rhyme gets no such candidates.
                val ph = VCompEngine.extractPhonetics(word)
                if (ph.rhyme.isNotEmpty()) {
                    for (cons in listOf("th", "ch", "tr", "nh", "ng", "đ", "ph", "gi", "kh", "qu", "gh", "b", "c", "d", "g", "h", "k", "l", "m", "n", "p", "r", "s", "t", "v", "x")) {
                        val w = VCompEngine.buildWordWithConsonant(cons, ph.rhyme, ph.tone)
                        if (w.isNotEmpty() && !w.equals(word, ignoreCase = true) && DataDictionary.isRealWord(w)) {
                            val formatted = matchCase(w)
                            if (formatted !in this) {
                                add(formatted); replacementChips.add(formatted)
                            }
                        }
                    }
                }

                // Both the accent-free form and the raw word are tested. Up to 6 prefix candidates
                // are taken.
                if (DataDictionary.isEnglishWord(clean) || DataDictionary.isEnglishWord(word)) {
                    for (cand in DataDictionary.getPrefixCandidates(clean, 6)) {
                        val formatted = matchCase(cand)
                        if (!formatted.equals(word, ignoreCase = true) && formatted !in this) {
                            add(formatted); replacementChips.add(formatted)
                        }
                    }
                }
            }.take(24)
            // Clearing first stops chips from an earlier inspection from lingering.
            activeReplacementChips.clear()
            activeReplacementChips.addAll(replacementChips)

            // ── Emoji Search ──
            val emojiMatches = if (isEmojiSearchEnabled()) {
                EmojiSearchEngine.search(word)
            } else {
                emptyList()
            }

            // Merge order example: candidates [w ✓, a, b] with emojis [e1, a] give [w ✓, e1, a,
            // b]. The merged list is not cut to 24.
            val finalCandidates = if (emojiMatches.isNotEmpty()) {
                val merged = mutableListOf<String>()
                // Giữ từ gốc soi ở vị trí đầu tiên
                if (candidates.isNotEmpty()) merged.add(candidates.first())
                for (emo in emojiMatches) {
                    if (emo !in merged) merged.add(emo)
                }
                for (c in candidates.drop(1)) {
                    if (c !in merged) merged.add(c)
                }
                merged
            } else {
                candidates
            }

            suggestionView.apply {
                // Inspection mode is switched on before the chips are set.
                setWordInspectionMode(true)
                setChips(finalCandidates)
            }
            keyboardView.let { kv ->
                // Từ tiếng Anh: bỏ gợi ý tô sáng và bloom; còn lại tô sáng cách gõ của từ.
                if (DataDictionary.isEnglishWord(word.lowercase())) {
                    kv.clearTeachingHighlight()
                    kv.clearBloom()
                } else {
                    kv.showTeachingHighlightForWord(word)
                }
                kv.setSuggestions(finalCandidates)
                // The number row gets the full launchpad list of up to 30, not the trimmed
                // candidates.
                kv.updateNumberRowLaunchpad(word, numberRowHighProbability)
            }
        }
    }
}
