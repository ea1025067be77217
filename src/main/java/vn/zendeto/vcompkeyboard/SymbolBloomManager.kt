/*
 * Keeps the long-press symbol layout for a fixed set of key ids, where each key has a center
 * character and up to eight petals keyed by direction name. Built-in layouts are filled once when
 * the object starts. User edits live in RAM maps and are saved as JSON strings in the
 * "vboard_prefs" SharedPreferences. Reads through getPetal and getEffectiveCenterChar prefer user
 * overrides over built-ins. Edits update RAM first and then rewrite the stored JSON, and
 * loadPersistedData must run to bring back edits from earlier sessions.
 */
package vn.zendeto.vcompkeyboard

import android.content.Context

import org.json.JSONObject

/**
 * Being an object, its maps live for the whole process and are shared by every caller.
 */
object SymbolBloomManager {
    // Arrow glyph for each bloom direction
    val DIRECTION_ARROWS = mapOf(
        "top_left" to "↖",
        "top" to "↑",
        "top_right" to "↗",
        "left" to "←",
        "right" to "→",
        "bottom_left" to "↙",
        "bottom" to "↓",
        "bottom_right" to "↘",
        "instant_bloom" to "🎯"
    )

    /**
     * The eight compass positions in row order, top row then bottom row, with the center skipped.
     * It leaves out "instant_bloom", which DIRECTION_ARROWS does include.
     */
    val ALL_DIRECTIONS_8 = listOf(
        "top_left", "top", "top_right",
        "left", "right",
        "bottom_left", "bottom", "bottom_right"
    )

    // Base config for bloom keys
    private val baseConfigs = mutableMapOf<String, SymbolBloomConfigItem>()

    // Storage in RAM and SharedPreferences
    private val customPetals = mutableMapOf<String, MutableMap<String, SymbolPetal?>>()
    /**
     * Key id mapped to the center character that replaces the built-in defaultChar after a swap.
     * It is saved under "vboard_swapped_symbols".
     */
    private val swappedCenterSymbols = mutableMapOf<String, String>()

    /**
     * Runs once, on first access to the object, so baseConfigs is filled before any lookup.
     */
    init {
        initBaseConfigs()
    }

    /**
     * Each entry's map key equals the id passed as its first argument. The petal maps are mutable
     * because saveCustomPetal and loadPersistedData edit them in place.
     */
    private fun initBaseConfigs() {
        baseConfigs["k_2_10"] = SymbolBloomConfigItem(
            "k_2_10", "\"", true, mutableMapOf(
                "top_left" to SymbolPetal("'", "nháy đơn thẳng"),
                "top" to SymbolPetal("@", "a còng email"),
                "top_right" to SymbolPetal("#", "hashtag"),
                "left" to SymbolPetal("*", "dấu sao nhấn mạnh"),
                "right" to SymbolPetal("&", "ký hiệu và"),
                "bottom_left" to SymbolPetal("%", "phần trăm"),
                "bottom" to SymbolPetal("^", "mũ lũy thừa"),
                "bottom_right" to SymbolPetal("~", "tilde ngã")
            )
        )
        baseConfigs["k_3_1"] = SymbolBloomConfigItem(
            "k_3_1", "/", false, mutableMapOf(
                "top_left" to SymbolPetal("÷", "chia toán học"),
                "top" to SymbolPetal("\\", "backslash gạch ngược"),
                "top_right" to SymbolPetal("|", "pipe đứng"),
                "left" to SymbolPetal("~", "tilde ngã liên kết"),
                "right" to SymbolPetal(":", "hai chấm"),
                "bottom_left" to SymbolPetal("_", "gạch dưới underscore"),
                "bottom" to SymbolPetal("-", "gạch ngang"),
                "bottom_right" to SymbolPetal(";", "chấm phẩy")
            )
        )
        baseConfigs["k_3_9"] = SymbolBloomConfigItem(
            "k_3_9", ",", true, mutableMapOf(
                "top_left" to SymbolPetal(";", "chấm phẩy"),
                "top" to SymbolPetal(":", "hai chấm"),
                "top_right" to SymbolPetal("/", "gạch chéo"),
                "left" to SymbolPetal("-", "gạch nối"),
                "right" to SymbolPetal("_", "gạch dưới"),
                "bottom_left" to SymbolPetal("\\", "gạch chéo ngược"),
                "bottom" to SymbolPetal("|", "pipe đứng"),
                "bottom_right" to SymbolPetal("~", "ngã liên kết")
            )
        )
        baseConfigs["k_3_10"] = SymbolBloomConfigItem(
            "k_3_10", ".", true, mutableMapOf(
                "top_left" to SymbolPetal("…", "ba chấm"),
                "top" to SymbolPetal("?", "chấm hỏi"),
                "top_right" to SymbolPetal("!", "chấm than"),
                "left" to SymbolPetal("@", "a còng"),
                "right" to SymbolPetal("#", "thẻ hashtag"),
                "bottom_left" to SymbolPetal("&", "ký hiệu và"),
                "bottom" to SymbolPetal("%", "phần trăm"),
                "bottom_right" to SymbolPetal("•", "bullet đầu dòng")
            )
        )

        // The opening mark keeps its matching closing mark in k_4_2 at the same direction:
        // top_left "[" pairs with "]", and top "{" pairs with "}".
        baseConfigs["k_4_1"] = SymbolBloomConfigItem(
            "k_4_1", "(", false, mutableMapOf(
                "top_left" to SymbolPetal("[", "ngoặc vuông mở"),
                "top" to SymbolPetal("{", "ngoặc nhọn mở"),
                "top_right" to SymbolPetal("<", "nhỏ hơn"),
                "left" to SymbolPetal("«", "ngoặc mở Pháp"),
                "right" to SymbolPetal("“", "kép mở cong")
            )
        )
        baseConfigs["k_4_2"] = SymbolBloomConfigItem(
            "k_4_2", ")", false, mutableMapOf(
                "top_left" to SymbolPetal("]", "ngoặc vuông đóng"),
                "top" to SymbolPetal("}", "ngoặc nhọn đóng"),
                "top_right" to SymbolPetal(">", "lớn hơn"),
                "left" to SymbolPetal("»", "ngoặc đóng Pháp"),
                "right" to SymbolPetal("”", "kép đóng cong")
            )
        )
        baseConfigs["k_4_6"] = SymbolBloomConfigItem(
            "k_4_6", "!", false, mutableMapOf(
                "top_left" to SymbolPetal("‼", "hai chấm than"),
                "top" to SymbolPetal("⁉", "than hỏi kết hợp"),
                "top_right" to SymbolPetal("$", "dollar"),
                "left" to SymbolPetal("¡", "chấm than ngược"),
                "right" to SymbolPetal(":", "hai chấm")
            )
        )
        // Only the three top directions are set here, so getPetal returns null for the other five
        // unless the user adds them.
        baseConfigs["k_4_7"] = SymbolBloomConfigItem(
            "k_4_7", "?", false, mutableMapOf(
                "top_left" to SymbolPetal("¿", "chấm hỏi ngược"),
                "top" to SymbolPetal("…", "ba chấm suy tư"),
                "top_right" to SymbolPetal("‽", "interrobang")
            )
        )
        baseConfigs["k_4_8"] = SymbolBloomConfigItem(
            "k_4_8", "+", false, mutableMapOf(
                "top_left" to SymbolPetal("±", "cộng trừ"),
                "top" to SymbolPetal("∓", "trừ cộng"),
                "top_right" to SymbolPetal("∑", "tổng sigma")
            )
        )
        baseConfigs["k_4_9"] = SymbolBloomConfigItem(
            "k_4_9", "-", false, mutableMapOf(
                "top_left" to SymbolPetal("_", "gạch dưới"),
                "top" to SymbolPetal("–", "en-dash"),
                "top_right" to SymbolPetal("—", "em-dash"),
                "left" to SymbolPetal("‐", "hyphen")
            )
        )
        baseConfigs["k_4_10"] = SymbolBloomConfigItem(
            "k_4_10", "×", false, mutableMapOf(
                "top_left" to SymbolPetal("÷", "chia toán học"),
                "top" to SymbolPetal("·", "chấm nhân"),
                "top_right" to SymbolPetal("∏", "tích pi")
            )
        )
    }

    /**
     * Only built-in ids count, so an id that appears only in saved custom data is not a bloom key.
     */
    fun isBloomKey(keyId: String) = baseConfigs.containsKey(keyId)
    /**
     * The returned config's petals map already reflects saved edits, since those edits are written
     * into it.
     */
    fun getConfig(keyId: String) = baseConfigs[keyId]

    // Use modified center if any
    fun getEffectiveCenterChar(keyId: String): String {
        // An id not in baseConfigs falls through to an empty string.
        return swappedCenterSymbols[keyId] ?: baseConfigs[keyId]?.defaultChar ?: ""
    }

    /**
     * containsKey separates a deleted petal, stored as null, from having no override at all. For
     * example, after deletePetal("k_4_7", "top"), this returns null at once instead of falling
     * back to "…".
     */
    fun getPetal(keyId: String, direction: String): SymbolPetal? {
        // Custom override
        customPetals[keyId]?.let { map ->
            if (map.containsKey(direction)) return map[direction]
        }
        // Fallback to base config
        return baseConfigs[keyId]?.petals?.get(direction)
    }

    /**
     * The override is recorded in customPetals even for ids not in baseConfigs, and those ids are
     * persisted too. A null petal means the direction was deleted.
     */
    fun saveCustomPetal(context: Context, keyId: String, direction: String, petal: SymbolPetal?) {
        // The per-key override map is created on that key's first edit.
        customPetals.getOrPut(keyId) { mutableMapOf() }[direction] = petal
        
        // Also apply the change to the base config's runtime map
        baseConfigs[keyId]?.let {
            if (petal == null) {
                it.petals.remove(direction)
            } else {
                it.petals[direction] = petal
            }
        }

        // Rewrites the whole custom-petal JSON after the RAM change, so the saved copy includes
        // this edit.
        persistCustomPetals(context)
    }

    /**
     * The petalChar comes from the caller and is not read from the petal map. For example, on
     * k_3_10 with center "." and petalChar "?" at "top", the center becomes "?" and the top petal
     * becomes "." with a swap description.
     */
    fun swapPetalWithCenter(context: Context, keyId: String, direction: String, petalChar: String) {
        baseConfigs[keyId] ?: return
        // This must be read before swappedCenterSymbols is updated, or it would return petalChar
        // and the old center would be lost.
        val oldCenter = getEffectiveCenterChar(keyId)
        
        // Update swapped center mapping
        swappedCenterSymbols[keyId] = petalChar
        
        // Swap petal with old center
        saveCustomPetal(context, keyId, direction, SymbolPetal(oldCenter, "Đã hoán đổi từ tâm"))
        
        // Persist swapped symbols
        try {
            // Centers are saved under their own key, separate from petals. Any exception is
            // ignored, and the RAM change stays in place.
            val prefs = context.getSharedPreferences("vboard_prefs", Context.MODE_PRIVATE)
            val obj = JSONObject(swappedCenterSymbols)
            prefs.edit().putString("vboard_swapped_symbols", obj.toString()).apply()
        } catch (e: Exception) {}
    }

    /**
     * Deleting stores a null override instead of removing the entry, so the deletion survives a
     * reload and blocks fallback to the built-in petal.
     */
    fun deletePetal(context: Context, keyId: String, direction: String) {
        saveCustomPetal(context, keyId, direction, null)
    }

    /**
     * Merges into the existing maps without clearing them. One try block covers both stages, so
     * bad JSON stops the load partway through and keeps whatever was applied before it.
     */
    fun loadPersistedData(context: Context) {
        try {
            val prefs = context.getSharedPreferences("vboard_prefs", Context.MODE_PRIVATE)
            
            // 1. Load swapped center symbols
            val swappedJson = prefs.getString("vboard_swapped_symbols", null)
            // A missing or empty preference is skipped, which leaves the built-in centers in
            // place.
            if (!swappedJson.isNullOrEmpty()) {
                val obj = JSONObject(swappedJson)
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    swappedCenterSymbols[k] = obj.getString(k)
                }
            }
            
            // 2. Load custom petals
            val jsonStr = prefs.getString("vboard_custom_petals", null)
            if (!jsonStr.isNullOrEmpty()) {
                val rootObj = JSONObject(jsonStr)
                val keys = rootObj.keys()
                while (keys.hasNext()) {
                    val kId = keys.next()
                    val dirObj = rootObj.getJSONObject(kId)
                    val pMap = customPetals.getOrPut(kId) { mutableMapOf() }
                    
                    val dirKeys = dirObj.keys()
                    while (dirKeys.hasNext()) {
                        val d = dirKeys.next()
                        // isNull matches the JSONObject.NULL that persistCustomPetals writes for
                        // deleted petals. The base petal is removed as well, so getConfig agrees
                        // with getPetal.
                        if (dirObj.isNull(d)) {
                            pMap[d] = null
                            baseConfigs[kId]?.petals?.remove(d)
                        } else {
                            val pObj = dirObj.getJSONObject(d)
                            // "text" is required, and getString throws if it is absent, which ends
                            // the rest of the load. "desc" falls back to an empty string.
                            val petal = SymbolPetal(pObj.getString("text"), pObj.optString("desc", ""))
                            pMap[d] = petal
                            baseConfigs[kId]?.petals?.set(d, petal)
                        }
                    }
                }
            }
        } catch (e: Exception) {}
    }

    /**
     * Writes {keyId: {direction: {text, desc} or null}}, the same layout that loadPersistedData
     * reads back.
     */
    private fun persistCustomPetals(context: Context) {
        try {
            val prefs = context.getSharedPreferences("vboard_prefs", Context.MODE_PRIVATE)
            val rootObj = JSONObject()

            customPetals.forEach { (kId, dirMap) ->
                val dObj = JSONObject()
                dirMap.forEach { (d, p) ->
                    if (p == null) {
                        // JSONObject.NULL is used because put with a plain null removes the key,
                        // which would turn a deletion back into a fallback.
                        dObj.put(d, JSONObject.NULL)
                    } else {
                        val pObj = JSONObject()
                        pObj.put("text", p.text)
                        pObj.put("desc", p.desc)
                        dObj.put(d, pObj)
                    }
                }
                rootObj.put(kId, dObj)
            }
            // apply() writes in the background and does not report failures.
            prefs.edit().putString("vboard_custom_petals", rootObj.toString()).apply()
        } catch (e: Exception) {}
    }
}
