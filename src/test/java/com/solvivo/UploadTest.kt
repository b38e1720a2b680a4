/*
 * Runs the new-project flow against a fresh PanoServer with user 3 logged in. A
 * ProjectionInfosEditActivity is built with a project name and photo paths, and tapping its 新建项目
 * button yields the intent for UploadActivity. The tests then press the upload button and read the
 * result from the screen, the server's uploads and panos maps, and the latest dialog. Each test
 * gets its own server in start and closes it in stop. answering swaps in a server on the same port
 * that overrides one route, so the app keeps sending to the address it already has.
 */
package com.solvivo

import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.solvivo.Activity.ProjectionInfosEditActivity
import com.solvivo.Activity.UploadActivity
import fi.iki.elonen.NanoHTTPD
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubserver.PanoServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    /**
     * Reassigned by answering, so stop closes whichever server is live when the test ends.
     */
    lateinit var server: PanoServer

    @Before
    fun start() {
        server = Backend.fresh()
        // User id 3 is logged in here, and uploadsEachPhotoRegistersThemAndPublishesThenCloses
        // later expects the published pano's user_id to be 3.
        Steps.login(server, 3)
    }

    @After
    fun stop() = server.stop()

    /** The backend again on its address, answering this route with this status and body. */
    private fun answering(route: String, status: NanoHTTPD.Response.Status, body: String) {
        // The port is read before stop so that the replacement listens where the app already sends
        // its requests.
        val port = server.listeningPort
        server.stop()
        server = object : PanoServer(port, File("stubs/server")) {
            // Only an exact URI match gets the fixed JSON reply; every other route falls through
            // to PanoServer.serve, so upload and login routes still answer.
            override fun serve(s: IHTTPSession) = if (s.uri == route) newFixedLengthResponse(status, "application/json", body) else super.serve(s)
        }
        server.start()
        // Login is repeated against the new instance, as start does for the first one.
        Steps.login(server, 3)
    }

    /** Project info as the new-project tab opens it; its 新建项目 gives the upload screen's intent. */
    private fun info(name: String, vararg paths: String): Pair<ProjectionInfosEditActivity, Intent> {
        // photo_names holds each path's last segment after '/'. For example, /p/a.jpg gives a.jpg,
        // which the first test expects to find unchanged in the upload intent.
        val info = Robolectric.buildActivity(ProjectionInfosEditActivity::class.java, Intent()
            .putExtra("project_name", name)
            .putExtra("photo_paths", arrayListOf(*paths))
            .putExtra("photo_names", ArrayList(paths.map { it.split("/").last() }))).setup().get()
        Steps.tap(info.window.decorView, "新建项目")
        // The upload screen is started for a result, so its intent comes from
        // nextStartedActivityForResult. The edit activity is returned too, so tests can hand the
        // result back to it.
        return info to shadowOf(info).nextStartedActivityForResult.intent
    }

    private fun upload(intent: Intent): UploadActivity {
        val up = Robolectric.buildActivity(UploadActivity::class.java, intent).setup().get()
        // Clearing the recorded dialogs before the click means any dialog found afterwards was
        // raised by this upload.
        ShadowDialog.reset()
        up.findViewById<Button>(R.id.upload_btn).performClick()
        return up
    }

    /**
     * Null until a dialog has been shown since the last ShadowDialog.reset.
     */
    private fun dialog(): AlertDialog? = ShadowDialog.getLatestDialog() as AlertDialog?

    @Test
    fun projectInfoFillsSpinnersFromServerAndPassesTheProjectOn() {
        val (info, intent) = info("书房", "/p/a.jpg")
        // Lists a spinner's adapter items, or gives null while the adapter is not set yet; the
        // wait below relies on that null.
        val items = { id: Int -> info.findViewById<Spinner>(id).adapter?.let { a -> (0 until a.count).map { a.getItem(it) } } }
        Backend.waitFor { listOf(R.id.spinner_style, R.id.spinner_kind, R.id.spinner_type).all { items(it) != null } }
        assertEquals(listOf("现代简约", "北欧", "新中式", "欧式"), items(R.id.spinner_style))
        assertEquals(listOf("家装", "公装", "风景"), items(R.id.spinner_kind))
        // Only the first entry of the type spinner is checked.
        assertEquals("风景", items(R.id.spinner_type)!![0])
        assertEquals(UploadActivity::class.java.name, intent.component!!.className)
        assertEquals("书房", intent.getStringExtra("project_name"))
        assertEquals(listOf("/p/a.jpg"), intent.getStringArrayListExtra("photo_paths"))
        assertEquals(listOf("a.jpg"), intent.getStringArrayListExtra("photo_names"))

        val up = Robolectric.buildActivity(UploadActivity::class.java, intent).setup().get()
        up.onBackPressed() // back to edit the project info
        // After a back press the upload screen's result code goes to the edit screen, and the edit
        // screen must stay open so the project info can be edited again.
        shadowOf(info).receiveResult(intent, shadowOf(up).resultCode, null)
        assertFalse(info.isFinishing)
    }

    @Test
    fun uploadsEachPhotoRegistersThemAndPublishesThenCloses() {
        // With two photos, the server is expected to store them as u1.jpg and u2.jpg. The pano
        // takes the first as background and its _thumb variant as icon.
        val (info, intent) = info("阳台", Steps.jpg("x.jpg", 200, 100), Steps.jpg("y.jpg", 200, 100))
        val up = upload(intent)
        // The button stays disabled while the upload is running.
        assertFalse(up.findViewById<Button>(R.id.upload_btn).isEnabled)
        Backend.waitFor { dialog() != null }
        assertEquals("已上传: 2张", up.findViewById<TextView>(R.id.current).text)
        // The count of 2 and progress 100 are read only once the finish dialog is up.
        assertEquals(100, up.currentProgress)
        val pano = server.panos.values.last()
        assertEquals("阳台" to 3, pano.pano_name to pano.user_id)
        assertEquals("/files/u1.jpg", pano.background)
        assertEquals("/files/u1_thumb.jpg", pano.icon)
        assertTrue(server.uploads.keys.containsAll(listOf("u1.jpg", "u2.jpg")))

        // Confirming the finish dialog closes the upload screen, and its result then closes the
        // edit screen too, unlike the back press in the first test.
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(up.isFinishing)
        shadowOf(info).receiveResult(intent, shadowOf(up).resultCode, null)
        assertTrue(info.isFinishing)
    }

    @Test
    fun failuresResetTheScreenAndPublishNothing() {
        // Baseline count, so the last assertion can show that neither failed run added a pano.
        val count = server.panos.size
        // The second photo is gone: the first upload is dropped and the button comes back.
        var up = upload(info("阳台", Steps.jpg("x.jpg", 200, 100), "/gone.jpg").second)
        // The button being enabled again marks the end of the failed attempt.
        Backend.waitFor { up.findViewById<Button>(R.id.upload_btn).isEnabled }
        assertTrue(up.uploadeds.isEmpty())
        assertEquals("上传照片出错， 请重试。", ShadowToast.getTextOfLatestToast())
        // The pause and the idle let delayed main-looper work run before the check, so zeros here
        // show the reset holds.
        Thread.sleep(400) // the progress stays reset
        ShadowLooper.idleMainLooper()
        val cells = up.findViewById<RecyclerView>(R.id.recyclerView1)
        // Both cells read 0, including the one for the photo that exists.
        assertEquals(listOf(0, 0), (0 until 2).map { cells.layoutManager!!.findViewByPosition(it)!!.findViewById<ProgressBar>(R.id.progressBar).progress })

        // A blank name is refused at publish: failure dialog, reset, and it stays open.
        up = upload(info(" ", Steps.jpg("x.jpg", 200, 100)).second)
        Backend.waitFor { dialog() != null }
        assertEquals("发布项目失败", dialog()!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertTrue(up.findViewById<Button>(R.id.upload_btn).isEnabled && up.uploadeds.isEmpty())
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Unlike after a success, confirming the failure dialog leaves the screen open.
        assertFalse(up.isFinishing)
        assertEquals(count, server.panos.size)
    }

    @Test
    fun failedRegisterOrPublishShowsTheFailureAndResets() {
        val batch = "/api/user/batchuploadpanotemps"
        // Three runs share the same body with code 2. The first, an OK reply from the batch route,
        // shows that a non-zero code counts as a failure even with HTTP 200. The other two give
        // the batch route and the panos route an internal error.
        for ((route, status) in listOf(batch to NanoHTTPD.Response.Status.OK, batch to NanoHTTPD.Response.Status.INTERNAL_ERROR,
                "/api/userwalkpano/panos" to NanoHTTPD.Response.Status.INTERNAL_ERROR)) {
            answering(route, status, "{\"code\":2,\"msg\":\"没有图片\"}")
            val up = upload(info("阳台", Steps.jpg("x.jpg", 200, 100)).second)
            Backend.waitFor { dialog() != null }
            assertEquals("发布项目失败", dialog()!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
            assertTrue(up.findViewById<Button>(R.id.upload_btn).isEnabled && up.uploadeds.isEmpty())
        }
    }
}
