package com.galnotix.app.data

/**
 * Network flags: Wi-Fi transport, cellular transport, and whether the link is unmetered.
 */
data class NetState(val wifi: Boolean, val cellular: Boolean, val unmetered: Boolean)
