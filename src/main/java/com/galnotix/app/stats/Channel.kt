/*
 * Pairs a status with an optional token; getCode returns the token's second dot-separated segment.
 */
package com.galnotix.app.stats

class Channel(val state: String, val token: String?) {
    fun getCode(): String? = token?.split('.')?.getOrNull(1)
}
