package com.sytetix.android.util

import java.util.logging.Logger

/**
 * Utils for the conversation font controller
 */
private val log = Logger.getLogger("ConversationFontUtilsKt")

const val MIN_CHAT_FONT_SIZE = 12

const val MAX_CHAT_FONT_SIZE = 34

const val DEFAULT_CHAT_SIZE = 17

/**
 * Span of 22 sizes between min and max, which maps onto the 0 - 100 percent range.
 */
const val CONVERSION_FACTOR = MAX_CHAT_FONT_SIZE - MIN_CHAT_FONT_SIZE

fun getInRangeFontSize(selectedSize: Int): Int {

    // Clamps into 12 - 34 inclusive; in-range sizes pass through unchanged.
    return Math.min(Math.max(selectedSize, MIN_CHAT_FONT_SIZE), MAX_CHAT_FONT_SIZE)
}


/**
 * Returns the passed in chat font size as a percent increase from min font size (12). If the passed in font size is
 * out of range, it logs an error and calculates the percentage based on the nearest in range font size.
 */
fun convertFontSizeToPercentageIncreaseFromMin(chatFontSize: Int): Int {
    var safeFontSize = chatFontSize
    if (safeFontSize < MIN_CHAT_FONT_SIZE || safeFontSize > MAX_CHAT_FONT_SIZE) {
        safeFontSize = getInRangeFontSize(safeFontSize)
        log.severe("A chat font size of " + chatFontSize + ", is out of the acceptable range of " + MIN_CHAT_FONT_SIZE + " - " + MAX_CHAT_FONT_SIZE + ". A chat font size of " + safeFontSize + " will be used instead.")
    }
    // Float division keeps the fraction before rounding; e.g. 17 gives 5 / 22 * 100 = 22.7,
    // returned as 23.
    return Math.round((safeFontSize - MIN_CHAT_FONT_SIZE).toFloat() / CONVERSION_FACTOR * 100f)
}


/**
 * Returns approximate font size based on percent increase from min font size.
 * Clamps the percentage into the expected 0 - 100 range if the chatFontSizeAsPercent is outside of it.
 */
fun convertFontSizeFromStoredPercentageIncreaseToMinFont(chatFontSizeAsPercent: Int): Int {
    var safeChatFontSize = chatFontSizeAsPercent
    if (safeChatFontSize < 0 || safeChatFontSize > 100) {
        safeChatFontSize = Math.min(Math.max(safeChatFontSize, 0), 100)
        log.severe("A stored preference chat font percentage of " + chatFontSizeAsPercent + ", is out of the expected range of 0 - 100. A chat font size of " + safeChatFontSize + " will be used instead.")
    }
    // Rounds back to a whole size, e.g. 23 gives 12 + 0.23 * 22 = 17.06, so 17. Every in-range
    // size survives this round trip unchanged.
    return Math.round(MIN_CHAT_FONT_SIZE + (safeChatFontSize / 100f) * CONVERSION_FACTOR)
}
