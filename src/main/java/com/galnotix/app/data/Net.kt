/*
 * Tracks the device's default network and tells registered listeners on the main thread when its
 * state changes. init must run first: it reads the active network's capabilities once, then
 * registers a default-network callback. Every callback event goes through changed, which stores
 * the new state and posts the listener calls to the main looper. Until that registration succeeds,
 * current reports null, and preloadPermitted refuses preloading whenever the state it is given is
 * null.
 */
package com.galnotix.app.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet

object Net {
    /* 回调线程写、任意线程读，故 @Volatile */
    @Volatile private var state: NetState? = null
    @Volatile private var watching = false
    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArraySet<() -> Unit>()

    /* 无 INTERNET 能力视为断网 */
    private fun of(c: NetworkCapabilities?): NetState? =
        if (c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            NetState(
                c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
                c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            )
        } else null

    /* 状态未变不通知；变了在主线程逐个通知监听者 */
    private fun changed(s: NetState?) {
        // Data class equality compares all three flags, so a capabilities update that leaves wifi,
        // cellular and unmetered the same notifies nobody.
        if (s == state) return
        state = s
        main.post { listeners.forEach { it() } }
    }

    fun init(ctx: Context) {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return
        state = runCatching { of(cm.getNetworkCapabilities(cm.activeNetwork)) }.getOrNull()
        /* 注册失败时 watching 保持 false → current 返回 null */
        watching = runCatching {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                // A newly available network counts as unknown (null) until its capabilities arrive
                // through onCapabilitiesChanged.
                override fun onAvailable(network: Network) = changed(null)

                override fun onCapabilitiesChanged(network: Network, c: NetworkCapabilities) = changed(of(c))

                override fun onLost(network: Network) = changed(null)
            })
        }.isSuccess
    }

    fun current(): NetState? = if (watching) state else null
    fun listen(l: () -> Unit) { listeners.add(l) }
    fun unlisten(l: () -> Unit) { listeners.remove(l) }
}

/* 预热许可：需开关打开且网络状态已知；WiFi-only 时还须是非计费、非蜂窝的 Wi-Fi */
fun preloadPermitted(enabled: Boolean, wifiOnly: Boolean, net: NetState?): Boolean =
    enabled && net != null &&
        (!wifiOnly || (net.wifi && !net.cellular && net.unmetered))
