package vn.zendeto.vcompkeyboard

/**
 * Phân loại thao tác chạm trên phím.
 *
 * - TAP          : chạm đơn.
 * - THREE_KEY    : swipe qua 3 phím.
 * - CURVED_2KEY  : swipe 1 đường cong qua 2 phím.
 * - MULTI_CORNER : swipe gập nhiều góc.
 * - COMPOUND_WORD: swipe nhập từ ghép.
 */
enum class GestureType { TAP, THREE_KEY, CURVED_2KEY, MULTI_CORNER, COMPOUND_WORD }
