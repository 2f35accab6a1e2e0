/*
 * A TV channel whose own User-Agent, when set, wins over the source-based one.
 */
package com.example.hongtv.model

data class TvChannel(
    val userAgent: String? = null
)
