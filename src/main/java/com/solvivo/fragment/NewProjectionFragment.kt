/*
 * Lets the user pick photos, keeps only 2:1 JPEG panoramas, and lists them with a delete button on
 * each row. The title bar submit action hands the project name and photo lists to
 * ProjectionInfosEditActivity. onCreateView inflates the layout, wires the title bar action and
 * calls initUI, which creates the RecyclerView. getSelectImages and the submit action both use
 * that RecyclerView, so the view must exist first. The mutable dataset list is shared by reference
 * with MyAdapter. Additions, deletions and the clear after submit all appear once the adapter is
 * notified.
 */
package com.solvivo.fragment

import android.content.Intent
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.solvivo.Activity.ProjectionInfosEditActivity
import com.solvivo.MainActivity
import com.solvivo.R
import com.solvivo.TitleBar
import com.solvivo.Tools
import com.mellarix.pickphotoview.PickPhotoView

class NewProjectionFragment: BaseFragmet() {

    /**
     * Root of the inflated layout, set in onCreateView and returned as the fragment's view.
     */
    lateinit var _view: View

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        _view = inflater.inflate(R.layout.add_new_projection_fragment, container, false)
        val titleBar = _view.findViewById<TitleBar>(R.id.titlebar)
        // Color.parseColor reads eight hex digits with alpha first, so the leading 00 makes this
        // background fully transparent.
        titleBar.setBackgroundColor(Color.parseColor("#0064b4ff"))
        titleBar.setLeftTextColor(Color.WHITE)
        titleBar.setTitle("新建全景")
        titleBar.setTitleColor(Color.BLACK)
        titleBar.setActionTextColor(Color.BLUE)
        titleBar.addAction(object: TitleBar.TextAction("提交") {
            override fun performAction(view: View) {
                // Checks run in this order: photos, then project name, then login token. The first
                // one that fails shows a toast and stops the submission.
                if(dataset.isEmpty()){
                    Toast.makeText(context, "没有选择照片", Toast.LENGTH_LONG).show()
                    return
                }

                if (requireView().findViewById<EditText>(com.solvivo.sphereviewer.R.id.editText).text.isEmpty()) {
                    Toast.makeText(context, "没有输入项目名", Toast.LENGTH_LONG).show()
                    return
                }

                if( token == null || token!!.isEmpty()){
                    Toast.makeText(context, "请登陆", Toast.LENGTH_LONG).show()
                    return
                }

                // Null names or paths become empty strings, so both lists keep one entry per photo
                // at matching indexes.
                val names = ArrayList<String>()
                val paths = ArrayList<String>()
                dataset.forEach {
                    names.add(it.name?: "")
                    paths.add(it.path?:"")
                }
                val intent = Intent(context, ProjectionInfosEditActivity::class.java)
                intent.putExtra("project_name", requireView().findViewById<EditText>(com.solvivo.sphereviewer.R.id.editText).text.toString())
                intent.putExtra("photo_paths", paths)
                intent.putExtra("photo_names", names)
                Tools.jumpToOtherAcitvity(false, activity!!, intent)

                //去提交后清空所有输入
                dataset.clear()
                requireView().findViewById<EditText>(com.solvivo.sphereviewer.R.id.editText).text.clear()
                // Hiding the list gives the same empty state that deleting the last row produces.
                recyclerView.adapter?.notifyDataSetChanged()
                recyclerView.visibility = View.INVISIBLE
            }
        })

        initUI(_view)

        return _view
    }

    fun initUI(view: View) {
        // The cast assumes the host is MainActivity. selectPhotoTarget is set on it before the
        // picker starts.
        view.findViewById<Button>(R.id.pick_photos).setOnClickListener { view ->
            (activity as MainActivity).selectPhotoTarget = 2
            PickPhotoView.Builder(activity!!)
                .setPickPhotoSize(10)
                .setClickSelectable(true)
                .setShowCamera(true)
                .setSpanCount(3)
                .setLightStatusBar(true)
                .setStatusBarColor(R.color.white)
                .setToolbarColor(R.color.white)
                .setToolbarTextColor(R.color.black)
                .setSelectIconColor(R.color.pink)
                .setShowGif(false)
                .start()
        }


        // recyclerView is lateinit, so getSelectImages and the submit action fail if they run
        // before this assignment.
        recyclerView = view.findViewById(R.id.recycle_view) as RecyclerView
        recyclerView.setHasFixedSize(true)
        val layoutmanager = LinearLayoutManager(recyclerView.context)
        recyclerView.layoutManager = layoutmanager
        recyclerView.adapter = MyAdapter(dataset)
        recyclerView.addItemDecoration(SpacesItemDecoration(dp2px( 4f)))
    }

    /**
     * For example, "/sdcard/DCIM/pano.jpg" gives the name "pano.jpg" and the extension "jpg".
     * Other spellings such as "jpeg" or "Jpg" are skipped. With inJustDecodeBounds set, decodeFile
     * fills only outWidth and outHeight and allocates no pixels. A 4000x2000 file is kept and a
     * 4000x3000 file is dropped. Accepted images are appended, so repeated picks accumulate and
     * the same path can appear twice.
     */
    override fun getSelectImages(paths: ArrayList<String>) {
        super.getSelectImages(paths)
        println("--> from new projection frgment")

        val list = ArrayList<SelectImage>()
        paths.forEach{
            val name = it.split("/").last()
            val fileExt = name.split(".").last()
            if( fileExt == "jpg" || fileExt == "JPG" ) {
                val opts = BitmapFactory.Options()
                opts.inJustDecodeBounds = true
                BitmapFactory.decodeFile(it, opts)
                // Only keep 2:1 panoramic images
                if(opts.outWidth == opts.outHeight*2) {
                    list.add(SelectImage(name, it))
                }
            }
        }

        //添加新加入照片
        dataset.addAll(list)
        recyclerView.visibility = View.VISIBLE
        recyclerView.adapter?.notifyDataSetChanged()
    }

    private lateinit var recyclerView: RecyclerView
    /**
     * The same list instance is passed to MyAdapter. Every change to it needs notifyDataSetChanged
     * before it reaches the screen.
     */
    var dataset = ArrayList<SelectImage>()

    data class SelectImage(
        var name: String? = null,
        var path: String? = null
    )

    inner class MyAdapter(private val myDataset:ArrayList<SelectImage>): RecyclerView.Adapter<MyAdapter.MyViewHolder>() {

        inner class MyViewHolder(val view: View): RecyclerView.ViewHolder(view){
            var imageview = view.findViewById<ImageView>(R.id.image_view)
            var delbtn = view.findViewById<Button>(R.id.del_btn) }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.linear_recycle_view_select_images_item, parent, false)
            return MyViewHolder(itemView)
        }

        // Glide.with on the fragment ties the image load to the fragment's lifecycle. The delete
        // listener removes the index captured at bind time. notifyDataSetChanged then rebinds
        // every row, so the remaining listeners get current positions.
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            Glide.with(this@NewProjectionFragment)
                .load(myDataset[position].path)
                .into(holder.imageview)
            holder.delbtn.setOnClickListener {view ->
                myDataset.removeAt(position)
                recyclerView.adapter?.notifyDataSetChanged()
                if(myDataset.isEmpty()) {
                    recyclerView.visibility = View.INVISIBLE
                }
            }
        }

        override fun getItemCount(): Int = myDataset.size

    }

    inner class SpacesItemDecoration(private val space: Int) :
        RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect, view: View,
            parent: RecyclerView, state: RecyclerView.State
        ) {
            // Every item gets left, right and bottom space, so the bottom of one item alone forms
            // the gap to the next.
            outRect.left = space
            outRect.right = space
            outRect.bottom = space

            // Add top margin only for the first item to avoid double space between items
            if (parent.getChildLayoutPosition(view) == 0) {
                outRect.top = space
            }
        }
    }

    companion object {
        /**
         * Converts dp to pixels with the system display density and rounds to the nearest pixel.
         * At density 2.0, 4dp gives 4*2+0.5=8.5, truncated to 8. At density 1.5, it gives 6.5,
         * truncated to 6.
         */
        fun dp2px(dpValue: Float): Int {
            val scale = Resources.getSystem().displayMetrics.density
            return (dpValue * scale + 0.5f).toInt()
        }

    }
}
