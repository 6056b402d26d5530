package com.galnotix.app.stats

/**
 * One round trip to the stats server. [json] is the request body, or null
 * for calls that carry none.
 */
fun interface Transport {
    /**
     * The engine reads code 0 as unreachable and only a 200 with a "data" object as success.
     */
    fun call(path: String, json: String?): Reply
}
