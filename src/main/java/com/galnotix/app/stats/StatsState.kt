package com.galnotix.app.stats

/**
 * Persisted install identity, session and collection state.
 */
class StatsState {
    /** The one-time activation event has been recorded. */
    var activated = false
    var id = ""
    var secret = ""
    var kind = "undetermined"
    var channelState = "missing"
    var channelToken: String? = null

    /** The user's own switch. */
    var userOn = true

    /** Collection enabled by the server's config. */
    var remoteOn = true

    var session = ""
    var sessionBoot = ""
    var sessionAt = 0L

    /** Per boot: server time minus elapsed realtime; the 20 newest boots are kept. */
    var anchors = LinkedHashMap<String, Long>()

    /** Identities waiting for the server to confirm their deletion. */
    var deletes = ArrayList<Pending>()

    /**
     * Counts refusals over the install's lifetime and is never lowered by the engine.
     */
    var deletesRefused = 0

    /**
     * A UUID string is 36 chars. Blank or truncated values fail here and cause a fresh identity.
     */
    fun valid() = id.length == 36 && secret.length >= 32

    /**
     * An old identity kept with its secret until the server confirms or refuses its deletion.
     */
    class Pending {
        var id = ""
        var secret = ""
    }
}
