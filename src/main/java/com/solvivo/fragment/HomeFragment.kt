/*
 * Shows a two-column grid of text rows with a header and footer, and shares a web page to WeChat
 * when a button is pressed. onCreateView fills datas with 16 labels and hands that list to
 * MyAdapter. It wraps MyAdapter in HeaderViewAdapter with the two inflated views, then installs
 * the header-aware grid manager and EvenItemDecoration. loadMore appends to the same datas list
 * and refreshes the wrapper, so new rows appear because the adapter holds that list by reference.
 * onStart looks up the button in the view built by onCreateView, so it depends on that view
 * existing.
 */
package com.solvivo.fragment

import android.content.res.Resources
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.donkingliang.headerviewadapter.adapter.HeaderViewAdapter
import com.donkingliang.headerviewadapter.layoutmanager.HeaderViewGridLayoutManager
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.solvivo.R
import java.util.Timer
import java.util.TimerTask

class HomeFragment : Fragment() {
    var _view: View? = null

    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private var viewManager: RecyclerView.LayoutManager? = null
    /**
     * MyAdapter keeps this same list object, so adding to it and then notifying is what makes new
     * rows show up; assigning a new list here would not reach the adapter.
     */
    var datas = arrayListOf<String>()
    var canLoadMore = true

    companion object {
        /**
         * Multiplies by the system display density and adds 0.5 before truncating, which rounds to
         * the nearest pixel; 10dp at density 2.75 gives 27.5 + 0.5 = 28.
         */
        fun dp2px(dpValue: Float): Int {
            val scale: Float = Resources.getSystem().displayMetrics.density
            return (dpValue * scale + 0.5f).toInt()
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _view = inflater.inflate(R.layout.home_fragment, container, false)
        // 0..15 is inclusive, so 16 items are added. A recreated view starts them afresh.
        datas.clear()
        for( i in 0..15){
            datas.add("textview$i")
        }
        viewManager = GridLayoutManager(context,2)
        viewAdapter = MyAdapter(datas)

        // The wrapper puts the header and footer at extra adapter positions around the MyAdapter
        // rows.
        val headerAndFooterWrapper = HeaderViewAdapter(viewAdapter)

        val header: View = LayoutInflater.from(context!!).inflate(R.layout.recycle_view_header_view, null, false)

        val footer = LayoutInflater.from(context!!).inflate(R.layout.recycle_view_footer_view, null, false)

        headerAndFooterWrapper.addHeaderView(header)
        headerAndFooterWrapper.addFooterView(footer)

        // Built with the wrapper adapter, the same one set on the view below, rather than with
        // MyAdapter.
        val layoutManager = HeaderViewGridLayoutManager(context!!, 2,headerAndFooterWrapper)
        recyclerView = _view!!.findViewById<RecyclerView>(R.id.user_works_recyclerview).apply {
            setHasFixedSize(true)
            this.layoutManager = layoutManager
            adapter = headerAndFooterWrapper
            addItemDecoration(EvenItemDecoration(dp2px(10f), 2))
        }

        // Created but never scheduled
        val timerTask: TimerTask = object : TimerTask() {
            override fun run() {
                for( i in 0..10){
                    datas.add("textview$i")
                }
                // Posted to the UI thread because run would execute on the timer's own thread.
                activity?.runOnUiThread({
                    recyclerView.adapter?.notifyDataSetChanged()
                })
            }
        }

        var timer = Timer()
        // The task is never scheduled, so the timer's thread is ended at once.
        timer.cancel()

        return _view
    }

    inner class EvenItemDecoration(
        private val space: Int,
        private val column: Int
    ) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val itemPosition: Int = parent.getChildAdapterPosition(view)
            val left: Int
            val right: Int
            // Integer division: with space 28 and 2 columns, avSpace is 3 * 28 / 2 = 42.
            val avSpace = (column + 1) * space / column
            // Uses the wrapper's adapter position, so the header counts. With 2 columns, position
            // 0 gives 1 and position 1 gives 0.
            val current = (itemPosition + 1) % column
            // With space 28 and 2 columns, current 1 gives left 56 - 42 = 14 and right 84 - 56 =
            // 28, while current 0 gives left 28 and right 14. Every item gets a top gap equal to
            // space.
            left = space * (current + 1) - (current) * avSpace
            right = avSpace * (current + 1) - space * (current + 1)
            outRect.left = left
            outRect.right = right
            outRect.top = space
        }
    }

    /**
     * Same placeholder value as Constraint.WX_ID; both share functions register the SDK with it.
     */
    private val WX_ID = "WX_APP_ID_PLACEHOLDER"

    /**
     * Builds a plain-text message and sends it to a WeChat chat session through a freshly created
     * and registered API object.
     */
    private fun shareToWX() {

        val iwxapi = WXAPIFactory.createWXAPI(context, WX_ID, true)
        iwxapi.registerApp(WX_ID);

        val wxTextObject = WXTextObject()
        wxTextObject.text = "测试微信分享"

        val wxMsg = WXMediaMessage()
        wxMsg.mediaObject = wxTextObject
        wxMsg.description = "测试微信分享"

        // 创建发送的请求对象
        val req = SendMessageToWX.Req()
        // The current time in milliseconds serves as the request's transaction id.
        req.transaction = System.currentTimeMillis().toString()
        req.message = wxMsg
        req.scene = SendMessageToWX.Req.WXSceneSession

        // 向微信发送请求
        iwxapi.sendReq(req)
    }

    /**
     * Builds a web-page message with a title, description and no thumbnail, and sends it to a chat
     * session.
     */
    private fun shareWebToWX(){
        val iwxapi = WXAPIFactory.createWXAPI(context, WX_ID, true)
        iwxapi.registerApp(WX_ID);
        // Stops with a long toast when the SDK reports WeChat missing, so no request is built or
        // sent.
        if (!iwxapi.isWXAppInstalled){
            Toast.makeText(context!!,"没有检测到微信或者微信版本过低",Toast.LENGTH_LONG).show()
            return
        }

        val webpage: WXWebpageObject = WXWebpageObject()
        webpage.webpageUrl = "https://baidu.com"
        val msg = WXMediaMessage(webpage)
        msg.title = "分享网页测试-baidu"
        msg.description = "安卓微信测试分享一个网页"
        msg.setThumbImage(null)
        //构造一个Req
        val req = SendMessageToWX.Req()
        req.transaction = System.currentTimeMillis().toString()
        req.message = msg
        req.scene = SendMessageToWX.Req.WXSceneSession

        //调用api接口，发送数据到微信
        iwxapi.sendReq(req)
    }

    /**
     * Appends 11 labels (0..10 inclusive), repeating names already in the list, then refreshes on
     * the UI thread. recyclerView is lateinit, so this must run after onCreateView. If the
     * fragment has no activity, the data still grows but no refresh is posted.
     */
    fun loadMore(){
        for( i in 0..10){
            datas.add("textview$i")
        }
        activity?.runOnUiThread({
            recyclerView.adapter?.notifyDataSetChanged()
        })
        canLoadMore = true
    }

    inner class MyAdapter(private val myDataset: ArrayList<String>) :
        RecyclerView.Adapter<MyAdapter.MyViewHolder>() {

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        inner class MyViewHolder(val view : View) : RecyclerView.ViewHolder(view) {
            /**
             * Looked up once per holder from project_item_layout's title view and reused on every
             * bind.
             */
            var textview = view.findViewById<TextView>(R.id.title)
        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            // create a new view
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.project_item_layout, parent, false)

            return MyViewHolder(itemView)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            holder.textview.text = myDataset[position]
        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount() = myDataset.size
    }

    override fun onStart() {
        super.onStart()
        // view!! needs the view returned by onCreateView. The button id is taken from the
        // com.solvivo.sphereviewer R class. Each start sets the listener again, replacing the
        // previous one.
        view!!.findViewById<Button>(com.solvivo.sphereviewer.R.id.button).setOnClickListener{
            println("start share WX")
            shareWebToWX()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
