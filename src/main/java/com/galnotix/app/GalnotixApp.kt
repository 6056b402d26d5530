/*
 * Calls Stats.init, Account.init, Prefs.init and Net.init in that sequence, then Stats.start last,
 * so starting runs only after all four inits return.
 */
package com.galnotix.app

import android.app.Application
import com.galnotix.app.account.Account
import com.galnotix.app.data.Net
import com.galnotix.app.data.Prefs
import com.galnotix.app.stats.Stats

/**
 * 进程级初始化：启动时依次初始化各个无 UI 的单例。
 */
class GalnotixApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Stats.init(this)
        Account.init(this)
        Prefs.init(this)
        Net.init(this)
        Stats.start(this)
    }
}
