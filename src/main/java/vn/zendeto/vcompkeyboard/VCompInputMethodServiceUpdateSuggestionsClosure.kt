/*
 * Builds the ranked suggestion list for the token being typed and pushes it to the suggestion bar,
 * the keyboard and its number-row launchpad. The single invoke pass appends candidates to one list
 * in a fixed priority order, skipping any already present. The order is decoded shorthand and
 * English words, then dictionary accent matches ranked by the previous word, next-word
 * predictions, prefix completions, tone variants and finally literal fallbacks. It reads the
 * service's recent committed words and last VNI literal. It rebuilds the service's
 * activeReplacementChips, restores the typed letter case and mixes in emoji matches before handing
 * results to whichever views exist.
 */
package vn.zendeto.vcompkeyboard

import kotlinx.coroutines.CoroutineScope

/**
 * Extends the suspend function type over CoroutineScope so an instance can serve directly as a
 * coroutine body; the scope argument is never used inside.
 */
internal class VCompInputMethodServiceUpdateSuggestionsClosure(
    private val trigger: String,
    private val rawInput: String,
    private val service: VCompInputMethodService,
    private val alternateToneWord: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val isFirstUpper = trigger.firstOrNull()?.isUpperCase() == true
        // The length check keeps a single capital such as "A" in the first-upper case rather than
        // all-upper.
        val isAllUpper = trigger.length > 1 && trigger.all { it.isUpperCase() }
        
        var decodedShorthand: String? = null
        var shorthandSourceCode = trigger
        
        // A two/three letter raw token is tried as a shorthand code before the trigger itself.
        val shorthandCandidatesToCheck = if (rawInput.length in 2..3 && rawInput != trigger) {
            listOf(rawInput, trigger)
        } else {
            listOf(trigger)
        }

        // A1 decoding is tried first and VV1 only when A1 yields nothing or an invalid word. The
        // first candidate that decodes to a valid word wins, and its code is recorded. When none
        // decode, shorthandSourceCode stays equal to trigger.
        for (codeCandidate in shorthandCandidatesToCheck) {
            val shortcutLength = codeCandidate.length
            if (shortcutLength !in 2..3) continue

            var decoded = VCompEngine.decodeA1(codeCandidate)
            if (decoded == null || !VCompEngine.isValidVietnameseWord(decoded)) {
                decoded = VCompEngine.decodeVV1(codeCandidate)
            }
            if (decoded != null && VCompEngine.isValidVietnameseWord(decoded)) {
                decodedShorthand = decoded
                shorthandSourceCode = codeCandidate
                break
            }
        }

        val unaccTrigger = DataDictionary.removeAccents(trigger).lowercase()
        // True when stripping accents changes nothing, i.e. the user typed no diacritics.
        val isTriggerUnaccented = trigger.lowercase() == unaccTrigger
        val rankedExact = DataDictionary.getAccentedCandidates(unaccTrigger)
            .filter { DataDictionary.isVietnameseWord(it) }

        // If the token already has real accented matches, keep letter-word suggestions first.
        // Only treat it as shorthand when it contains digits, has an uppercase letter after
        // the first one, or has no accented matches at all.
        val hasDigit = shorthandSourceCode.any { it.isDigit() }
        val restHasUpper = shorthandSourceCode.drop(1).any { it.isUpperCase() }
        // For example, a code containing a digit, or one with no accented dictionary matches, is
        // explicit and goes near the top. A plain lowercase token with real matches is not, so its
        // decoding is appended only after the prefix completions.
        val isExplicitShorthandPattern = hasDigit || restHasUpper || rankedExact.isEmpty()

        // Fetched up front with 25 as the limit argument, but appended only after the predictions.
        val prefixCandidates = DataDictionary.getPrefixCandidates(trigger, 25).toMutableList()
        val orderedCandidates = mutableListOf<String>()
        // An all-digit token leads the list; an empty trigger also passes, since all on an empty
        // string is true.
        if (trigger.all { it.isDigit() }) orderedCandidates.add(trigger)
        
        val triggerLower = trigger.lowercase()
        val isKnownEng = isTriggerUnaccented && DataDictionary.isEnglishWord(triggerLower)
        if (isKnownEng) {
            // The English word is offered in the same case pattern the user typed.
            val formatted = when {
                isAllUpper -> trigger.uppercase()
                isFirstUpper -> trigger.replaceFirstChar { it.uppercase() }
                else -> trigger.lowercase()
            }
            if (!orderedCandidates.contains(formatted)) orderedCandidates.add(formatted)
        }

        if (decodedShorthand != null && isExplicitShorthandPattern) {
            if (!orderedCandidates.contains(decodedShorthand!!)) {
                orderedCandidates.add(decodedShorthand!!)
            }
            
            // Other readings of the same code are kept only when they are Vietnamese words and
            // differ from both the chosen decoding and the raw code.
            val allPermutations = VCompEngine.getBase60Permutations(shorthandSourceCode)
            for (perm in allPermutations) {
                if (perm != decodedShorthand && perm != shorthandSourceCode && DataDictionary.isVietnameseWord(perm) && !orderedCandidates.contains(perm)) {
                    orderedCandidates.add(perm)
                }
            }
        }
        
        // If the user typed an accented word that is itself in the dictionary, offer it as typed.
        if (!isTriggerUnaccented && DataDictionary.isVietnameseWord(trigger.lowercase())) {
            val exactTyped = trigger.lowercase()
            if (!orderedCandidates.contains(exactTyped)) {
                orderedCandidates.add(exactTyped)
            }
        }

        // The auto-committed word takes precedence over the manually committed one as context.
        val prevWord = service.lastAutoCommittedWord ?: service.lastCommittedWord
        if (rankedExact.isNotEmpty()) {
            // Ranking by the previous word happens only when one exists; sortedWith is stable, so
            // ties keep the dictionary's order.
            val ordered = if (prevWord.isNullOrEmpty()) rankedExact else rankedExact.sortedWith(
                VCompInputMethodServiceUpdateSuggestionsInlinedThenByClosure(
                    VCompInputMethodServiceUpdateSuggestionsInlinedCompareByDescendingClosure(prevWord)
                )
            )
            for (candidate in ordered) {
                if (!orderedCandidates.contains(candidate)) orderedCandidates.add(candidate)
            }
        }

        // ── Predictive next-word model boost ────────────────────────────────────
        // Add words predicted from the previous words.
        if (!prevWord.isNullOrEmpty()) {
            // A missing second-to-last word is passed as an empty string.
            val predicted = NextWordPredictor.predict(prevWord, service.secondLastCommittedWord ?: "", trigger, limit = 4)
            for (p in predicted) {
                if (!orderedCandidates.contains(p)) orderedCandidates.add(p)
            }
        }
        // Dynamic prefix completions
        for (word in prefixCandidates) {
            if (!orderedCandidates.contains(word)) orderedCandidates.add(word)
        }

        // A decoded shorthand that was not promoted above still goes after the prefix completions.
        if (decodedShorthand != null && !isExplicitShorthandPattern) {
            if (!orderedCandidates.contains(decodedShorthand!!)) orderedCandidates.add(decodedShorthand!!)
        }

        // Tone variants of the typed word
        run {
        // All six tones, 0 through 5, are applied to the typed word, and only dictionary words are
        // kept.
        for (tone in 0..5) {
            val variation = VCompEngine.applyToneToWord(trigger, tone)
            if (DataDictionary.isVietnameseWord(variation) && !orderedCandidates.contains(variation)) {
                orderedCandidates.add(variation)
            }
        }
        }
        
        // IF all else fails, literal phonetics generation
                if (orderedCandidates.isEmpty()) {
                     // Reached only when every earlier source produced nothing. Each tone is
                     // applied to the rhyme and joined to the consonant, and a result is accepted
                     // if it is a real or English word.
                     val phonetics = VCompEngine.extractPhonetics(trigger)
                     val consonant = phonetics.consonant
                     val rhyme = phonetics.rhyme
                     if (rhyme.isNotEmpty()) {
                         for (tone in 0..5) {
                             val w = consonant + VCompEngine.applyTone(rhyme, tone)
                             if (w.isNotEmpty() && (DataDictionary.isRealWord(w) || DataDictionary.isEnglishWord(w)) && !orderedCandidates.contains(w)) {
                                 orderedCandidates.add(w)
                             }
                         }
                     }
                }

        // From here on, literal fallbacks go at the end: the alternate-tone word, the unaccented
        // form, the last VNI literal, the raw input and the trigger itself.
        if (alternateToneWord.isNotEmpty() && DataDictionary.isVietnameseWord(alternateToneWord) && !orderedCandidates.contains(alternateToneWord)) {
            orderedCandidates.add(alternateToneWord)
        }

        if (unaccTrigger.isNotEmpty() && unaccTrigger != trigger.lowercase() && !orderedCandidates.contains(unaccTrigger)) {
            orderedCandidates.add(unaccTrigger)
        }

        val vniFallback = service.lastVniLiteral
        if (!vniFallback.isNullOrEmpty() && !orderedCandidates.contains(vniFallback)) {
            orderedCandidates.add(vniFallback)
        }
        if (rawInput.isNotEmpty() && !orderedCandidates.contains(rawInput)) orderedCandidates.add(rawInput)
        // The trigger is skipped if either its exact or lowercase form is already listed.
        if (!orderedCandidates.contains(trigger.lowercase()) && !orderedCandidates.contains(trigger)) orderedCandidates.add(trigger)

        // ── Case restoration for top-bar display ────────────────────────────────
        val displaySuggestions = when {
            // distinct is needed because uppercasing can merge candidates that differed only in
            // case.
            isAllUpper   -> orderedCandidates.map { it.uppercase() }.distinct()
            isFirstUpper -> {
                // Put the capitalized first candidate first, then its lowercase variant
                val out = mutableListOf<String>()
                // For example, a first candidate "việt" yields "Việt" followed by "việt". Every
                // later candidate is shown only in capitalized form and dropped if that form is
                // already present.
                orderedCandidates.firstOrNull()?.let { base ->
                    val cap = base.replaceFirstChar { it.uppercase() }
                    val low = base.lowercase()
                    out.add(cap); if (low != cap) out.add(low)
                }
                for (candidate in orderedCandidates.drop(1)) {
                    val cap = candidate.replaceFirstChar { ch -> ch.uppercase() }
                    if (cap !in out) out.add(cap)
                }
                out
            }
            else -> orderedCandidates.distinct()
        }

        // The number-row launchpad never offers the typed token itself.
        val launchpadSource = displaySuggestions.filter { !it.equals(trigger, ignoreCase = true) }
        
        // The chip list is rebuilt on every call. The VNI literal and raw input are appended again
        // after the display list, whether or not they already appear there.
        service.activeReplacementChips.clear()
        displaySuggestions.forEach { service.activeReplacementChips.add(it) }
        if (!vniFallback.isNullOrEmpty()) service.activeReplacementChips.add(vniFallback)
        if (rawInput.isNotEmpty()) service.activeReplacementChips.add(rawInput)
        
        // Emoji search
        val emojiMatches = if (service.isEmojiSearchEnabled()) EmojiSearchEngine.search(trigger) else emptyList()
        // When emojis match, the top word chip keeps first place, the emojis follow, and then the
        // remaining chips, all without duplicates.
        val finalSuggestions = if (emojiMatches.isNotEmpty()) {
            val mixed = mutableListOf<String>()
            if (displaySuggestions.isNotEmpty()) mixed.add(displaySuggestions.first())
            for (emoji in emojiMatches) {
                if (!mixed.contains(emoji)) mixed.add(emoji)
            }
            for (chip in displaySuggestions.drop(1)) {
                if (!mixed.contains(chip)) mixed.add(chip)
            }
            mixed
        } else {
            displaySuggestions
        }

        // The launchpad is built from the display list minus the typed token, with the previous
        // word as context and 30 as the limit.
        val launchpadCandidates = service.buildHighProbabilityLaunchpadWords(
            targetStr = trigger,
            lookupResults = launchpadSource,
            secondLastWord = prevWord,
            limit = 30
        )

        // Views may not be created yet; skip them until they are.
        val suggestionBar = try { service.suggestionView } catch (e: UninitializedPropertyAccessException) { null }
        // Reading the views before they are initialised throws
        // UninitializedPropertyAccessException, which is turned into null so the update simply
        // skips them.
        if (suggestionBar != null) {
            suggestionBar.setCompactMode(true)
            suggestionBar.setChips(finalSuggestions)
        }

        // Push suggestions to the keyboard and its number-row launchpad.
        val keyboard = try { service.keyboardView } catch (e: UninitializedPropertyAccessException) { null }
        if (keyboard != null) {
            keyboard.setSuggestions(finalSuggestions)
            // An empty launchpad result clears the number row instead of leaving stale words.
            if (launchpadCandidates.isNotEmpty()) keyboard.updateNumberRowLaunchpad(trigger, launchpadCandidates)
            else keyboard.clearNumberRowLaunchpad()
        }
    }
}
