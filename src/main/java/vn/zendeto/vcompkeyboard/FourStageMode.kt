package vn.zendeto.vcompkeyboard

/** Chế độ nhập 4 stage. */
enum class FourStageMode {
    /** Bình thường — không dùng 4 stage. */
    NONE,
    /** Thêm nét nối tiếp. */
    APPEND,
    /** Thay thế nét tại chỗ. */
    MORPH_IN_PLACE;
}
