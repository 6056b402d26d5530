/*
 * Paging info for a list reply; Gson fills lastPage from the JSON key last_page.
 */
package com.galnotix.app.data

import com.google.gson.annotations.SerializedName

data class Meta(
    val page: Int = 1,
    @SerializedName("last_page") val lastPage: Int = 1,
    val total: Int = 0,
    val keyword: String? = null
)
