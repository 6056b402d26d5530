/*
 * Shows at most one registration dialog, and only when Account reports a due moment and the
 * activity is resumed and not finishing. The shared showing flag blocks a second dialog until the
 * dismiss listener or a failed show clears it. The moment is marked shown only after the dialog
 * has actually appeared. When consent is needed, the dialog offers agree and register, agree only,
 * or decline. Otherwise it offers register or later.
 */
package com.galnotix.app.ui

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.galnotix.app.account.Account
import com.galnotix.app.account.Moment
import kotlinx.coroutines.launch

/**
 * 注册引导对话框。有到期的时机且页面处于前台时才弹出;需要同意时先征求同意。
 */
object AccountNudge {

    // 同一时刻只弹一个;关闭或弹出失败时复位。
    @Volatile private var showing = false

    /** 记下触发的时机,再尝试弹出。 */
    fun fire(a: AppCompatActivity, m: Moment) {
        Account.trigger(m)
        show(a)
    }

    /** 有到期的时机才弹,没有就不弹。 */
    fun show(a: AppCompatActivity) {
        // These checks run before Account.due is asked, so a blocked call does not reach the due
        // moment at all.
        if (showing || a.isFinishing || !a.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        val moment = Account.due() ?: return
        val b = MaterialAlertDialogBuilder(a)
        if (Account.needsConsent) {
            b.setTitle("邮箱注册（可选）")
                .setMessage(
                    "不注册也能看。注册需年满 18 岁。\n\n"
                        + "同意后，App 会上报这台手机系统标识的摘要、是否全新安装和是否模拟器，"
                        + "只用来防止重复领取推广奖励，不与使用统计对应；详见隐私政策第六条。不同意照常观看。",
                )
                .setPositiveButton("同意并注册") { _, _ ->
                    agree(a, true)
                    // Consent is recorded and the open report is launched before AccountActivity
                    // is opened.
                    a.startActivity(Intent(a, AccountActivity::class.java))
                }
                .setNegativeButton("同意，先看看") { _, _ ->
                    agree(a, true)
                }
                .setNeutralButton("不同意") { _, _ -> Account.answer(false) }
        } else {
            b.setTitle("注册青果账号")
                .setMessage("用邮箱就能注册，有邀请码请在注册时填写。不注册也能继续看。")
                .setPositiveButton("去注册") { _, _ ->
                    a.startActivity(Intent(a, AccountActivity::class.java))
                }
                .setNegativeButton("以后再说", null)
        }
        // This is set before show() so that a second call returns early. The dismiss listener or
        // the failure branch clears it; a page destroyed while it shows dismisses it first.
        showing = true
        runCatching {
            // Any exception while showing or attaching the observer lands in onFailure. That
            // resets showing and leaves the moment unmarked.
            val d = b.setOnDismissListener { showing = false }.show()
            a.lifecycle.addObserver(LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_DESTROY) d.dismiss() })
        }
            // 只有真正弹出来才记为已展示。
            .onSuccess { Account.shown(moment) }
            .onFailure { showing = false }
    }

    /** 记下同意结果,并在后台上报一次打开。 */
    private fun agree(a: AppCompatActivity, yes: Boolean) {
        Account.answer(yes)
        // The report runs in the activity's lifecycle scope, so it is cancelled with the page, and
        // runCatching drops any failure from reportOpen.
        a.lifecycleScope.launch { runCatching { Account.reportOpen() } }
    }
}
