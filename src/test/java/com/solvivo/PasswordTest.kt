/*
 * Tests the reset-password, modify-password and settings screens against the stub server. `answer`
 * clicks a view and returns the title of a dialog that appeared or else the text of a new toast,
 * and `ok` confirms the latest dialog and reports whether the screen is closing. Tests chain the
 * two: answer gives the outcome, and ok shows whether a success closes the screen while a failure
 * leaves it open. The server's user records are checked directly to see whether the password
 * really changed.
 */
package com.solvivo

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.solvivo.Activity.ModifyPassWordActivity
import com.solvivo.Activity.ResetPasswordActivity
import com.solvivo.Activity.UserSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubserver.PanoServer

@RunWith(RobolectricTestRunner::class)
class PasswordTest {
    lateinit var server: PanoServer
    /**
     * A getter, so each read fetches the same prefs file that Steps.login writes.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", 0)

    @Before fun setUp() {
        server = Backend.fresh()
    }

    private fun <T : Activity> start(c: Class<T>) = Robolectric.buildActivity(c).setup().get()

    private fun Activity.type(id: Int, text: String?) = findViewById<EditText>(id).setText(text)

    /** Clicks and returns the new dialog's title or toast. */
    private fun Activity.answer(id: Int): String {
        // The dialog and the toast count are taken before the click, so the wait detects a new one
        // even when its text matches the last.
        val old = ShadowDialog.getLatestDialog()
        val toasts = ShadowToast.shownToastCount()
        findViewById<View>(id).performClick()
        Backend.waitFor { ShadowDialog.getLatestDialog() !== old || ShadowToast.shownToastCount() > toasts }
        val dialog = ShadowDialog.getLatestDialog()
        // A new dialog wins over a toast; its title is read through the AppCompat title id.
        return if (dialog !== old) dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString() else ShadowToast.getTextOfLatestToast()
    }

    /** Taps 好的 and tells whether the screen closes. */
    private fun Activity.ok(): Boolean {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // True only if the positive button's handler finished the activity.
        return isFinishing
    }

    @Test
    fun resetByTheSmsCodeSetsThePasswordTo111111() = with(start(ResetPasswordActivity::class.java)) {
        // User 2 has this phone; the code is read from the server's record of sent codes.
        type(R.id.phone_edit_text, "13800000002")
        assertEquals("已发送验证码，请留意。", answer(R.id.get_code_btn))
        type(R.id.code_edit_text, server.smsCodes["13800000002"])
        assertEquals("重置密码成功", answer(R.id.comfirm_btn))
        // A reset always sets the password to 111111 here.
        assertEquals("111111", server.users[2]!!.password)
        assertTrue(ok())
    }

    @Test
    fun resetRefusesUnknownPhonesAndWrongCodes() = with(start(ResetPasswordActivity::class.java)) {
        // Checks run in order: with no phone the code request gives a toast, and confirm gives
        // another.
        assertEquals("请输入手机号才能获取验证码。", answer(R.id.get_code_btn))
        assertEquals("请输入手机号", answer(R.id.comfirm_btn))
        type(R.id.phone_edit_text, "13900000009")
        // A phone with no user gets the send-failure toast.
        assertEquals("验证码发送失败，请检查数据。", answer(R.id.get_code_btn))
        assertEquals("请输入验证码", answer(R.id.comfirm_btn))
        type(R.id.phone_edit_text, "13800000002")
        type(R.id.code_edit_text, "0")
        // A wrong code gives the failure dialog; confirming it leaves the screen open and the old
        // password unchanged.
        assertEquals("重置密码失败", answer(R.id.comfirm_btn))
        assertFalse(ok())
        assertEquals("123456", server.users[2]!!.password)
    }

    @Test
    fun modifyShowsTheStoredPhoneAndChangesThePassword() {
        Steps.login(server, 1)
        val screen = Robolectric.buildActivity(ModifyPassWordActivity::class.java).setup()
        with(screen.get()) {
            // With no phone stored the screen answers with a dialog and changes nothing.
            assertTrue(answer(R.id.comfirm_btn).startsWith("您账号信息中没有绑定手机号"))
            // Me stores the phone from the session; the screen reads it when it shows again.
            prefs.edit().putString("phone", "13800000001").commit()
            screen.pause().stop().restart().start()
            assertEquals("当前账号: 13800000001", findViewById<TextView>(R.id.phone_lable).text.toString())
            // With the phone known, empty fields are the next check.
            assertEquals("请输入完整的信息后重新尝试。", answer(R.id.comfirm_btn))
            // The field with id phone_edit_text takes the current password and code_edit_text
            // takes the new one: 654321 is wrong for user 1, 123456 is right, and abcdef becomes
            // the password.
            type(R.id.phone_edit_text, "654321")
            type(R.id.code_edit_text, "abcdef")
            assertEquals("修改失败", answer(R.id.comfirm_btn))
            assertFalse(ok())
            type(R.id.phone_edit_text, "123456")
            assertEquals("修改成功", answer(R.id.comfirm_btn))
            assertEquals("abcdef", server.users[1]!!.password)
            assertTrue(ok())
        }
    }

    @Test
    fun settingsOpensPasswordScreensAndLogoutClearsTheToken() = with(start(UserSettingsActivity::class.java)) {
        for ((id, screen) in listOf(R.id.modify_password_btn to ModifyPassWordActivity::class.java, R.id.reset_password_btn to ResetPasswordActivity::class.java)) {
            findViewById<View>(id).performClick()
            // Each button starts its own screen; the order of the pairs does not matter.
            assertEquals(screen.name, shadowOf(this).nextStartedActivity.component!!.className)
        }
        prefs.edit().putString("token", "t1").commit()
        assertEquals("退出登陆？", answer(R.id.sign_out_btn))
        assertTrue(ok())
        // Logging out stores an empty token instead of removing the key.
        assertEquals("", prefs.getString("token", null))
    }
}
