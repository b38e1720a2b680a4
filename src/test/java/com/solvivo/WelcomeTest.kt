package com.solvivo

import android.app.AlertDialog
import android.content.DialogInterface
import com.solvivo.Activity.WellcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WelcomeTest {
    @Test
    fun firstStartShowsAgreementAndAgreeingStoresFirstEnter() {
        val activity = Robolectric.buildActivity(WellcomeActivity::class.java).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("1", activity.FIRSTENTER)
    }
}
