/*
 * A notice with a title and an optional link url.
 */
package com.galnotix.app.data

data class Notice(val title: String, val url: String?)
