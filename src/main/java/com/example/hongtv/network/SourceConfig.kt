/*
 * Address and request headers of one live-sports source; an empty origin sends no Origin header.
 */
package com.example.hongtv.network

data class SourceConfig(
    val name: String,
    val apiUrl: String,
    val origin: String = "",
    val referer: String,
    val userAgent: String
)
