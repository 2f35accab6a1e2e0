/*
 * Immutable value for one film card; the same six fields are kept in the watch history.
 */
package com.example.hongtv.model

data class Film(
    val name: String,
    val slug: String,
    val thumbUrl: String,
    val posterUrl: String,
    val description: String? = null,
    val format: String? = null
)
