/*
 * Rebuilds the suggestion strip and the number-row launchpad for a word, as a suspend function
 * object whose body runs against the service's members through with(service). It first picks up to
 * 30 launchpad candidates, then refills the shared activeReplacementChips from scratch and gathers
 * exception chips from extraCode and from 2–3 letter decodings. The main chip list depends on
 * whether the word is standard Vietnamese, whether alternates exist, or whether the launchpad has
 * words. Emoji matches go in after the first suggestion, and then suggestionView and keyboardView
 * are updated.
 */
package vn.zendeto.vcompkeyboard

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the word, its extra code and the lookup alternates so the work can run later when invoked;
 * it reads and changes state on service.
 */
internal class VCompInputMethodServiceShowRelatedSuggestionsForWordClosure(
    private val word: String,
    private val extraCode: String,
    private val service: VCompInputMethodService,
    private val alternateWords: List<String>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        with(service) {
            // Comes from the typed word, so a decoded chip only gets a capital when the user typed
            // one; an empty word gives false.
            val isFirstUpper = word.firstOrNull()?.isUpperCase() == true

            // Fetch the top 30 launchpad candidates for the number row
            val numberRowFinal = if (extraCode == "en" || DataDictionary.isEnglishWord(word.lowercase())) {
                // The English builder runs when extraCode is "en" or the lowercased word is an
                // English dictionary word; otherwise the Vietnamese builder also uses the
                // second-last committed word and extraCode as context.
                buildEnglishLaunchpadWords(
                    targetStr = word,
                    lookupResults = alternateWords,
                    limit = 30
                )
            } else {
                buildHighProbabilityLaunchpadWords(
                    targetStr = word,
                    lookupResults = alternateWords,
                    secondLastWord = secondLastCommittedWord,
                    languageExtraCode = extraCode,
                    limit = 30
                )
            }
            // Cleared before any add so that highlights from the previous word do not carry over.
            activeReplacementChips.clear()
            // mutableSetOf keeps insertion order, so extraCode comes before the decodings when
            // these chips later lead the standard list.
            val exceptionReplacementChips = mutableSetOf<String>()

            // Keep original in exception replacement if needed
            if (extraCode.isNotEmpty() && !extraCode.all { it.isDigit() } && !extraCode.equals(word, ignoreCase = true)) {
                // extraCode has already passed three checks: it is non-empty, not all digits (so
                // "12" is skipped), and not the word ignoring case. It is kept only if it was the
                // last auto-commit, is English, or is not standard Vietnamese.
                if (lastAutoCommittedCode == extraCode || DataDictionary.isEnglishWord(extraCode.lowercase()) || !isStandardVietnameseWord(extraCode)) {
                    exceptionReplacementChips.add(extraCode)
                    activeReplacementChips.add(extraCode)
                }
            }

            // Only 2–3 character words are decoded. Each decoding is kept only if it is non-null,
            // a valid Vietnamese word and different from the word ignoring case.
            if (word.length in 2..3) {
                val a1Decoded = VCompEngine.decodeA1(word)
                val vv1Decoded = VCompEngine.decodeVV1(word)

                if (a1Decoded != null && VCompEngine.isValidVietnameseWord(a1Decoded) && !a1Decoded.equals(word, ignoreCase = true)) {
                    val decodedFinal = if (isFirstUpper && a1Decoded.isNotEmpty()) a1Decoded.replaceFirstChar { it.uppercase() } else a1Decoded
                    exceptionReplacementChips.add(decodedFinal)
                    activeReplacementChips.add(decodedFinal)
                }
                if (vv1Decoded != null && VCompEngine.isValidVietnameseWord(vv1Decoded) && !vv1Decoded.equals(word, ignoreCase = true)) {
                    val decodedFinal = if (isFirstUpper && vv1Decoded.isNotEmpty()) vv1Decoded.replaceFirstChar { it.uppercase() } else vv1Decoded
                    exceptionReplacementChips.add(decodedFinal)
                    activeReplacementChips.add(decodedFinal)
                }
            }

            // This also selects the keyboard list below: standard Vietnamese words send
            // finalSuggestions there, all others send numberRowFinal.
            val isStandardViet = isStandardVietnameseWord(word)
            var finalSuggestions = if (isStandardViet) {
                val nextWordSugs = NextWordPredictor.predict(word, secondLastCommittedWord ?: "", limit = 10).toMutableList()

                // Add sentence starters when there are fewer than 8 predictions
                if (nextWordSugs.size < 8) {
                    // Starters are added after the predictions, skipping the word itself and
                    // duplicates, so the list can grow beyond 10.
                    val startersList = NextWordPredictor.getSentenceStarters(10)
                    for (s in startersList) {
                        if (!s.equals(word, ignoreCase = true) && !nextWordSugs.contains(s)) {
                            nextWordSugs.add(s)
                        }
                    }
                }

                // Merge starters/predictions with exception chips
                val combinedStd = mutableListOf<String>()
                // Exception chips go first so they lead the strip, and predictions that repeat
                // them are dropped.
                combinedStd.addAll(exceptionReplacementChips)
                for (s in nextWordSugs) {
                    if (!combinedStd.contains(s)) combinedStd.add(s)
                }

                combinedStd
            } else if (alternateWords.isNotEmpty()) {
                // Collect all alternates for active replacement highlights
                for (w in alternateWords) {
                    // Alternates are returned as given, with no dedup or casing change.
                    activeReplacementChips.add(w)
                }
                alternateWords
            } else {
                // Collect all number row words into active replacement highlights
                for (w in numberRowFinal) {
                    activeReplacementChips.add(w)
                }

                // Return numberRowFinal if not empty, otherwise next-word predictions
                if (numberRowFinal.isNotEmpty()) {
                    numberRowFinal
                } else {
                    // These fallback predictions reach only the chips, since
                    // activeReplacementChips got nothing from the empty launchpad.
                    NextWordPredictor.predict(word, secondLastCommittedWord ?: "", limit = 8)
                }
            }

            // Insert matching emojis right after the top suggestion
            val emojiResults = if (isEmojiSearchEnabled()) {
                EmojiSearchEngine.search(word)
            } else {
                emptyList()
            }
            if (emojiResults.isNotEmpty()) {
                val combinedWithEmoji = mutableListOf<String>()
                // If there were no suggestions, the strip holds only emojis.
                if (finalSuggestions.isNotEmpty()) {
                    combinedWithEmoji.add(finalSuggestions.first())
                }
                // Add matched emojis
                for (emo in emojiResults) {
                    if (!combinedWithEmoji.contains(emo)) {
                        combinedWithEmoji.add(emo)
                    }
                }
                // Add other remaining suggestions (standard words/alternates)
                for (s in finalSuggestions.drop(1)) {
                    if (!combinedWithEmoji.contains(s)) {
                        combinedWithEmoji.add(s)
                    }
                }
                // Example: suggestions [a, b, c] and emojis [x, a] give [a, x, b, c].
                finalSuggestions = combinedWithEmoji
            }

            if (finalSuggestions.isNotEmpty()) {
                suggestionView.apply {
                    setCompactMode(true)
                    setChips(finalSuggestions)
                }
            } else {
                // An empty result, even after the emoji step, falls back to the default or
                // sentence-starter strip.
                showDefaultOrSentenceStarters()
            }

            // Setup keyboard view suggestions and number row launchpad
            keyboardView.apply {
                if (isStandardViet) {
                    setSuggestions(finalSuggestions)
                } else {
                    setSuggestions(numberRowFinal)
                }

                // The launchpad is refreshed for this word, or cleared so stale entries do not
                // remain.
                if (numberRowFinal.isNotEmpty()) {
                    updateNumberRowLaunchpad(word, numberRowFinal)
                } else {
                    clearNumberRowLaunchpad()
                }
            }
        }
    }
}
