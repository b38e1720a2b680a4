/*
 * Uploads the photo files named in the launching intent one at a time, then registers all returned
 * URLs in one batch request, and finally publishes a project under the given name. A click on the
 * upload button starts uploadPhotos at index 0. Each successful Fuel response callback starts the
 * next index, so uploads run strictly in sequence and their results accumulate in uploadeds. A
 * Timer reads currentIndex and currentProgress, which the upload progress callback writes, every
 * 300 ms and copies them into the matching cell's progress bar. Every failure branch of the three
 * request kinds calls errorHandle, and the chain ends in a success or failure dialog.
 */
package com.solvivo.Activity

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.solvivo.R
import com.solvivo.TitleBar
import com.solvivo.fragment.Constraint
import com.solvivo.fragment.HomeFragment

import java.io.File
import java.util.Timer
import java.util.TimerTask

/**
 * The mutable fields below are shared between the Fuel callbacks, the polling timer task and the
 * main thread.
 */
class UploadActivity : NavigationActivity() {
    /**
     * Local file paths, one per list cell; an index here is also the adapter position, the upload
     * index and the title suffix in the batch JSON.
     */
    var photo_paths: ArrayList<String> = arrayListOf()
    private var photo_names: ArrayList<String> = arrayListOf()
    private var project_name : String = ""
    /**
     * Written by the upload progress callback and read by the timer task; currentProgress is a
     * percentage from 0 to 100 for the photo at currentIndex.
     */
    var currentIndex = 0
    var currentProgress = 0
    var postion = 0
    /**
     * A new Timer is made on each click and cancelled after the last photo succeeds or in
     * errorHandle; a cancelled Timer cannot schedule again, so a retry needs the fresh one.
     */
    var timer: Timer? = null


    /**
     * Starts the first upload, disables the button so a second chain cannot start while one runs,
     * and polls progress every 300 ms on the Timer's own thread, starting at once.
     */
    private val upoloadBtnHandle = View.OnClickListener {
        val progressbar: ProgressBar = findViewById(R.id.progressBar)
        progressbar.setVisibility(View.VISIBLE)
        uploadPhotos()

        it.isEnabled = false

        timer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                val recyclerView : RecyclerView = findViewById(R.id.recyclerView1)

                // findViewByPosition gives null while the cell at currentIndex is not laid out,
                // and the safe calls then skip that tick.
                val v = recyclerView.layoutManager?.findViewByPosition(currentIndex)
                val progressBar : ProgressBar? = v?.findViewById(R.id.progressBar)
                progressBar?.progress = currentProgress
            }
        }
        timer?.schedule(task, 0, 300)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.upload_activity)

        initUI()

        // The !! makes a missing extra throw here, so the caller must supply both lists and the
        // project name; photo_names is only printed.
        photo_paths = intent.getStringArrayListExtra("photo_paths")!!
        photo_names = intent.getStringArrayListExtra("photo_names")!!
        project_name = intent.getStringExtra("project_name")!!

        println(photo_names)
        println(photo_paths)
        println(project_name)

        val projectNameView: TextView = findViewById(R.id.project_name)
        projectNameView.text = "当前项目: " + project_name

        val total: TextView = findViewById(R.id.total)
        total.text = "总共: " + photo_paths.size + "张"
        val now: TextView = findViewById(R.id.current)
        now.text = "未上传"

        val adapter = MyAdapter(photo_paths)


        // A horizontal strip whose smooth scrolls centre the target cell, so the photo being
        // uploaded moves to the middle.
        val manger = ScrollSpeedLinearLayoutManger(this)
        manger.setOrientation(LinearLayoutManager.HORIZONTAL)

        val recyclerView1 : RecyclerView = findViewById(R.id.recyclerView1)
        recyclerView1.setHasFixedSize(true)
        recyclerView1.setLayoutManager(manger)
        recyclerView1.setAdapter(adapter)
        recyclerView1.addItemDecoration(EvenItemDecoration(HomeFragment.dp2px(10f), 2))


        val button : Button = findViewById(R.id.upload_btn)
        button.setOnClickListener(upoloadBtnHandle)
    }

    var uploadeds : java.util.ArrayList<uploadData> = arrayListOf()

    /**
     * Sends photo_paths[index] as a multipart form with a fixed action field and the file typed
     * image/jpeg, then continues from the response callback. With 3 photos the calls run for index
     * 0, 1 and 2; after index 2 succeeds, 2 + 1 >= 3 ends the chain and starts batchUploadAll. An
     * empty photo_paths makes photo_paths[0] throw IndexOutOfBoundsException.
     */
    internal fun uploadPhotos(index: Int = 0) {

        val url = photo_paths[index]
        val file = File(url)
        Fuel.upload(Constraint.serverUrl + "/api/common/file/user/image/upload?token=" + token)
            .add(InlineDataPart("image.user.pano", "action"))
            .add { FileDataPart(file, contentType = "image/jpeg") }
            .requestProgress { completedBytes, totalBytes ->
                currentIndex = index
                // Percentage of bytes sent: 512 of 2048 gives 0.25 * 100 = 25. The Float division
                // keeps the fraction that Long division would cut to 0; 0 of 0 gives NaN, which
                // toInt turns into 0.
                currentProgress = ((completedBytes.toFloat() / totalBytes) * 100).toInt()
            }
            .responseObject(Upload.Deserializer()) { request, response, result ->
                val (data, error) = result
                if (error == null && data != null) {
                    // Only the first entry of the response's data list is kept, and an empty list
                    // makes first() throw NoSuchElementException.
                    uploadeds.add(data.data.first())
                    println(data.data)

                    if (index + 1 >= photo_paths.size) {
                        println("upload finish...")
                        this.runOnUiThread {
                            val now: TextView = findViewById(R.id.current)
                            now.text = "已上传: ${index + 1}" + "张"
                        }

                        // The polling timer stops after the last photo succeeds, before the batch
                        // step starts; on a failure errorHandle stops it.
                        timer?.cancel()
                        batchUploadAll()
                    } else {
                        this.runOnUiThread {
                            val now: TextView = findViewById(R.id.current)
                            now.text = "已上传: " + (index + 1).toString() + "张"
                            val recyclerView: RecyclerView = findViewById(R.id.recyclerView1)
                            // Scrolls the next cell to the centre as its upload begins, so the
                            // timer can usually find its view.
                            recyclerView.smoothScrollToPosition(index + 1)
                        }
                        // Called from inside the response callback, so the next request starts
                        // only after this one succeeded and uploads never overlap.
                        uploadPhotos(index + 1) // 上传下一个
                        println("start upload next " + (index + 1))
                    }

                } else {
                    println("上传照片出错， 请重试。")
                    runOnUiThread {
                        Toast.makeText(this, "上传照片出错， 请重试。", Toast.LENGTH_LONG).show()
                    }
                    errorHandle()
                }
            }
    }

    /**
     * Builds a JSON array by hand, one object per stored result, and posts it; a response code of
     * 100 leads on to releaseProject. With two results the string holds objects titled "00" and
     * "01". The comma is written only between entries, because the loop breaks before adding it on
     * the last index.
     */
    fun batchUploadAll() {

        println("::==> start batch upload all")

        // Returns without calling errorHandle or showing a dialog.
        if (uploadeds.isEmpty()) {
            println("没有上传成功的文件")
           return
        }

        var json = "[\n"

        for (index in 0 until uploadeds.size) {
            val ud = uploadeds[index]
            // "0${index}" puts a single zero before the index: index 3 gives "03", and index 12
            // gives "012".
            json += "  {\n    \"pic_url\": \"${ud.url}\",    \"thumb_image_url\": \"${ud.thumburl}\",    \"title\": \"0${index}\"  }\n"
            if (index == uploadeds.size - 1) {
                break
            }

            json += ","
        }
        json += "]\n"
        println(json)


        val url = Constraint.serverUrl + "/api/user/batchuploadpanotemps?token=" + token

        Fuel.post(url).header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .body(json)
            .responseObject(Uploaded.Deserializer()) { request, res, result ->
                val (data, error) = result
                if (error == null && data != null) {
                    // Only code 100 counts as success; any other code resets the upload state
                    // and shows the failure dialog.
                    if (data.code == 100) {
                        println("批量上传成功")

                        // 开始发布项目
                        releaseProject()

                    } else {
                        println("批量上传失败1")
                        errorHandle()
                        Fail()
                    }
                } else {
                    println("批量上传失败0")
                    errorHandle()
                    Fail()
                }
            }

    }

    /**
     * Publishes the project by posting pano_name as a form-encoded parameter. A code of 100 shows
     * the success dialog; any other code or a request error resets state and shows the failure
     * dialog.
     */
    private fun releaseProject() {
        val name_value = listOf("pano_name" to project_name)
        val url = Constraint.serverUrl + "/api/userwalkpano/panos?token=" + token
        Fuel.post(url, name_value)
            .responseObject(Uploaded.Deserializer()) { _, _, result ->
                val (data, error) = result
                if (error == null && data != null) {
                    println(data)
                    if (data.code == 100) {
                        println("发布成功")
                        Succeed()
                    } else {
                        println("发布失败")
                        errorHandle()
                        Fail()
                    }
                } else {
                    errorHandle()
                    Fail()
                }
            }

    }

    /**
     * Resets after a failure so the user can start again from the first photo. It stops polling,
     * drops the stored results so a retry does not send old URLs in the batch, scrolls back to
     * cell 0, zeroes the progress bars and re-enables the button. runOnUiThread runs the view work
     * on the main thread whatever thread calls.
     */
    internal fun errorHandle() {
        // The polling timer is stopped so it no longer writes over the reset progress bars.
        timer?.cancel()
        uploadeds.clear()
        this.runOnUiThread {
            val recyclerView1 : RecyclerView = findViewById(R.id.recyclerView1)
            recyclerView1.smoothScrollToPosition(0)

            // 恢复进度条设置
            for (i in 0 until photo_paths.size) {
                // Only cells that are currently laid out are found; for the rest the null skips
                // the reset.
                val v = recyclerView1.layoutManager?.findViewByPosition(i)
                val progressBar : ProgressBar? = v?.findViewById(R.id.progressBar)
                progressBar?.progress = 0
            }

            val button : Button = findViewById(R.id.upload_btn)
            button.isEnabled = true
        }
    }



    private fun Succeed() {
        Dialog()
    }

    private fun Fail() {
        Dialog(1)
    }

    /**
     * status 0 sets the success texts and 1 the failure texts; any other value leaves the title
     * and message unset. The OK button sets RESULT_CLOSE for the caller and finishes the screen
     * only on success. On failure it just closes the dialog, leaving the re-enabled upload button.
     */
    private fun Dialog(status: Int = 0) {
        val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this)

        when(status) {
            0 -> {
                dialogBuilder.setTitle("发布项目成功")
                dialogBuilder.setMessage("已经成功上传所有照片并发布项目。")
            }
            1 -> {
                dialogBuilder.setTitle("发布项目失败")
                dialogBuilder.setMessage("发布项目失败，请稍后再试。")
            }
        }

        dialogBuilder.setPositiveButton(
            "好的"
        ) { _, _ ->
            if (status == 0) {
                this.setResult(RESULT_CLOSE)
                finish()
            }
        }

        // runOnUiThread runs the block at once on the main thread and posts it otherwise, so the
        // dialog can be requested from any callback.
        this.runOnUiThread { dialogBuilder.show() }

    }

    /**
     * Sets up a see-through status bar by API level. KitKat only gets the translucent flag, and
     * Lollipop or later draws a transparent bar with the layout behind it. From M on, the second
     * assignment replaces the flags with fullscreen layout plus a light status bar, so the icons
     * turn dark and LAYOUT_STABLE is dropped.
     */
    private fun initUI() {
        if (hasKitKat() && !hasLollipop()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else if (hasLollipop()) {
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            )
            val decorView: View = window.decorView

            val option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            decorView.systemUiVisibility = option
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        val titlebar: TitleBar = findViewById(R.id.titlebar)
        // parseColor reads eight digits as AARRGGBB, so the leading 00 alpha makes the title bar
        // fully transparent.
        titlebar.setBackgroundColor(Color.parseColor("#0064b4ff"))
        titlebar.setLeftTextColor(Color.WHITE)
        titlebar.setTitleColor(Color.BLACK)
        titlebar.setActionTextColor(Color.BLUE)

        titlebar.setLeftImageResource(R.drawable.ic_back_icon)
        titlebar.setLeftText("返回")
        titlebar.setTitle("上传")
        titlebar.setDividerColor(Color.GRAY)
        titlebar.setLeftClickListener {
            finish()
        }
    }

    override fun onStart() {
        super.onStart()

        val timer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                val recyclerView : RecyclerView = findViewById(R.id.recyclerView1)

                val v = recyclerView.layoutManager?.findViewByPosition(0)
                val progressBar : ProgressBar? = v?.findViewById(R.id.progressBar)
                progressBar?.setProgress(80)

            }
        }
        // The task is never scheduled, so the timer's thread is ended at once.
        timer.cancel()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Shows each path as a cell with a 1-based number and the image loaded by Glide. datas starts
     * as the constructor's list, which here is the same object as photo_paths, and setData swaps
     * in another list.
     */
    inner class MyAdapter(private val myDataset: java.util.ArrayList<String>) : RecyclerView.Adapter<MyAdapter.MyViewHolder>() {
        var listener: ((Int) -> Unit)? = null //点击回调
        var datas: java.util.ArrayList<String> = ArrayList()

        init {
            datas = myDataset
        }

        fun setMyListener(listener: (Int) -> Unit) {
            this.listener = listener
        }

        fun setData(datas: java.util.ArrayList<String>) {
            this.datas = datas
        }


        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var textview : TextView = view.findViewById(R.id.title)
            var imageview : ImageView = view.findViewById(R.id.imageView)
            var progress : ProgressBar = view.findViewById(R.id.progressBar)

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val view = LayoutInflater.from(parent.context)  //加载布局
                .inflate(R.layout.upload_viewpage_cell, parent, false) //具体的XML布局
            return MyViewHolder(view)
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // Numbering uses position + 1, so the first cell reads "1".
            holder.textview.text  = "" + (position + 1)

            if (position > datas.size - 1) {
                return
            }

            Glide.with(this@UploadActivity)
                .load(datas[position])
                .into(holder.imageview)
        }

        override fun getItemCount(): Int {
            return datas.size //返回列表条目数
        }
    }

    /**
     * The super call starts the default scroller. startSmoothScroll then stops it and runs
     * CenterSmoothScroller, which ends with the target cell centred.
     */
    inner class ScrollSpeedLinearLayoutManger(private var context: Context) : LinearLayoutManager(context) {
        private var _contxt: Context = context
        override fun smoothScrollToPosition(
            recyclerView: RecyclerView?,
            state: RecyclerView.State?,
            position: Int
        ) {
            super.smoothScrollToPosition(recyclerView, state, position)

            // recyclerView!! throws on null; RecyclerView.smoothScrollToPosition passes itself
            // here.
            val smoothScroller: RecyclerView.SmoothScroller = CenterSmoothScroller(recyclerView!!.context)
            smoothScroller.setTargetPosition(position)
            startSmoothScroll(smoothScroller)
        }

        inner class CenterSmoothScroller(context: Context) : LinearSmoothScroller(context) {
            /**
             * For this horizontal list, start and end are the left and right edges. With a box of
             * 0..1000 and a view at 700..900: 0 + 500 - (700 + 100) = -300, the offset that moves
             * the view's centre from 800 to 500.
             */
            override fun calculateDtToFit(
                viewStart: Int,
                viewEnd: Int,
                boxStart: Int,
                boxEnd: Int,
                snapPreference: Int
            ): Int {
                // 返回相对的偏移量，从我的头部到RecyclerView头部的距离 加上 一半RecyclerView的高度
                // 再减去一半子View的高度，就实现了子View居中
                return boxStart + (boxEnd - boxStart) / 2 - (viewStart + (viewEnd - viewStart) / 2)
            }
        }
    }

    /**
     * Gives every item fixed 20 px left and right insets, so neighbouring cells end up 40 px
     * apart.
     */
    inner class EvenItemDecoration(private val mSpace: Int, private val mColumn: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            outRect.left = 20
            outRect.right = 20
        }
    }

    // 上传文件信息
    data class Upload(val code: Int, val msg: String, val data: List<uploadData>) {
        /**
         * Gson fills the fields by name, so code, msg and data must match the keys of the upload
         * response.
         */
        class Deserializer : ResponseDeserializable<Upload> {
            override fun deserialize(content: String) = Gson().fromJson(content, Upload::class.java)
        }
    }

    // 上传文件信息
    data class uploadData(val url: String, val fullurl: String, val thumburl: String, var fullthumburl: String) {
        /**
         * Only url and thumburl are read, when the batch JSON is built.
         */
        class Deserializer : ResponseDeserializable<uploadData> {
            override fun deserialize(content: String) =
                Gson().fromJson(content, uploadData::class.java)
        }
    }

    /**
     * Used for both the batch and the publish responses, where only code is checked.
     */
    data class Uploaded(val code: Int, val msg: String) {
        class Deserializer : ResponseDeserializable<Uploaded> {
            override fun deserialize(content: String) = Gson().fromJson(content, Uploaded::class.java)
        }
    }
}
