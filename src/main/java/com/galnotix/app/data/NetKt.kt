@file:JvmName("NetKt")

package com.galnotix.app.data

/* 预热许可：需开关打开且网络状态已知；WiFi-only 时还须是非计费、非蜂窝的 Wi-Fi */
fun preloadPermitted(enabled: Boolean, wifiOnly: Boolean, net: NetState?): Boolean =
    enabled && net != null &&
        (!wifiOnly || (net.wifi && !net.cellular && net.unmetered))
