/*
 * A titled group of drama cards; subtitle and items may be null.
 */
package com.galnotix.app.data

data class ModuleBlock(
    val slug: String,
    val title: String,
    val subtitle: String?,
    val items: List<DramaCard>?
)
