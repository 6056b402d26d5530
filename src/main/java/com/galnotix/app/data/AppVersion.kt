/*
 * Gson maps the snake_case version_code, version_name and download_url keys onto these camelCase
 * properties; notes may be null.
 */
package com.galnotix.app.data

import com.google.gson.annotations.SerializedName

data class AppVersion(
    @SerializedName("version_code") val versionCode: Int,
    @SerializedName("version_name") val versionName: String,
    @SerializedName("download_url") val downloadUrl: String,
    val notes: String?,
    val force: Boolean,
)
