/*
 * A tag with its name, its slug and an optional description.
 */
package com.galnotix.app.data

data class TagFull(val name: String, val slug: String, val description: String?)
