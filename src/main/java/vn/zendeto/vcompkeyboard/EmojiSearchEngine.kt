package vn.zendeto.vcompkeyboard

/**
 * EmojiSearchEngine — Tìm kiếm emoji theo từ khóa.
 */
object EmojiSearchEngine {

    /**
     * Bản đồ từ khóa tiếng Việt → danh sách emoji liên quan.
     * Mỗi entry: từ khóa (thường gặp khi gõ Telex) → emoji list
     */
    private val keywordMap: Map<String, List<String>> = mapOf(

        // ===== Số =====
        "o" to listOf("🚗", "☂️", "⭕", "👌"),  // o → 0 / oto / ô
        "0" to listOf("⭕", "0️⃣", "🚗", "☂️", "👌"),
        "1" to listOf("1️⃣", "🥇", "☝️"),
        "2" to listOf("2️⃣", "🥈", "✌️"),
        "3" to listOf("3️⃣", "🥉"),
        "4" to listOf("4️⃣"),
        "5" to listOf("5️⃣", "⭐"),
        "6" to listOf("6️⃣"),
        "7" to listOf("7️⃣"),
        "8" to listOf("8️⃣", "🎱"),
        "9" to listOf("9️⃣"),
        "10" to listOf("🔟", "💯"),
        "100" to listOf("💯"),

        // ===== Ô =====
        "ô" to listOf("☂️", "🚗"),

        // ===== Phương tiện =====
        "oto" to listOf("🚗", "🚘", "🚙"),
        "xe" to listOf("🚗", "🚙", "🛵", "🚲", "🏍️"),
        "may bay" to listOf("✈️", "🛫", "🚁"),
        "maybay" to listOf("✈️", "🛫", "🚁"),
        "mb" to listOf("✈️", "🏦"),

        // ===== Đồ vật / Thiên nhiên =====
        "du" to listOf("☂️", "⛱️"),
        "cai o" to listOf("☂️", "⛱️"),
        "caio" to listOf("☂️", "⛱️"),
        "tim" to listOf("❤️", "💖", "💓", "💘"),
        "sao" to listOf("⭐", "🌟", "✨"),
        "lua" to listOf("🔥"),
        "hoa" to listOf("🌸", "🌺", "🌹", "🌻"),
        "nuoc" to listOf("💧", "🌊", "🥛"),
        "nha" to listOf("🏠", "🏡", "🏢"),
        "tien" to listOf("💰", "💵", "💳"),

        // ===== Cảm xúc =====
        "cuoi" to listOf("😂", "🤣", "😀", "😆"),
        "khoc" to listOf("😭", "😢"),
        "like" to listOf("👍", "👌", "💯"),
        "dislike" to listOf("👎"),
        "ok" to listOf("👌", "✅", "👍"),
        "v" to listOf("✌️", "✅"),
        "check" to listOf("✅", "✔️"),

        // ===== Thiết bị =====
        "dien thoai" to listOf("📱", "📞"),
        "dt" to listOf("📱", "📞"),
        "laptop" to listOf("💻", "🖥️"),
        "may tinh" to listOf("💻", "🖥️"),
        "sach" to listOf("📚", "📖"),
        "dong ho" to listOf("⏰", "⏱️", "⌚"),

        // ===== Thiên nhiên =====
        "mat troi" to listOf("☀️", "🌞"),
        "trang" to listOf("🌙", "🌕"),
        "cho" to listOf("🐶", "🐕"),
        "meo" to listOf("🐱", "🐈"),
        "ga" to listOf("🐔", "🍗"),
        "ca" to listOf("🐟", "🐠"),

        // ===== Thực phẩm =====
        "an" to listOf("🍽️", "😋", "🍲"),
        "uong" to listOf("☕", "🍵", "🍺", "🧋"),
        "cafe" to listOf("☕"),
        "ca phe" to listOf("☕"),
        "tra" to listOf("🍵", "🧋"),
        "bia" to listOf("🍺", "🍻"),

        // ===== Hoạt động =====
        "bong" to listOf("⚽", "🏀", "🎈"),
        "qua" to listOf("🎁", "🍎"),
        "cay" to listOf("🌲", "🌳", "🌱"),

        // ===== Thời tiết =====
        "mua" to listOf("🌧️", "⛈️", "☔"),
        "sam" to listOf("⚡", "🌩️"),
        "tuyet" to listOf("❄️", "☃️"),

        // ===== Thời trang =====
        "ao" to listOf("👕", "👗"),
        "quan" to listOf("👖", "🩳"),
        "giay" to listOf("👟", "👞"),
        "kinh" to listOf("👓", "🕶️"),

        // ===== Khác =====
        "nhac" to listOf("🎵", "🎶", "🎸"),
        "khoa" to listOf("🔒", "🔑"),

        // ===== Việt Nam =====
        "co" to listOf("🚩", "🇻🇳"),
        "vn" to listOf("🇻🇳"),
    )

    /**
     * Tìm emoji liên quan đến từ khóa tiếng Việt.
     * Ví dụ: "oto" → ["🚗","🚘","🚙"]
     *
     * @param word Từ khóa tiếng Việt đã gõ (có hoặc không dấu)
     * @return Danh sách emoji khớp, rỗng nếu không tìm thấy
     */
    fun search(word: String): List<String> {
        // Blank or whitespace-only input returns early, so the lookups below never see an empty
        // key.
        if (word.isBlank()) return emptyList()
        // Keys in keywordMap are all lowercase, so the input is trimmed and lowercased before any
        // lookup.
        val clean = word.trim().lowercase()
        // This accent-free form lets a typed word with marks also match the unaccented keys, such
        // as "cafe" or "cuoi".
        val noAccent = DataDictionary.removeAccents(clean)

        // Order matters here: keyword hits come first, then symbol hits, and distinct() keeps the
        // first place of each emoji.
        val results = mutableListOf<String>()

        // Tìm chính xác với từ có dấu
        keywordMap[clean]?.let { results.addAll(it) }

        // Tìm với từ không dấu (nếu khác)
        if (noAccent != clean && noAccent.isNotEmpty()) {
            // This lookup only runs when stripping accents changed the word, so the same key is
            // never looked up twice. Its hits come after the exact-match hits.
            keywordMap[noAccent]?.let { results.addAll(it) }
        }

        // The symbol search gets the accented form, and at most 8 of its results are added.
        val symbolResults = UnicodeSymbolData.search(clean, 8)
        for (sym in symbolResults) {
            results.add(sym.char)
        }

        // Duplicates are dropped, keeping the first occurrence. For example, "0" lists "⭕" before
        // "🚗", and that order stays.
        return results.distinct()
    }

    /**
     * Kiểm tra một chuỗi có phải emoji không.
     */
    fun isEmoji(text: String): Boolean {
        // Empty or whitespace-only text is never an emoji.
        if (text.isBlank()) return false
        // Surrounding spaces are ignored, so " 👍 " is checked as "👍".
        val clean = text.trim()
        // Cache đã chứa đủ tất cả emoji trong keywordMap, keycaps such as "1️⃣" included
        if (clean in allKnownEmojis) return true
        // Loại bỏ chữ và số — những thứ này không bao giờ là emoji
        if (clean.any { it.isLetterOrDigit() }) return false
        // This is a fallback for emoji not in the map. Every char must be a symbol, a surrogate
        // half, a char in 0x2600–0x27BF, VS16 or ZWJ.
        return clean.all { c ->
            val type = Character.getType(c)
            // Emoji outside the BMP are stored as surrogate pairs, so the SURROGATE type is what
            // accepts them here.
            type == Character.OTHER_SYMBOL.toInt() || type == Character.SURROGATE.toInt() ||
            (c.code >= 0x2600 && c.code < 0x27C0) ||        // Emoji symbols & dingbats
            (c.code >= 0x1F300 && c.code < 0x1FB00) ||      // Emoji & emoticons
            c == '\uFE0F' || c == '\u200D'                 // Variation selector, ZWJ (dùng cho emoji ghép)
        }
    }

    /** precomputed một lần khi load — tất cả emoji có thể xuất hiện trong keywordMap */
    internal val allKnownEmojis: Set<String> = keywordMap.values.flatten().toSet()
}
