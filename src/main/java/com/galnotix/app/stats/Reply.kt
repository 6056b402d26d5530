package com.galnotix.app.stats

/**
 * What one [Transport] call returns. [code] 0 means no HTTP answer at all; [retryAfterSec] is the
 * server's Retry-After in seconds, 0 when absent.
 */
data class Reply(val code: Int, val body: String = "", val retryAfterSec: Long = 0L)
