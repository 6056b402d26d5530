/*
 * A promotion entry with a title, a target url and an optional icon.
 */
package com.galnotix.app.data

data class Promo(val title: String, val url: String, val icon: String?)
