/*
 * The update JSON: a version code newer than the app's shows the update dialog.
 */
package com.example.hongtv.model

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val isMandatory: Boolean,
    val message: String,
    val downloadUrl: String
)
