/*
 * Tests RegisterActivity against the stub server. setUp gives each test a fresh server and
 * activity, and `toastOn` clicks a view and returns the first toast that appears after it. The
 * tests cover a full registration followed by the Me tab, the answers to code requests, a success
 * reply with no data, and the order in which register validates its fields.
 */
package com.solvivo

import android.content.DialogInterface
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.solvivo.Activity.RegisterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubserver.PanoServer

@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    lateinit var server: PanoServer
    lateinit var act: RegisterActivity

    @Before fun setUp() {
        server = Backend.fresh()
        act = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
    }

    private fun type(id: Int, text: String?) = act.findViewById<EditText>(id).setText(text)

    private fun tap(id: Int) = act.findViewById<View>(id).performClick()

    private fun toastOn(id: Int): String {
        // Counting toasts, not comparing text, still catches a new toast with the same text as the
        // last one.
        val shown = ShadowToast.shownToastCount()
        tap(id)
        Backend.waitFor { ShadowToast.shownToastCount() > shown }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun registerWithTheSmsCodeStoresTheToken() {
        type(R.id.phone_edit_text, "13900000009")
        assertEquals("已发送验证码，请留意。", toastOn(R.id.get_code_btn))
        type(R.id.nick_edit_text, "新人")
        // The code is whatever the server recorded for the phone when it was sent.
        type(R.id.code_edit_text, server.smsCodes["13900000009"])
        type(R.id.pw_edit_text, "abc123")
        val pw = act.findViewById<EditText>(R.id.pw_edit_text)
        // Each tap toggles between showing and hiding the password.
        tap(R.id.show_pw_btn)
        assertTrue(pw.transformationMethod is HideReturnsTransformationMethod)
        tap(R.id.show_pw_btn)
        assertTrue(pw.transformationMethod is PasswordTransformationMethod)
        act.findViewById<Switch>(R.id.terms_switch).isChecked = true
        tap(R.id.register_button)
        Backend.waitFor { ShadowDialog.getLatestDialog() != null }
        // The token the activity holds maps on the server to the new user's id.
        val user = server.users[server.tokens[act.token]]!!
        assertEquals(listOf("新人", "13900000009", "abc123"), listOf(user.nickname, user.phone, user.password))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Confirming the success dialog closes the screen.
        assertTrue(act.isFinishing)
        // Back on Me: the new user's name and session line, with no avatar stored
        val me = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Selecting the tab by id works like tapping it.
        me.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_user
        ShadowLooper.idleMainLooper()
        // The info line loads asynchronously; waiting for its ending shows the profile has arrived
        // before the name is checked.
        Backend.waitFor { me.findViewById<TextView>(R.id.user_infos_textview).text.endsWith("加入") }
        assertEquals("新人", me.findViewById<TextView>(R.id.user_name_textview).text.toString())
    }

    @Test
    fun smsCodeAnswersEmptyRegisteredAndBadPhones() {
        assertEquals("请输入手机号才能获取验证码。", toastOn(R.id.get_code_btn))
        // User 1's phone is already registered.
        type(R.id.phone_edit_text, "13800000001")
        assertEquals("此手机号已经注册。", toastOn(R.id.get_code_btn))
        type(R.id.phone_edit_text, "123")
        assertEquals("验证码发送失败，请检查数据。", toastOn(R.id.get_code_btn))
        // None of the three requests stored a code.
        assertTrue(server.smsCodes.isEmpty())
    }

    @Test
    fun successReplyWithoutDataShowsTheDataError() {
        for ((field, text) in listOf(R.id.nick_edit_text to "新人", R.id.phone_edit_text to "13900000009", R.id.code_edit_text to "1234", R.id.pw_edit_text to "abc123")) type(field, text)
        act.findViewById<Switch>(R.id.terms_switch).isChecked = true
        // The reply has success code 100 but no data, and the activity must treat it as a failure.
        Backend.replying("/register/vcode", """{"code":100,"msg":"success"}""") { tap(R.id.register_button) }
        assertEquals("注册失败，数据错误，请稍后重试。", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun registerChecksInTheirOrder() {
        // Stored beforehand so the code check passes when the loop reaches it.
        server.smsCodes["13900000009"] = "1234"
        // Each round expects the toast for the first missing item and then fills it in; nick and
        // phone both give the incomplete-info toast. The last entry uses field 0, so the terms
        // switch stays off.
        for ((toast, field, text) in listOf(Triple("信息不完整，请补充。", R.id.nick_edit_text, "新人"),
                Triple("信息不完整，请补充。", R.id.phone_edit_text, "13900000009"), Triple("没有验证码。", R.id.code_edit_text, "1234"),
                Triple("请输入密码", R.id.pw_edit_text, "abc123"), Triple("注册需要同意《用户协议》", 0, ""))) {
            assertEquals(toast, toastOn(R.id.register_button))
            if (field != 0) type(field, text)
        }
        // Still three users, so no attempt registered anyone.
        assertEquals(3, server.users.size)
    }
}
