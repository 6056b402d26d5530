/*
 * A tag reference that holds only the tag's name and slug.
 */
package com.galnotix.app.data

data class TagRef(val name: String, val slug: String)
