/*
 * Title and body text of a news article; both may be null.
 */
package com.galnotix.app.data

data class NewsBody(
    val title: String?,
    val body: String?
)
