/*
 * Holds the shared Steps helpers and a test of the new-project tab. Steps.jpg writes a real JPEG
 * where the photo picker looks, Steps.login puts a session on the server and in the prefs,
 * Steps.open builds an activity the way the Me screen does, and Steps.pick drives the real
 * PickPhotoActivity and hands its result back. The test picks five files and keeps the two that
 * pass the filter. It then checks that submit refuses in order with no photo, no project name and
 * no login, and finally starts ProjectionInfosEditActivity with what is left.
 */
package com.solvivo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.mellarix.pickphotoview.PickPhotoActivity
import com.solvivo.Activity.ProjectionInfosEditActivity
import com.solvivo.fragment.NewProjectionFragment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubserver.PanoServer
import java.io.File

/** Steps the tests below share: photos where the picker looks, a session, the picker's answer, a tap by text. */
object Steps {
    fun jpg(name: String, w: Int, h: Int): String {
        // mkdirs is needed because the Pictures folder may not exist yet in a fresh environment.
        val f = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }, name)
        // Compresses a blank bitmap of the given size at quality 90, so the file has real JPEG
        // bytes and real dimensions.
        f.outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The returned path is the string the picker's list holds, which is how pick finds the
        // row.
        return f.path
    }

    /**
     * Clicks the first view whose text matches; with no match, the index throws.
     */
    fun tap(root: View, text: String) = ArrayList<View>().also { root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }[0].performClick()

    fun login(server: PanoServer, id: Int) {
        // The server accepts the token "t" plus the id for that user.
        server.tokens["t$id"] = id
        // commit writes at once, so an activity built right after sees the token; the file name
        // must match the one the app reads.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", 0).edit().putString("token", "t$id").commit()
    }

    /** Opens a screen the way Me's buttons do. */
    fun <T : Activity> open(c: Class<T>): T = Robolectric.buildActivity(c, Intent(RuntimeEnvironment.getApplication(), c).putExtra("Username", "")).setup().get()

    /** Ticks these paths in the picker the activity opened last, confirms, and hands its answer back. */
    fun pick(a: Activity, vararg paths: String) {
        // The request the activity sent last; building the picker from it gives the picker the
        // same extras.
        val started = shadowOf(a).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(PickPhotoActivity::class.java, started).setup().get()
        // The picker's views are reached by position: child 2 of the root is the photo list and
        // child 0 is the confirm button.
        val root = picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val list = root.getChildAt(2) as ListView
        // first throws if a path is not in the list, for example when the file was not written to
        // the Pictures folder.
        for (path in paths) list.setItemChecked((0 until list.count).first { list.getItemAtPosition(it) == path }, true)
        root.getChildAt(0).performClick()
        // Hands the picker's own result code and intent back, as if it had closed.
        shadowOf(a).receiveResult(started, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }
}

@RunWith(RobolectricTestRunner::class)
class NewProjectTest {
    lateinit var server: PanoServer

    @Before
    fun start() {
        server = Backend.fresh()
    }

    @Test
    fun picksOnly2to1JpgsChecksInOrderAndOpensProjectInfo() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.navigation_add_new_projection).performClick()
        ShadowLooper.idleMainLooper()
        val view = (main.supportFragmentManager.findFragmentByTag("newProjectionFragment") as NewProjectionFragment).requireView()
        val list = view.findViewById<RecyclerView>(R.id.recycle_view)
        // A null toast only clicks, for the successful submit, which shows no toast to check.
        val submit = { toast: String? ->
            Steps.tap(view, "提交")
            if (toast != null) assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        submit("没有选择照片")

        view.findViewById<Button>(R.id.pick_photos).performClick()
        val a = Steps.jpg("a.jpg", 200, 100)
        val b = Steps.jpg("b.JPG", 400, 200)
        // Of five files only a.jpg and b.JPG pass: c is square, d ends in .jpeg and e ends in
        // .Jpg.
        Steps.pick(main, a, b, Steps.jpg("c.jpg", 200, 200), Steps.jpg("d.jpeg", 200, 100), Steps.jpg("e.Jpg", 200, 100))
        ShadowLooper.idleMainLooper()
        assertEquals(2, list.adapter!!.itemCount)
        // With photos chosen, the next check is the project name.
        submit("没有输入项目名")

        view.findViewById<EditText>(R.id.editText).setText("客厅")
        // The name is set but there is no session yet.
        submit("请登陆")

        // Deleting row 0 removes a.jpg, so only b.JPG is submitted.
        list.getChildAt(0).findViewById<Button>(R.id.del_btn).performClick()
        Steps.login(server, 1)
        submit(null)
        val started = shadowOf(main).nextStartedActivity
        assertEquals(ProjectionInfosEditActivity::class.java.name, started.component!!.className)
        assertEquals("客厅", started.getStringExtra("project_name"))
        // Paths and names are parallel lists holding only the remaining photo.
        assertEquals(listOf(b), started.getStringArrayListExtra("photo_paths"))
        assertEquals(listOf("b.JPG"), started.getStringArrayListExtra("photo_names"))
    }
}
