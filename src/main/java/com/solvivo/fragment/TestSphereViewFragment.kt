/*
 * Shows a server-fetched list of panoramas in a ViewPager2, with one GL panorama view that moves
 * into whichever page is selected and takes that item's background image as its texture. loadData
 * posts a page request, appends the items to `datas` and sets the adapter's page count to the
 * server's total count. onPageSelected asks for the next page when the user nears the end of the
 * loaded list, and the canLoadMore flag stops overlapping requests. The adapter reports button
 * taps to the fragment as string commands, and the fragment opens activities, posts praise or
 * collect requests, or hands share data to MainActivity. The fragment and the adapter share one
 * `datas` list instance.
 */
package com.solvivo.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.solvivo.Activity.SearchActivity
import com.solvivo.Activity.SphereWebViewActivity
import com.solvivo.MainActivity
import com.solvivo.R
import com.solvivo.SphereView.glutils.GLPanoramaKT as GLPanorama
import com.solvivo.Tools

class TestSphereViewFragment : BaseFragmet() {

    /**
     * Root view inflated in onCreateView and returned from it.
     */
    lateinit var _view:View
    /**
     * The single GL view shared by every page; it is moved from page to page and never duplicated.
     */
    var panorama: GLPanorama? = null
    private lateinit var viewPage: ViewPager2
    /**
     * Number of the last page requested. loadMore increments it, and a failed response sets it
     * back to one less than the failed page.
     */
    var currentpage =1

    /**
     * Total item count reported by the server, used as the adapter's page count rather than the
     * number of loaded items.
     */
    private var pickItemCount =0
    private var currentInedexPath=0
    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)

            // Paging starts once the selected page is within five of the end of the loaded list.
            // For example, with 10 items loaded, selecting position 5 requests the next page. The
            // canLoadMore flag allows only one request at a time.
            if (position >=datas.size -5 && canLoadMore){
                // The condition above requires canLoadMore to be true, so this sets it to false.
                // Only the response callback in loadData sets it back to true, on success and on
                // failure alike.
                canLoadMore = !canLoadMore
                loadMore()
            }
            println("onPageSelected"+position)
            currentInedexPath = position
            (panorama?.parent as ConstraintLayout?)?.removeView(panorama)

            // The adapter may report more pages than have been loaded so far
            if (position < datas.size) {
                // Fetches the bitmap through Glide's preload, so the image arrives only through
                // the listener. Returning false from both callbacks leaves Glide's default
                // handling in place.
                Glide.with(context!!).asBitmap().load(datas[position].full_background_image_url)
                    .listener(object : RequestListener<Bitmap> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Bitmap>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            return false
                        }

                        override fun onResourceReady(
                            resource: Bitmap?,
                            model: Any?,
                            target: Target<Bitmap>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            println(" 2-->w ${resource?.width} h ${resource?.height} d ${resource?.byteCount}")
                            resource?. let {
                                // Passes an immutable copy with the same config to the panorama,
                                // so the texture uses its own bitmap instead of the one Glide
                                // holds.
                                val new_bitmap = it . copy (it . getConfig (), false );
                                panorama?.loadImageTexture(new_bitmap);
                            }
                            return false
                        }
                    })
                    .preload()
            }

            // Finds the page through the position-string tag that onBindViewHolder sets. If that
            // page is not bound or attached yet, the lookup yields null and the panorama stays
            // detached until the next selection.
            var content_view = ((viewPage.adapter as ViewPageAdapter).let{
                viewPage.findViewWithTag<View>(position.toString())?.findViewById<ConstraintLayout>(com.solvivo.sphereviewer.R.id.content_view)
            })
            // Index 0 places the panorama first among the page's children, so the page's other
            // views draw over it.
            content_view?. addView(panorama,0);

        }
    }

    private var canLoadMore:Boolean = true
    private var datas = ArrayList<PickPanoDataItem>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        _view =  inflater.inflate(R.layout.test_sphere_view_fragment2, container, false)

        // Built anew on each onCreateView, with a texture decoded from a drawable shown until a
        // page's own image loads.
        panorama = GLPanorama(activity!!)


        val image = BitmapFactory.decodeResource(resources,R.drawable.gltexture)
        panorama?.setGLPanorama(image)

        viewPage = _view.findViewById<ViewPager2>(R.id.vp)

        viewPage.registerOnPageChangeCallback(pageChangeCallback)

        // The adapter receives the same ArrayList instance, so items that loadData appends become
        // visible after notifyDataSetChanged without being copied.
        viewPage.adapter =  ViewPageAdapter(datas)
        // Page 1 clears the list before the request. The pager shows nothing until the first
        // response sets the item count.
        loadData(1)


        (viewPage.adapter as ViewPageAdapter).setMyListener { cmd: String, i: Int ->
            println( "$cmd $i")
            when(cmd){
                "play"->{

                    var intent =  Intent(context,SphereWebViewActivity::class.java)
                    intent.putExtra("url",   Constraint.panoUrl + datas[i].pano_id)

                    Tools.jumpToOtherAcitvity(false,activity!!,intent)
                }
                "search"->{
                    var intent =  Intent(context,SearchActivity::class.java)
                    Tools.jumpToOtherAcitvity(false,activity!!,intent)

                }
                "praise"->{
                    (viewPage.findViewWithTag<View>(i.toString()))?.findViewById<Button>(com.solvivo.sphereviewer.R.id.praise_btn)?.setTextColor(Color.parseColor("#ff2d55"))
                    // Tints the button's text and its compound drawables with the same colour as
                    // soon as it is tapped, before the request's result is known.
                    viewPage.findViewWithTag<View>(i.toString())!!.findViewById<Button>(com.solvivo.sphereviewer.R.id.praise_btn)!!.compoundDrawablesRelative.forEach { rd->
                        rd?.setColorFilter(Color.parseColor("#ff2d55"), PorterDuff.Mode.SRC_ATOP)
                    }

                    praise(i)
                }
                "like"->{

                    (viewPage.findViewWithTag<View>(i.toString()))?.findViewById<Button>(com.solvivo.sphereviewer.R.id.like_btn)?.setTextColor(Color.parseColor("#ff2d55"))
                    viewPage.findViewWithTag<View>(i.toString())!!.findViewById<Button>(com.solvivo.sphereviewer.R.id.like_btn)!!.compoundDrawablesRelative.forEach { rd->
                        rd?.setColorFilter(Color.parseColor("#ff2d55"), PorterDuff.Mode.SRC_ATOP)
                    }

                    collect(i)
                }
                "share"->{
                    // The share data is stored on the host activity, which must be a MainActivity
                    // for this cast to succeed.
                    val mainActivity= activity as MainActivity
                    mainActivity.alertViewShow()

                    mainActivity.shareWechatTitle = datas[i].pano_name
                    mainActivity.shareWechatUrl = Constraint.panoUrl+datas[i].pano_id

                }

                else->{

                }
            }
        }

        return _view
    }

    /**
     * Posts a praise for the item at position `i`, with the item's pano_id in the path and the
     * token in the query. A missing or empty token only shows a toast. Only a response code of 100
     * gives feedback; errors and other codes pass silently.
     */
    private fun praise(i: Int) {
        if (token == null || token!!.isEmpty()) {
            Toast.makeText(context!!, "请在个人中心登陆", Toast.LENGTH_LONG).show()
            return
        }

        // Equivalent to i >= datas.size, because pages beyond the loaded items have no data to
        // post.
        if (i>datas.size-1){
            return
        }
        println("-->praise")
        Fuel.post(Constraint.serverUrl+"/api/user/panopraises/${datas[i].pano_id}"+"?ispraise=true&token=$token")
            .responseObject(SimpleData.Deserializer()){req,res,result->
                var (data,err) = result
                if (err== null && data !=null){
                    println(data)
                    if (data.code==100){
                        // The success toast goes through runOnUiThread, and is skipped if the
                        // fragment is no longer attached to an activity.
                        activity?.runOnUiThread {
                            Toast.makeText(context!!, "已经点赞", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
    }
    /**
     * Same flow as praise, posted to the collects endpoint with iscollect=true.
     */
    private fun collect(i: Int) {
        if (token == null || token!!.isEmpty()) {
            Toast.makeText(context!!, "请在个人中心登陆", Toast.LENGTH_LONG).show()
            return
        }

        if (i > datas.size - 1) {
            return
        }
        Fuel.post(Constraint.serverUrl+"/api/user/panocollects/${datas[i].pano_id}" + "?iscollect=true&token=$token")
            .responseObject(SimpleData.Deserializer()) { req, res, result ->
                var (data, err) = result
                if (err == null && data != null) {
                    if (data.code == 100) {
                        activity?.runOnUiThread {
                            Toast.makeText(context!!, "已经收藏", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
    }

    /**
     * Builds a webpage message with the given URL, title and description and sends it to a chat
     * session. registerApp runs before the install check, and the transaction id comes from the
     * current time in milliseconds.
     */
    private fun shareWebToWX(url:String, title:String, description:String) {
        val wxapi = WXAPIFactory.createWXAPI(context, Constraint.WX_ID, true)
        wxapi.registerApp(Constraint.WX_ID)
        if (!wxapi.isWXAppInstalled ) {

            Toast.makeText(context!!, "没有检测到微信或者微信版本过低", Toast.LENGTH_LONG).show()
            return
        }
        val webpage = WXWebpageObject()
        webpage.webpageUrl = url
        val msg = WXMediaMessage(webpage)
        msg.title = title
        msg.description = description
        msg.setThumbImage(null)


        val req = SendMessageToWX.Req()
        req.transaction = System.currentTimeMillis().toString()
        req.message = msg
        req.scene = SendMessageToWX.Req.WXSceneSession
        wxapi.sendReq(req)
    }

    /**
     * Moves the page counter forward first, so loadData requests the page after the last one asked
     * for.
     */
    fun loadMore(){
        currentpage++

        loadData(currentpage)
    }


    /**
     * Requests one page of 10 items as form parameters. With page 1 the list is cleared at once,
     * before the response arrives.
     */
    private  fun loadData(page:Int=1){
        println(" loadData$page ")
        if (page==1){
            datas.clear()
        }
        var params = listOf(
            "pageIndex" to page,
            "pageSize" to 10,
            "ispicking" to 1
        )
        Fuel.post(Constraint.serverUrl+"/api/frontpano/searchpano",params).responseObject(PickPano.Deserializer()){
                req, res,result->
            canLoadMore = true
            var (pickpano, err) = result

            if (err == null && pickpano !=null ) {

                var pickpanodata = pickpano.data

                // Stored even when the page's list is empty; a missing data object gives 0.
                pickItemCount = pickpanodata?.count?:0
                // An empty or missing page leaves the list and the adapter unchanged.
                if (pickpanodata?.list.isNullOrEmpty()){
                return@responseObject
                }
                datas.addAll(pickpanodata?.list!!)
                activity?.runOnUiThread {
                    (viewPage.adapter as ViewPageAdapter).itemNumOfSection(pickItemCount)
                    viewPage.adapter?.notifyDataSetChanged()
                }
            } else {
                // A failed page is asked for again on the next paging.
                currentpage = page - 1
            }
        }
    }
    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
    /**
     * Binds loaded items to item pages and forwards button taps through `listener`. Its item count
     * comes from itemNumOfSection, not from the list size.
     */
    inner class ViewPageAdapter(data:ArrayList<PickPanoDataItem> ) :
        RecyclerView.Adapter<ViewPageAdapter.MyViewHolder>() {

        /**
         * The item view bound most recently, returned by getitemView.
         */
        private var _view:View?=null

        /**
         * Stays 0 until the first successful response calls itemNumOfSection.
         */
        private var itemCount:Int  = 0
        private var _data:  ArrayList<PickPanoDataItem>  =data

        fun itemNumOfSection(count:Int=0){
            itemCount = count
        }
        fun getitemView(): View? {
            return _view
        }

        override fun getItemCount(): Int {
            return  itemCount
        }

        var listener: ((cmd: String, i: Int) -> Unit)? = null

        fun setMyListener(listener: (cmd: String, i: Int) -> Unit) {
            this.listener = listener
        }


        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {


            _view  = holder.itemView
            // The tag is set before the early return, so the fragment's findViewWithTag also finds
            // pages that have no data yet.
            _view!!.setTag(position.toString())
            // `datas` and `_data` are the same list instance, so this bound check covers the
            // `_data` reads below.
            if (position>datas.size-1){
                return
            }

            holder.title.text = _data[position].pano_name
            holder.author_name.text = _data[position].user_nickname
            holder.author_info.text = "阅读数："+_data[position].seecount
            Glide.with(context!!).load(_data[position].user_avatar).into(holder.author_image)


            // For example, "a,b,c" shows a and b, and "a" shows a with tag_2 hidden. An empty
            // tag_id splits to one empty string, which shows an empty tag_1.
            var tagsarr = _data[position].tag_id.split(",")


            // Resets both tags to visible on every bind, because a recycled holder may still have
            // tag_2 hidden from an earlier item.
            holder.tag_1.visibility = View.VISIBLE
            holder.tag_2.visibility = View.VISIBLE
            if (tagsarr!=null && tagsarr.size>=2){


                holder.tag_1.text = ""+tagsarr[0]
                holder.tag_2.text = ""+tagsarr[1]
                holder.tag_1.visibility = View.VISIBLE
                holder.tag_2.visibility = View.VISIBLE


            }else  if (tagsarr!=null && tagsarr.size==1){
                holder.tag_1.text = ""+tagsarr.first()
                holder.tag_1.visibility = View.VISIBLE
                holder.tag_2.visibility = View.INVISIBLE
            }
            // Each listener captures the position at bind time and reports it with its command.
            holder.play_btn.setOnClickListener {
                listener?.invoke("play",position)
            }
            holder.praise_btn.setOnClickListener {
                listener?.invoke("praise",position)
            }
            holder.like_btn.setOnClickListener {
                listener?.invoke("like",position)
            }
            holder.share_btn.setOnClickListener {
                listener?.invoke("share",position)
            }
            holder.search_btn.setOnClickListener {
                listener?.invoke("search",position)
            }

            // Preload the panorama background image of this page
            Glide.with(context!!).asBitmap().load(datas [position].full_background_image_url)
                .listener(object : RequestListener<Bitmap> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Bitmap>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        return false
                    }

                    override fun onResourceReady(
                        resource: Bitmap?,
                        model: Any?,
                        target: Target<Bitmap>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Only logs the size; returning false lets the image go into Glide's
                        // cache, so onPageSelected can fetch it from there later.
                        println( " -->w ${resource?.width} h ${resource?.height} d ${resource?.byteCount}")
                         return false
                    }
                })
                .preload()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflate = LayoutInflater.from(parent.context)
                .inflate(R.layout.sphere_view_item, parent, false)
            return MyViewHolder(inflate)
        }

        /**
         * Looks up each child view once per holder. The share button maps to the share_btn3 id.
         */
        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {


            var title = view.findViewById<TextView>(R.id.title)
            var tag_1 = view.findViewById<TextView>(R.id.tag_1)
            var tag_2 = view.findViewById<TextView>(R.id.tag_2)
            var search_btn = view.findViewById<Button>(R.id.search_btn)
            var play_btn = view.findViewById<Button>(R.id.play_btn)
            var praise_btn = view.findViewById<Button>(R.id.praise_btn)
            var like_btn = view.findViewById<Button>(R.id.like_btn)
            var share_btn = view.findViewById<Button>(R.id.share_btn3)
            var author_image = view.findViewById<ImageView>(R.id.author_image)
            var author_name = view.findViewById<TextView>(R.id.author_name)
            var author_info = view.findViewById<TextView>(R.id.author_info)
            var imageview = view.findViewById<ImageView>(R.id.imageView)

        }

    }

    /**
     * Response envelope parsed by Gson, which matches JSON keys to these property names, so the
     * names must match the server's keys.
     */
    data class  PickPano(var code: Int=0, var msg: String="", var data         : PickPanoData?=null    ){
        class Deserializer : ResponseDeserializable<PickPano> {
            override fun deserialize(content: String): PickPano = Gson().fromJson(content, PickPano::class.java)
        }

    }
    /**
     * count is the total number of matching items on the server; list holds only the requested
     * page.
     */
    data class  PickPanoData(var count: Int =0 , var list : ArrayList<PickPanoDataItem> = ArrayList()    ){
        class Deserializer : ResponseDeserializable<PickPanoData> {
            override fun deserialize(content: String): PickPanoData = Gson().fromJson(content, PickPanoData::class.java)
        }

    }
    /**
     * One panorama entry. tag_id is a comma-separated string split in onBindViewHolder, and
     * pano_id is appended to URLs for play and share.
     */
    data class  PickPanoDataItem(var pano_name : String=""
                                 , var user_nickname     : String =""
                                 , var user_avatar       : String=""
                                 , var tag_id            : String=""
                                 , var seecount          : Int =0
                                 , var pano_id           : Int? =null
                                 , var addtime           : String =""
                                 , var full_background_image_url: String=""){
        class Deserializer : ResponseDeserializable<PickPanoDataItem> {
            override fun deserialize(content: String): PickPanoDataItem = Gson().fromJson(content, PickPanoDataItem::class.java)
        }

    }


    /**
     * Reply to praise and collect requests; of its fields only code is read, and 100 is treated as
     * success.
     */
    data class SimpleData(var code :Int=0){
        class Deserializer : ResponseDeserializable<SimpleData> {
            override fun deserialize(content: String): SimpleData = Gson().fromJson(content, SimpleData::class.java)
        }
    }




}
