/*
 * Builds the email sign-in and account screen in code: onCreate wraps a vertical LinearLayout in a
 * ScrollView, and build clears it and draws either the sign-in form or the signed-in panel,
 * depending on Account.signedIn. Every helper appends to that one container, so clearing it is how
 * pages are swapped. Network actions go through run, which marks the button busy and launches on
 * lifecycleScope, and attempt, which turns failures into toasts. Closing an account takes two
 * steps: a dialog sends a code, then closeStep replaces the page with a code form.
 */
package com.galnotix.app.ui

import android.content.ClipboardManager
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.galnotix.app.R
import com.galnotix.app.account.Account
import com.galnotix.app.account.AccountError
import com.galnotix.app.account.looksLikeEmail
import com.galnotix.app.account.normalizeInvite

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * 邮箱登录 + 账号管理。
 *
 * 登录即注册，这里没有分开的注册入口。
 */
class AccountActivity : AppCompatActivity() {
    /**
     * Holds the single running resend countdown. countdown, build and onDestroy cancel it, so
     * ticks never update a button that has been removed.
     */
    private var timer: CountDownTimer? = null
    /**
     * Must be set in onCreate before build runs, because text, input and button all add their
     * views to it.
     */
    private lateinit var box: LinearLayout

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20, context), dp(12, context), dp(20, context), dp(32, context))
        }
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            addView(box)
        }
        page("邮箱账号", content = scroll)
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { view, insets ->
            // 弹出键盘时给底部留出键盘高度，内容不被遮住
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            val bar = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            // The padding is the keyboard inset minus the bottom bar inset, clamped at zero. For
            // example, ime 800 and bar 48 give 752. With the keyboard hidden, ime is 0 and 0 − 48
            // clamps to 0.
            view.setPadding(0, 0, 0, (ime - bar).coerceAtLeast(0))
            insets
        }
        build()
    }

    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }

    private fun build() {
        timer?.cancel()
        box.removeAllViews()
        // Also reached after logout, after a 401 and from "不注销了", so the page always follows the
        // current sign-in state.
        if (Account.signedIn) account() else form()
    }

    // ---- 未登录 ----

    private fun form() {
        text("首次用邮箱登录即注册。不注册也能继续观看。",
            13f, R.color.muted)

        val email = input("邮箱", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 120)
        email.id = R.id.acc_email

        // The number input type and the 6-character filter limit typing, but submit still checks
        // that the length is exactly 6.
        val code = input("6 位验证码", InputType.TYPE_CLASS_NUMBER, 6)
        code.id = R.id.acc_code

        val getCode = button("获取验证码", main = false)
        val inviteInput = input(
            "邀请码（没有可不填）",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS,
            20,
        ).apply { id = R.id.acc_invite }
        // Stays hidden until a submit finds the invite invalid.
        val confirmTip = text("", 12f, R.color.brand2).apply { visibility = View.GONE }

        // 从剪贴板粘贴邀请码：找到就直接填进去，没有就明说。
        button("粘贴邀请码", main = false).setOnClickListener {
            // An empty clipboard, a missing item or no clipboard service all fall through to an
            // empty string, and normalizeInvite decides from that.
            val raw = getSystemService(ClipboardManager::class.java)
                ?.primaryClip?.takeIf { it.itemCount > 0 }
                ?.getItemAt(0)?.coerceToText(this)?.toString().orEmpty()
            val found = normalizeInvite(raw)
            // A null result and an empty result both count as "no invite found", and the field is
            // left unchanged.
            if (found.isNullOrEmpty()) {
                toast("剪贴板里没有邀请码")
            } else {
                inviteInput.setText(found)
            }
        }

        val agree = CheckBox(this).apply {
            id = R.id.acc_agree
            text = "我已满 18 岁，同意使用者条款和隐私政策（含设备摘要和邀请关系的处理）"
            textSize = 13f
            setTextColor(getColor(R.color.text))
        }
        // The checkbox has no listener; its state is only read when submit is tapped.
        box.addView(agree, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12, this@AccountActivity) })

        // 使用者条款和隐私政策的链接
        box.addView(LinearLayout(this).apply {
            listOf("使用者条款" to "/terms", "隐私政策" to "/privacy").forEach { (label, path) ->
                addView(TextView(context).apply {
                    this.text = label
                    textSize = 13f
                    setPadding(dp(6, context), dp(10, context), dp(18, context), dp(10, context))
                    setTextColor(getColor(R.color.brand2))
                    // Each link passes only a path such as "/terms" to openWeb.
                    setOnClickListener { this@AccountActivity.openWeb(path) }
                })
            }
        })

        val submit = button("注册 / 登录", main = true)

        getCode.setOnClickListener {
            val mail = email.text.toString().trim()
            // The email is checked locally first, so a bad address never reaches the network or
            // starts the countdown.
            if (!looksLikeEmail(mail)) { toast("请填写正确的邮箱"); return@setOnClickListener }
            run(getCode, "发送中…") {
                Account.sendCode(mail)
                toast("验证码已发送，请查看收件箱和垃圾箱")
                // Runs only if sendCode returned normally. If it throws, control jumps to attempt
                // and no countdown starts.
                countdown(getCode)
            }
        }

        // 邀请码无效时先提示一次，可以改正；同样的内容再点一次则不带邀请码注册。
        var acceptedInvalidInvite = ""
        // acceptedInvalidInvite is captured by this listener and lives only as long as this form,
        // so a rebuild resets the warning.
        submit.setOnClickListener {
            val mail = email.text.toString().trim()
            val inputCode = code.text.toString().trim()
            val rawInvite = inviteInput.text.toString()
            val typedInvite = normalizeInvite(rawInvite)
            when {
                !looksLikeEmail(mail) -> toast("请填写正确的邮箱")
                inputCode.length != 6 -> toast("请填写 6 位验证码")
                !agree.isChecked -> toast("请先勾选同意")
                else -> run(submit, "提交中…") {
                    // A null from normalizeInvite counts as invalid without asking the server. An
                    // empty result means no invite and skips inviteValid.
                    val badInvite = typedInvite == null ||
                        (typedInvite.isNotEmpty() && !Account.inviteValid(typedInvite))
                    // The first tap with raw "ABC" is bad and "" ≠ "ABC", so "ABC" is
                    // stored, the tip is shown and nothing is sent. A second tap with "ABC" passes
                    // and registers without an invite. Editing the text warns again.
                    if (badInvite && acceptedInvalidInvite != rawInvite) {
                        acceptedInvalidInvite = rawInvite
                        confirmTip.text = "邀请码无效，可以改正；再点一次将按没有邀请码注册，注册后不能补填"
                        confirmTip.visibility = View.VISIBLE
                        return@run
                    }
                    if (!badInvite) confirmTip.visibility = View.GONE
                    // Any result other than "login" is reported as a new registration.
                    val result = Account.register(mail, inputCode, if (!badInvite) typedInvite.orEmpty() else "")
                    toast(if (result == "login") "已登录" else "注册成功")
                    // Tells the activity that started this one that sign-in succeeded.
                    setResult(RESULT_OK)
                    finish()
                }
            }
        }
    }

    // ---- 已登录 ----

    private fun account() {
        text("当前账号", 13f, R.color.muted)
        text(Account.email, 18f, R.color.text)
        button("退出登录", main = false).setOnClickListener {
            // After logout, build rebuilds the form, so the button whose label run would restore
            // is no longer on screen.
            run(it as MaterialButton, "退出中…") { Account.logout(); build() }
        }
        button("注销账号", main = false).setOnClickListener {
            MaterialAlertDialogBuilder(this)
                .setTitle("注销账号？")
                .setMessage("会删除你的邮箱和全部登录，不能恢复。防止重复领取的摘要和推广结算记录按隐私政策保留到期；再次注册不计推广奖励。收藏和观看记录在本机，不受影响。")
                .setNegativeButton("取消", null)
                .setPositiveButton("发送验证码") { _, _ ->
                    lifecycleScope.launch { attempt { Account.sendCloseCode(); closeStep() } }
                }
                .show()
        }
    }

    private fun closeStep() {
        box.removeAllViews()
        text("已向 ${Account.email} 发送验证码，填写后立即注销。", 13f, R.color.muted)
        val code = input("6 位验证码", InputType.TYPE_CLASS_NUMBER, 6)
        button("确认注销", main = true).setOnClickListener {
            // Only the length is checked; the server decides whether the code is right.
            if (code.text.length != 6) { toast("请填写 6 位验证码"); return@setOnClickListener }
            run(it as MaterialButton, "注销中…") {
                Account.close(code.text.toString())
                toast("账号已注销")
                finish()
            }
        }
        button("不注销了", main = false).setOnClickListener { build() }
    }

    // ---- 小件 ----

    private fun countdown(btn: MaterialButton) {
        timer?.cancel()
        // Runs for 60 s, ticking every second. The button is disabled inside onTick, not before
        // start.
        timer = object : CountDownTimer(60_000, 1_000) {
            override fun onTick(ms: Long) {
                btn.isEnabled = false
                // ms is floored to whole seconds plus one. For example, 59 990 ms shows 60 and 400
                // ms shows 1, so the label never reads 0.
                btn.text = "${ms / 1000 + 1} 秒后可重发"
            }
            override fun onFinish() {
                btn.isEnabled = true
                btn.text = "重新获取验证码"
            }
        }.start()
    }

    /**
     * Adds the label to box with an 8 dp top margin and returns it, so callers can change its text
     * or visibility later.
     */
    private fun text(s: String, size: Float, color: Int) = TextView(this).apply {
        text = s; textSize = size; setTextColor(getColor(color))
        box.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8, this@AccountActivity) })
    }

    /**
     * Each field is a single line with a hard length cap and a 52 dp minimum height, and it is
     * added to box as soon as it is created.
     */
    private fun input(hint: String, type: Int, maxLength: Int) =
        EditText(this).apply {
            this.hint = hint
            inputType = type
            filters = arrayOf(InputFilter.LengthFilter(maxLength))
            textSize = 16f
            setSingleLine()
            setTextColor(getColor(R.color.text))
            setHintTextColor(getColor(R.color.dim))
            minHeight = dp(52, context)
            box.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12, this@AccountActivity) })
        }

    /**
     * main picks the filled style; otherwise the outlined style is used, passed as the default
     * style attribute.
     */
    private fun button(s: String, main: Boolean) =
        MaterialButton(
            this, null,
            if (main) com.google.android.material.R.attr.materialButtonStyle
            else com.google.android.material.R.attr.materialButtonOutlinedStyle,
        ).apply {
            text = s
            minHeight = dp(48, context)
            box.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8, this@AccountActivity) })
        }

    /** 执行期间按钮显示忙碌状态并停用，结束后复原。 */
    private fun run(btn: MaterialButton, busy: String, block: suspend () -> Unit) {
        // The original label is kept so it can be restored after the block finishes.
        val old = btn.text
        btn.isEnabled = false
        btn.text = busy
        lifecycleScope.launch {
            attempt(block)
            // 按钮文字仍是忙碌提示时才复原
            if (btn.text == busy) {
                // If the block changed the label, for example through countdown's onTick, the
                // button is left as the block set it and stays disabled.
                btn.text = old
                btn.isEnabled = true
            }
        }
    }

    /** 服务器报错时提示其说明（401 时重画页面），其他异常提示网络不稳定。 */
    private suspend fun attempt(block: suspend () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen ends the coroutine instead of
            // showing the network toast.
            throw e
        } catch (e: AccountError) {
            toast(e.message.orEmpty())
            // A 401 redraws the page from Account.signedIn, which switches to whichever page
            // matches the current state.
            if (e.code == 401) build()
        } catch (_: Exception) {
            toast("网络不稳定，请重试")
        }
    }
}
