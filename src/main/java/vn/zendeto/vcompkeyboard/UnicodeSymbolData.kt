/*
 * Holds seven symbol categories, each built by cat from one packed string, and searches all of
 * them by name. cat splits the string on ';' into entries, and each entry on '|' into the symbol,
 * its Vietnamese name and its English name. It also stores a lowercase toneless copy of the
 * Vietnamese name, made with DataDictionary.removeAccents, for queries typed without tones. search
 * walks every item of every category and scores each by its best name. It keeps scores below 9,
 * sorts by score and returns up to limit distinct symbols.
 */
package vn.zendeto.vcompkeyboard

import java.util.Locale

/**
 * Symbol categories of the Unicode browser, each symbol named in Vietnamese and English, and a
 * name search (Vietnamese with or without tones, or English).
 */
object UnicodeSymbolData {

    /**
     * The order is the tab order. openUnicodeBrowse indexes this list and falls back to its first
     * entry.
     */
    val categories: List<UnicodeCategory> = listOf(
        cat("arrows", "Mũi tên", "Arrows", "→",
            "→|mũi tên phải|right arrow;←|mũi tên trái|left arrow;↑|mũi tên lên|up arrow;↓|mũi tên xuống|down arrow;" +
            "↔|mũi tên hai chiều|left right arrow;↕|mũi tên lên xuống|up down arrow;↗|mũi tên chéo lên|north east arrow;" +
            "↘|mũi tên chéo xuống|south east arrow;⇒|mũi tên kép phải|double right arrow;⇐|mũi tên kép trái|double left arrow;" +
            "⇔|tương đương|if and only if;➜|mũi tên đậm|heavy right arrow;↩|mũi tên quay lại|return arrow;↻|xoay vòng|clockwise arrow"),
        cat("math", "Toán học", "Math", "∑",
            "±|cộng trừ|plus minus;×|dấu nhân|multiplication;÷|dấu chia|division;≠|khác|not equal;≈|xấp xỉ|approximately;" +
            "≤|nhỏ hơn hoặc bằng|less than or equal;≥|lớn hơn hoặc bằng|greater than or equal;∞|vô cực|infinity;" +
            "√|căn bậc hai|square root;∑|tổng|sum;∏|tích|product;∫|tích phân|integral;∂|đạo hàm riêng|partial derivative;" +
            "∈|thuộc|element of;∉|không thuộc|not element of;⊂|tập con|subset;∪|hợp|union;∩|giao|intersection;" +
            "∅|tập rỗng|empty set;∀|với mọi|for all;∃|tồn tại|there exists;°|độ|degree;‰|phần nghìn|per mille;" +
            "²|bình phương|squared;³|lập phương|cubed;½|một phần hai|one half;¼|một phần tư|one quarter"),
        cat("currency", "Tiền tệ", "Currency", "₫",
            "₫|đồng|dong;$|đô la|dollar;€|euro|euro;£|bảng Anh|pound;¥|yên|yen;₩|won|won;₹|rupi|rupee;" +
            "฿|bạt|baht;₽|rúp|ruble;₿|bitcoin|bitcoin;¢|xu|cent"),
        cat("punctuation", "Dấu câu", "Punctuation", "¶",
            "“|ngoặc kép mở|left double quote;”|ngoặc kép đóng|right double quote;«|ngoặc góc mở|left guillemet;" +
            "»|ngoặc góc đóng|right guillemet;…|ba chấm|ellipsis;—|gạch ngang dài|em dash;–|gạch ngang|en dash;" +
            "•|chấm tròn|bullet;·|chấm giữa|middle dot;§|điều khoản|section;¶|đoạn văn|pilcrow;†|dao găm|dagger;" +
            "¿|hỏi ngược|inverted question mark;¡|than ngược|inverted exclamation mark;©|bản quyền|copyright;" +
            "®|đã đăng ký|registered;™|nhãn hiệu|trademark;№|số thứ tự|numero"),
        cat("shapes", "Hình", "Shapes", "■",
            "■|hình vuông đen|black square;□|hình vuông trắng|white square;▲|tam giác|triangle;▼|tam giác ngược|down triangle;" +
            "●|hình tròn đen|black circle;○|hình tròn trắng|white circle;◆|hình thoi|diamond;★|ngôi sao|star;" +
            "☆|ngôi sao rỗng|white star;♥|trái tim|heart;♦|rô|diamond suit;♣|nhép|club suit;♠|bích|spade suit;" +
            "✓|dấu tích|check mark;✗|dấu gạch chéo|cross mark;☐|ô vuông|ballot box;☑|ô đã chọn|checked box"),
        cat("greek", "Hy Lạp", "Greek", "Ω",
            "α|anpha|alpha;β|bêta|beta;γ|gamma|gamma;δ|đenta|delta;ε|epxilon|epsilon;θ|têta|theta;λ|lamđa|lambda;" +
            "μ|muy|mu;π|pi|pi;σ|xích ma|sigma;φ|phi|phi;ω|ômêga|omega;Δ|đenta hoa|capital delta;Σ|xích ma hoa|capital sigma;Ω|ôm|ohm"),
        cat("misc", "Khác", "Misc", "☀",
            "℃|độ C|degree celsius;℉|độ F|degree fahrenheit;♪|nốt nhạc|music note;☀|mặt trời|sun;☁|mây|cloud;" +
            "☂|ô dù|umbrella;☎|điện thoại|telephone;✉|phong bì|envelope;✂|cái kéo|scissors;☕|cà phê|coffee;" +
            "⚠|cảnh báo|warning;♂|nam|male;♀|nữ|female;☯|âm dương|yin yang")
    )

    private fun cat(id: String, vi: String, en: String, icon: String, data: String) =
        UnicodeCategory(id, vi, en, icon, data.split(";").map {
            // An entry with fewer than three parts makes this destructuring throw, so '|' and ';'
            // cannot appear inside a symbol or a name.
            val (c, v, e) = it.split("|")
            UnicodeSymbolItem(c, v, DataDictionary.removeAccents(v).lowercase(Locale.ROOT), e)
        })

    /**
     * Best matches first: a whole name or the symbol itself, then (for 2+ letters) a name starting
     * with the query, then a word of a name starting with it, then (for 3+ letters) any part of a name.
     */
    fun search(query: String, limit: Int): List<UnicodeSymbolItem> {
        val q = query.trim().lowercase(Locale.ROOT)
        // An empty or blank query, or a limit of 0 or less, finds nothing.
        if (q.isEmpty() || limit <= 0) return emptyList()
        // a toneless query also matches the toneless names; a toned one only the toned names
        val plain = DataDictionary.removeAccents(q).lowercase(Locale.ROOT) == q
        // Lower is better, and 9 means no match. For "mũi", the name "mũi tên phải" starts with
        // the query and scores 1; for "tên" the query follows a space and scores 2. A one-letter
        // query matches only a whole name, scoring 0.
        fun score(name: String, s: String): Int = when {
            name == s -> 0
            s.length < 2 -> 9
            name.startsWith(s) -> 1
            name.contains(" $s") -> 2
            // A match inside a word counts only from three letters, so a two-letter query such as
            // "ro" does not hit every name containing it.
            s.length >= 3 && name.contains(s) -> 3
            else -> 9
        }
        // sortedBy is stable, so equal scores keep category order and then the order within the
        // category. distinctBy keeps a symbol's first, best-scored occurrence.
        return categories.asSequence().flatMap { it.items.asSequence() }
            .map { item ->
                val names = listOf(item.vi.lowercase(Locale.ROOT), item.en) + if (plain) listOf(item.viNoTone) else emptyList()
                // Typing the symbol itself scores 0, like a whole name.
                item to if (item.char == q) 0 else names.minOf { score(it, q) }
            }
            .filter { it.second < 9 }
            .sortedBy { it.second }
            .map { it.first }
            .distinctBy { it.char }
            .take(limit)
            .toList()
    }
}
