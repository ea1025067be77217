package vn.zendeto.vcompkeyboard

import android.content.Context
import android.content.res.AssetManager
import java.text.Normalizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Phonetic tables of the VV1 / A1 codes, and the word lists (assets vn_words.txt and en_words.txt,
 * most frequent first) behind suggestions and swipes. The tables are ready at once; the lists load
 * in [init].
 */
object DataDictionary {
    // Indexed by the engine's tone number (VCompEngine.removeVietnameseTones).
    val TONES = arrayOf("ngang", "sắc", "huyền", "hỏi", "ngã", "nặng")

    // Onset i is written VCompEngine.BASE60_HH[i] (BASE60_HH_EXTRA[i] for the extra table); "" is
    // the empty onset. Slots 17, 18 and 23 are spare and repeat an onset, so encoding never picks them.
    val CONSONANTS_BASE = arrayOf(
        "c", "d", "g", "gh", "gi", "k", "kh", "h", "v", "đ", "m", "ch",
        "r", "s", "n", "b", "l", "k", "s", "", "ng", "nh", "ngh", "ngh"
    )
    val CONSONANTS_EXTRA = arrayOf("p", "ph", "qu", "t", "th", "tr", "x")

    // Base-60 digits: 0..23 are BASE60_HH, 24..30 BASE60_HH_EXTRA. A rhyme at index r is keyed by
    // BASE60_MAPPING[r]; an uppercase character puts it in the A1 capital row and the bloom's top row.
    val BASE60_MAPPING: Array<Char> =
        "cdgGjkKhvDmCrsnblQSzNHLWpfqtTRx1234567890aeiouwyABEFIJMOPUVY".toList().toTypedArray()

    // Toneless rhymes; "-" is an empty slot. Each rhyme occurs once in the three tables.
    val RHYMES_BASE: Array<String> = (
        "ai iêu ông âng eo ăc uyêt anh ia oăt uôi âc iêm ương iên uy oi oam uyu ưa oen oanh yêm - âp ươn oang " +
        "ât ươt - ơi yên oat ê ươu âu ươi oai oăn ây ô a êu i o u ư yêu uya - oe - ưi - ươm ooc op ưu - yêt"
    ).split(' ').toTypedArray()
    val RHYMES_EXTRA_1: Array<String> = (
        "ao ac ung eng au ôt uâng ach uc oong âm oac uyên ôc ăn et un yt uây im uych uênh oăm - ăp oan it at " +
        "uôt - iêng êm ap ên up uân ươc ơt ơm ân ôi an e in on ua ưng y - - uê - ip - ưm oao ôp iu - oay"
    ).split(' ').toTypedArray()
    val RHYMES_EXTRA_2: Array<String> = (
        "ơ ăm ăng oăng ăt oc oet ơn oa ươp am ec uôn ich en êt iêc uêch uynh ôn uơ oach - - ep iêp om iêt uyt " +
        "- uôc uông uât ơp ôm um ênh ot ut oăc êch ang em inh ong ui ưc ay - - - - - - uôm oeo êp ưt - ynh"
    ).split(' ').toTypedArray()

    // The two-digit shortcut codes: the word at index i is written "%02d".format(i).
    val TWO_DIGIT_WORDS: List<String> = (
        "và của có là không được các những trong người một cho với này đã để đến năm khi gì cũng thì nhiều về " +
        "ra sẽ đó tôi làm theo nhà như nước vào từ lại tại mà việc trên hiện bị phải việt nam ngày anh chúng " +
        "công đi nhưng hai nào sau thể cả vì đang còn mới con họ hơn bạn rất lên nói biết nên hay ta thời " +
        "gian cùng quan năng hàng nếu sự động học đầu định tế trường ông chỉ kinh thành đời cao giờ hội hành " +
        "tình quốc số chính dân tiếp"
    ).split(' ')

    /**
     * Returned by getWordRank for a word in neither list, and for every word until the lists have
     * loaded.
     */
    private const val UNKNOWN_RANK = 1_000_000
    /**
     * Added to an English index so English ranks follow Vietnamese ones, e.g. English index 12
     * ranks 20,012. This ordering holds only while the Vietnamese list has at most 20,000 distinct
     * words.
     */
    private const val ENGLISH_RANK = 20_000
    /**
     * The combining acute, grave, hook above, tilde and dot below. Index + 1 is the tone number,
     * so the order must match TONES: sắc 1, huyền 2, hỏi 3, ngã 4, nặng 5.
     */
    private const val TONE_MARKS = "\u0301\u0300\u0309\u0303\u0323"
    /**
     * After NFD this strips every diacritic, including circumflex, breve and horn. đ has no
     * decomposition, so removeAccents maps it separately.
     */
    private val MARKS = Regex("\\p{Mn}+")
    private val COMPOUNDS = listOf("việt nam", "cảm ơn", "xin chào", "hà nội", "bây giờ")
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Built whole off the main thread and only read afterwards. Readers see it once it is
     * published through the volatile lexicon field.
     */
    private class Lexicon(vnWords: List<String>, val en: List<String>) {
        // distinct keeps the first occurrence, so a word's rank is its earliest position. Shortcut
        // words appended at the end keep any earlier rank.
        val vn = vnWords.distinct()
        val vnPlain = vn.map { removeAccents(it) }
        // Keyed by the word and by its tone key, so a tone mark on either vowel finds the word.
        val vnRank = HashMap<String, Int>()
        val enRank = HashMap<String, Int>()
        val byKey = LinkedHashMap<String, MutableList<String>>()

        init {
            vn.forEachIndexed { i, w ->
                if (vnRank.putIfAbsent(toneKey(w), i) == null) {
                    // Only the first word with a given tone key is ranked and indexed. A second
                    // spelling such as "hoà" after "hòa" is still found through vnRankOf's
                    // tone-key lookup.
                    vnRank[w] = i
                    // Words are visited in rank order, so each byKey list holds Vietnamese words
                    // most frequent first, ahead of any English word added below.
                    byKey.getOrPut(vnPlain[i]) { ArrayList() }.add(w)
                }
            }
            en.forEachIndexed { i, w ->
                val k = letters(w)
                // A repeated English word keeps its first index. Words with no a–z letter get a
                // rank but no byKey entry, so their key is never empty.
                if (enRank.putIfAbsent(w, i) == null && k.isNotEmpty()) {
                    val words = byKey.getOrPut(k) { ArrayList() }
                    // Skips an English word already listed under this key with the same spelling,
                    // e.g. one that is also a Vietnamese word.
                    if (w !in words) words.add(w)
                }
            }
        }
    }

    private class Scored(val word: String, val score: Float, val rank: Int)

    /**
     * Stays null if reading fails; every lookup then returns its empty or unknown result.
     */
    @Volatile private var lexicon: Lexicon? = null
    @Volatile private var loading = false

    /** Loads the word lists off the main thread; the service calls it from onCreate. */
    fun init(context: Context) {
        // Returns while a load is running or after it succeeded. A failed load resets loading, so
        // a later call tries again.
        if (loading || lexicon != null) return
        loading = true
        val assets = context.assets
        scope.launch {
            try {
                // TWO_DIGIT_WORDS are appended so every shortcut word is in the lexicon even if
                // the asset lacks it.
                lexicon = Lexicon(readList(assets, "vn_words.txt") + TWO_DIGIT_WORDS, readList(assets, "en_words.txt"))
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                loading = false
            }
        }
    }

    /**
     * Each line is trimmed, lowercased and put in NFC so it compares equal to composed input;
     * blank lines are dropped.
     */
    private fun readList(assets: AssetManager, name: String): List<String> =
        assets.open(name).bufferedReader().useLines { lines ->
            lines.map { Normalizer.normalize(it.trim().lowercase(), Normalizer.Form.NFC) }.filter { it.isNotEmpty() }.toList()
        }

    fun isLoaded(): Boolean = lexicon != null

    /** Keys of the accent-free index: each has getAccentedCandidates(key) not empty. */
    val unaccentedKeys: Set<String>
        get() = lexicon?.byKey?.keys ?: emptySet()

    /**
     * Case is kept, e.g. "Đường" gives "Duong".
     */
    fun removeAccents(str: String): String =
        MARKS.replace(Normalizer.normalize(str, Normalizer.Form.NFD), "").replace('đ', 'd').replace('Đ', 'D')

    // The toneless word and its tone number, e.g. "hòa" and "hoà" both give "hoa2".
    private fun toneKey(word: String): String {
        val d = Normalizer.normalize(word.trim().lowercase(), Normalizer.Form.NFD)
        // 0 when no tone mark is present. With several marks, the first in TONE_MARKS order wins.
        val tone = TONE_MARKS.indexOfFirst { d.indexOf(it) >= 0 } + 1
        return Normalizer.normalize(d.filterNot { it in TONE_MARKS }, Normalizer.Form.NFC) + tone
    }

    private fun letters(word: String) = removeAccents(word).lowercase().filter { it in 'a'..'z' }

    /**
     * Drops repeated neighbours, e.g. "hello" gives "helo", so a double letter needs one crossed
     * key.
     */
    private fun collapse(s: String) = s.filterIndexed { i, c -> i == 0 || c != s[i - 1] }

    private fun display(w: String) = if (w == "i" || w.startsWith("i'")) "I" + w.substring(1) else w

    /**
     * Exact spelling first, then the tone key, so a different tone placement still finds the word.
     */
    private fun vnRankOf(l: Lexicon, word: String): Int? =
        l.vnRank[word] ?: l.vnRank[toneKey(word)]

    fun isVietnameseWord(word: String): Boolean {
        val l = lexicon ?: return false
        return vnRankOf(l, word) != null
    }

    fun isEnglishWord(word: String): Boolean =
        lexicon?.enRank?.containsKey(word.trim().lowercase().replace('\u2019', '\'')) == true

    /**
     * The shortcut list is checked directly, so those words count as real even before the lists
     * load.
     */
    fun isRealWord(word: String): Boolean =
        isVietnameseWord(word) || Normalizer.normalize(word.trim().lowercase(), Normalizer.Form.NFC) in TWO_DIGIT_WORDS

    /** Lower is more common; English words come after every Vietnamese one. */
    fun getWordRank(word: String): Int {
        val l = lexicon ?: return UNKNOWN_RANK
        return vnRankOf(l, word) ?: l.enRank[word.trim().lowercase()]?.plus(ENGLISH_RANK) ?: UNKNOWN_RANK
    }

    /** The words whose accent-free form is [unaccented], Vietnamese by rank, then English. */
    fun getAccentedCandidates(unaccented: String): List<String> =
        lexicon?.byKey?.get(unaccented.trim().lowercase()) ?: emptyList()

    /** Words starting with [prefix]; an accent-free prefix matches accented words too. */
    fun getPrefixCandidates(prefix: String, limit: Int): List<String> {
        val l = lexicon ?: return emptyList()
        val p = Normalizer.normalize(prefix.trim().lowercase(), Normalizer.Form.NFC)
        if (p.isEmpty() || limit <= 0) return emptyList()
        // A prefix without marks is compared with the accent-free forms, so "vie" matches "việt".
        val plain = removeAccents(p) == p
        val out = LinkedHashSet<String>()
        for (i in l.vn.indices) {
            if ((if (plain) l.vnPlain[i] else l.vn[i]).startsWith(p)) out.add(l.vn[i])
            // Vietnamese words fill first, so English only takes the slots left over.
            if (out.size >= limit) return out.toList()
        }
        for (w in l.en) {
            if (w.startsWith(p)) out.add(w)
            if (out.size >= limit) break
        }
        return out.toList()
    }

    /** English words whose part before the apostrophe has [len] letters, e.g. (1, 'i', 'm') gives "I'm". */
    fun getEnglishShorthandCandidates(len: Int, first: Char, last: Char): List<String> {
        val l = lexicon ?: return emptyList()
        return l.en.filter { w ->
            val k = letters(w)
            // len counts the part before the apostrophe, while first and last are letters of the
            // whole word. For "i'm" that is 1, 'i' and 'm'.
            k.isNotEmpty() && w.substringBefore('\'').length == len &&
                k.first() == first.lowercaseChar() && k.last() == last.lowercaseChar()
        }.map { display(it) }
    }

    /** Compound words whose first and last syllables start with these keys, e.g. v, n: "việt nam". */
    fun getCompoundCandidates(startKey: String, endKey: String): List<String> {
        val s = startKey.lowercase()
        val e = endKey.lowercase()
        if (s.isEmpty() || e.isEmpty()) return emptyList()
        // The start key is matched against the whole phrase and the end key against its last word.
        return COMPOUNDS.filter { c -> removeAccents(c).let { it.startsWith(s) && it.substringAfterLast(' ').startsWith(e) } }
    }

    /**
     * Ranks 0–299 add 7, below 1000 add 4.5, below 2500 add 2.5, below 5000 add 1; anything rarer
     * loses 3.
     */
    private fun freqBonus(rank: Int) = when {
        rank < 300 -> 7f
        rank < 1000 -> 4.5f
        rank < 2500 -> 2.5f
        rank < 5000 -> 1f
        else -> -3f
    }

    // Letters of [word] in order among [crossed]: 3 for an exact key, 0.5 for an adjacent one
    // (when [fuzzy]); null if a letter is not found.
    private fun matchScore(word: String, crossed: String, fuzzy: Boolean): Float? {
        var k = 0
        var score = 0f
        for (c in word) {
            // Greedy in-order match: each letter is searched only after the previous match.
            val at = crossed.indexOf(c, k)
            if (at >= 0) {
                score += 3f
                k = at + 1
                continue
            }
            val nbrs = VCompGestureAnalyzer.ADJACENT_NEIGHBORS[c]
            if (!fuzzy || nbrs == null) return null
            // The first key after the last match that neighbours the letter is taken.
            val near = (k until crossed.length).firstOrNull { crossed[it] in nbrs } ?: return null
            score += 0.5f
            k = near + 1
        }
        // Each crossed key beyond the word's length costs 0.15. For example, "helo" with all four
        // exact on 10 keys scores 12 − 0.9 = 11.1.
        return score - (crossed.length - word.length).coerceAtLeast(0) * 0.15f
    }

    private fun best(list: List<Scored>): Pair<String, List<String>> {
        if (list.isEmpty()) return Pair("", emptyList())
        // Higher score first, ties to the lower rank. The best word also heads the list of up to
        // 30 distinct alternates.
        val sorted = list.sortedWith(compareByDescending<Scored> { it.score }.thenBy { it.rank })
        return Pair(sorted.first().word, sorted.map { it.word }.distinct().take(30))
    }

    /**
     * Swipe words, Vietnamese and (with [includeEnglish]) English, that start with [first], end with
     * [last] and whose letters lie in order on the crossed [keys]: the best word and the alternates,
     * or "" and none.
     */
    fun getBilingualSwipeCandidates(len: Int?, first: Char, last: Char, keys: List<Char>, includeEnglish: Boolean = true): Pair<String, List<String>> {
        val l = lexicon ?: return Pair("", emptyList())
        val crossed = collapse(keys.joinToString("").lowercase().filter { it.isLetter() })
        val f = first.lowercaseChar()
        val e = last.lowercaseChar()
        val scored = ArrayList<Scored>()
        for ((key, words) in l.byKey) {
            if ((len != null && key.length != len) || key.first() != f || key.last() != e) continue
            // The key is collapsed like the crossed keys, so double letters match a single crossed
            // key.
            val match = matchScore(collapse(key), crossed, true) ?: continue
            for (w in words) {
                val vnRank = l.vnRank[w]
                if (vnRank == null && !includeEnglish) continue
                // Here an English rank is its raw index, so freqBonus treats English index 100
                // like a top Vietnamese word.
                val rank = vnRank ?: l.enRank[w] ?: continue
                val score = match + freqBonus(rank) + if (vnRank != null) 1f else 0f
                // The sort rank gets the English offset, so on equal scores Vietnamese wins.
                scored.add(Scored(display(w), score, vnRank ?: rank + ENGLISH_RANK))
            }
        }
        return best(scored)
    }

    /** English words whose letters, doubles collapsed, lie in order on [keysCrossed] from its first key to its last. */
    fun matchExactGlideEnglishWord(len: Int?, keysCrossed: List<Char>): Pair<String, List<String>> {
        val l = lexicon ?: return Pair("", emptyList())
        val crossed = collapse(keysCrossed.joinToString("").lowercase().filter { it.isLetter() })
        if (crossed.isEmpty()) return Pair("", emptyList())
        val scored = ArrayList<Scored>()
        l.en.forEachIndexed { i, w ->
            val k = letters(w)
            if (k.isEmpty() || (len != null && k.length != len) || k.first() != crossed.first() || k.last() != crossed.last()) return@forEachIndexed
            val c = collapse(k)
            // Each collapsed letter adds 2 and frequency only a quarter of its bonus. For "hello"
            // at index 100 that is 8 + 7/4 = 9.75, so letter count outweighs frequency.
            if (matchScore(c, crossed, false) != null) scored.add(Scored(display(w), 2f * c.length + freqBonus(i) / 4, i))
        }
        return best(scored)
    }
}
