/*
 * Shows the signed-in user's profile page: a login card when no token is stored, otherwise the
 * name, avatar, session details, a banner background and a two-column grid of the user's works or
 * collections fetched with Fuel. The token, name, avatar and phone live in the shared preferences
 * file PREFS_NAME, read through readStr and written through save. onStart and onHiddenChanged
 * schedule checkLogin 400 ms later on the UI thread, which either shows the login card or runs
 * freshUserData, and that loads page 1 of both lists. The segmented control points the adapter at
 * one of the two lists, and the scroll listener pages that list through loadMore, with canLoadMore
 * allowing one request at a time.
 */
package com.solvivo.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.shehuan.niv.NiceImageView
import com.solvivo.Activity.InfosEditActivity
import com.solvivo.Activity.ManagerActivity
import com.solvivo.Activity.SphereWebViewActivity
import com.solvivo.Activity.UserSettingsActivity
import com.solvivo.Banner
import com.solvivo.MainActivity
import com.solvivo.R
import com.solvivo.Tools
import com.solvivo.UserSession
import com.solvivo.UserSphereView
import com.solvivo.UserSphereViewDataItem

import info.hoang8f.android.segmented.SegmentedGroup

import java.util.Timer
import java.util.TimerTask

@Suppress("SpellCheckingInspection")
class UserFragment : Fragment() {
    /**
     * Root view from onCreateView; button and text lookups elsewhere go through requireView() or
     * view instead.
     */
    lateinit var _view: View
    private var loginFragment: LoginFragment? = null
    private lateinit var settingBtn:Button
    lateinit var workTypeSegmented:SegmentedGroup
    /**
     * Name of the shared preferences file used by both readStr and save.
     */
    val PREFS_NAME = "MyPrefsFile"
    /**
     * Selects which list loadMore pages: 0 for works, 1 for collections, set by
     * checkedChangeListener.
     */
    var preloadType = 0
    var canLoadMore:Boolean = true

    /**
     * Opens UserSettingsActivity with an empty Username extra.
     */
    var settingHandle = View.OnClickListener {
        val intent = Intent(context, UserSettingsActivity::class.java)
        intent.putExtra("Username","")
        Tools.jumpToOtherAcitvity(false, activity!!, intent)
    }

    /**
     * Switching tabs scrolls to the top, empties the chosen list, points the adapter at it and
     * reloads its first page.
     */
    var checkedChangeListener = RadioGroup.OnCheckedChangeListener { _, checkedId ->
        when(checkedId) {
            R.id.work_type_work->{
                preloadType = 0
                recyclerView.scrollToPosition(0)
                (recyclerView.adapter as MyAdapter).setData(userSphereDatas.apply { clear() })
                recyclerView.adapter!!.notifyDataSetChanged()
                loadUserSphereViewDatas()

            }
            R.id.work_type_collection->{
                preloadType = 1
                recyclerView.scrollToPosition(0)
                (recyclerView.adapter as MyAdapter).setData(userCollectionDatas.apply { clear() })
                recyclerView.adapter!!.notifyDataSetChanged()
                loadUserCollectionViewDatas()

            }
        }
    }
    private lateinit var recyclerView: RecyclerView

    var scrollListener:RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val layoutManager = recyclerView.layoutManager as GridLayoutManager
            val totalItemCount = layoutManager.itemCount
            val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
            // Paging starts when the last visible cell is within five of the end; with one 20-item
            // page loaded, totalItemCount is 20 and scrolling down to position 15 triggers
            // loadMore.
            if (lastVisibleItem>= totalItemCount - 5) {
                if (dy > 0) {
                    // canLoadMore gates paging to one request at a time. It is cleared here and
                    // set back to true at the start of every list response callback, including
                    // failed ones.
                    if (canLoadMore) {
                        canLoadMore = !canLoadMore
                        loadMore()
                    }
                }
            }
        }
    }

    /**
     * Handed to MyAdapter in onCreateView, so the adapter and the fragment share this list object;
     * items appended here show up after notifyDataSetChanged.
     */
    private var userSphereDatas:ArrayList<UserSphereViewDataItem> = ArrayList<UserSphereViewDataItem>()
    /**
     * Last requested works page, reset to 1 on a first-page load and increased by loadMore.
     */
    private var userSphereLoadPage = 1
    private var userCollectionDatas:ArrayList<UserSphereViewDataItem> = ArrayList<UserSphereViewDataItem>()
    private var userCollectionLoadPage = 1


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _view = inflater.inflate(R.layout.user_fragment, container, false)
        workTypeSegmented = _view.findViewById(R.id.work_type_segmented)
        // Works is checked before the listener is attached, so this initial check starts no load.
        workTypeSegmented.findViewById<RadioButton>(R.id.work_type_work).isChecked = true
        workTypeSegmented.setOnCheckedChangeListener(checkedChangeListener)
        // Two columns, matching the column count given to EvenItemDecoration below.
        val layoutManager = GridLayoutManager(this.context, 2)
        val mAdapter = MyAdapter(userSphereDatas)
        val recyclerView=_view.findViewById<RecyclerView>(R.id.user_works_recyclerview).apply {
            // fixed size
            setHasFixedSize(true)
            // layout manager
            this.layoutManager = layoutManager
            adapter = mAdapter
            // Spacing is derived from 10 dp converted to pixels through HomeFragment.dp2px.
            addItemDecoration(EvenItemDecoration(HomeFragment.dp2px(10f), 2))
        }
        this.recyclerView = recyclerView

        // The adapter passes a cell's pano_id; a null id opens nothing, otherwise the id is
        // appended to Constraint.panoUrl and opened in SphereWebViewActivity.
        mAdapter.setMyListener {
            if (it != null) {
                val url = Constraint.panoUrl + it
                jump(url)
            }
        }

        recyclerView.addOnScrollListener(scrollListener)

        settingBtn = _view.findViewById<Button>(R.id.setting).apply {
            this.setOnClickListener(settingHandle)
        }

        return _view
    }

    private fun jump(url: String) {
        val intent = Intent(context, SphereWebViewActivity::class.java)
        intent.putExtra("url",url)
        Tools.jumpToOtherAcitvity(false, this.activity!!, intent)
    }

    /**
     * Reloads page 1 of both works and collections, each clearing its list first.
     */
    private fun freshRecycleViewData() {
        loadUserSphereViewDatas()
        loadUserCollectionViewDatas()
    }

    /**
     * Returns without a request when the stored token is missing or empty. Page 1 clears the list
     * and resets the page counter, so a refresh starts over while later pages append.
     */
    private fun loadUserSphereViewDatas(page: Int = 1) {
        val token = readStr("token") ?:return
        if (token.isEmpty())
            return
        if(page == 1) {
            userSphereDatas.clear()
            userSphereLoadPage = 1
        }
        // The path carries the page number followed by a page size of 20; cateid is sent as 0.
        val fuelUrl = Constraint.serverUrl + "/api/user/panos/${page}/20"
        Fuel.get(fuelUrl, listOf("cateid" to "0", "token" to token))
            .responseObject(UserSphereView.Deserializer()) { req: Request, res: Response, result: Result<UserSphereView, FuelError> ->
                canLoadMore = true
                val (userSphereView, error) = result
                if (error==null) {
                    // A null or empty page ends the call without a refresh. canLoadMore is
                    // already reset, so a later scroll can ask again.
                    if (userSphereView?.data?.list == null) {
                        return@responseObject
                    }
                    if (userSphereView.data.list.isEmpty()) {
                        return@responseObject
                    }
                    userSphereDatas.addAll(userSphereView.data.list)
                    activity?.runOnUiThread {
                        recyclerView.adapter?.notifyDataSetChanged()
                    }
                }
            }

    }

    /**
     * Works like loadUserSphereViewDatas on the collects path without cateid, passing whatever
     * readStr returns as the token. Unlike the works loader, it also refreshes the adapter on an
     * empty list.
     */
    private fun loadUserCollectionViewDatas(page: Int = 1) {
        val token = readStr("token")
        if(page == 1) {
            userCollectionDatas.clear()
            userCollectionLoadPage = 1
        }
        val fuelUrl = Constraint.serverUrl + "/api/user/collects/${page}/20"
        Fuel.get(fuelUrl, listOf("token" to token))
            .responseObject(UserSphereView.Deserializer()) { req: Request, res: Response, result: Result<UserSphereView, FuelError> ->
                canLoadMore = true
                val (userCollections, error) = result
                if (error==null) {
                    // An error reply has no data.
                    if (userCollections?.data?.list == null) {
                        return@responseObject
                    }
                    // Each item's icon, name, counts and id are printed to stdout before the whole
                    // page is appended.
                    userCollections.let {
                        for (item in it.data.list) {
                            val iconSrc= item.full_icon_src
                            println(iconSrc)
                            val title= item.pano_name
                            println(title)
                            val seeCount = item.seecount
                            println(seeCount)
                            val praiseCount = item.praisecount
                            println(praiseCount)
                            val sphereID = item.pano_id
                            println(sphereID)
                            println("--------------->")
                        }
                        userCollectionDatas.addAll(userCollections.data.list)
                        activity?.runOnUiThread {
                            recyclerView.adapter?.notifyDataSetChanged()
                        }
                    }
                }
            }

    }

    /**
     * Moves the current tab's page counter forward before requesting, so after page 1 the next
     * call asks for page 2.
     */
    private fun loadMore() {
        when(preloadType) {
            0->{
                userSphereLoadPage +=1
                loadUserSphereViewDatas(userSphereLoadPage)
            }
            1->{
                userCollectionLoadPage+=1
                loadUserCollectionViewDatas(userCollectionLoadPage)
            }
        }

    }

    /**
     * The manager and info buttons are wired again on every start.
     */
    override fun onStart() {
        super.onStart()
        // These ids come from com.solvivo.sphereviewer.R, not from the com.solvivo.R used in
        // onCreateView.
        requireView().findViewById<Button>(com.solvivo.sphereviewer.R.id.manager_btn).setOnClickListener(managerBtnHandle)
        requireView().findViewById<Button>(com.solvivo.sphereviewer.R.id.info_btn).setOnClickListener(infosBtnHandle)
        // checkLogin runs on the UI thread 400 ms later, as in onHiddenChanged.
        val timer = Timer("SettingUp", false)
        timer.schedule(object : TimerTask() {
            override fun run() {
                // The timer runs this once, so its thread ends here.
                timer.cancel()
                activity?.runOnUiThread {
                    checkLogin()
                }
            }
        }, 400)
    }

    /**
     * Runs the same delayed checkLogin when the fragment is shown again; hiding it does nothing.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            val timer = Timer("SettingUp2", false)
            timer.schedule(object : TimerTask() {
                override fun run() {
                    timer.cancel()
                    activity?.runOnUiThread {
                        checkLogin()
                    }
                }
            }, 400)
        }

    }

    /**
     * Adds grid spacing so that cells in every column end up the same width: each cell gets left
     * and right offsets that together equal totalSpace, and every row except the first gets a top
     * gap of mSpace.
     */
    inner class EvenItemDecoration: RecyclerView.ItemDecoration {
        private var mSpace = 0
        private var mColumn = 0

        constructor(space: Int, column: Int) : super() {
            this.mSpace = space
            this.mColumn = column
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position: Int = parent.getChildAdapterPosition(view)
            var mColumn = this.mColumn
            // With mColumn = 2 and a space of 10, totalSpace = 3 * 10 / 2 = 15, the total
            // horizontal offset every cell gets, so all columns keep the same width. Integer
            // division truncates totalSpace when (mColumn + 1) * mSpace is not divisible by
            // mColumn.
            val totalSpace = (mColumn + 1) * mSpace / mColumn
            // mColumn is reused to hold the cell's column index, position modulo the column count.
            mColumn = position %mColumn
            // With space 10 and two columns, column 0 gets left 10 and right 15 - 10 = 5, and
            // column 1 gets left 20 - 15 = 5 and right 30 - 20 = 10, so both outer edges get 10,
            // the gap between columns is 10 and each cell loses 15.
            outRect.left = mSpace * (mColumn + 1) - mColumn * totalSpace
            outRect.right = totalSpace * (mColumn + 1) - mSpace * (mColumn + 1)
            // Cells in the first row, positions 0 to mColumn - 1, get no top gap.
            if (position >= this.mColumn) {
                outRect.top = this.mSpace
            }
        }
    }

    /**
     * A missing or empty stored token counts as logged out.
     */
    fun checkLogin() {
        val token = readStr("token")
        if (token == null || token.isEmpty()) {
            showLogin()
        } else {
            freshUserData()
        }
    }

    //显示登录Fragment
    private fun showLogin() {
        println("show login card ")
        // The card belongs to Me: a check that comes while another tab is shown adds none.
        if (isHidden) return
        // Looks through the activity's fragments for an existing LoginFragment before making a new
        // one.
        activity?.supportFragmentManager?.let {
            // If a LoginFragment is already attached to the activity, no second one is created:
            // the tab switch may have hidden it, so it is shown again.
            for (f in it.fragments) {
                if (f is LoginFragment) {
                    (activity as MainActivity?)?.showFragment(f)
                    return
                }
            }

        }
        // The new card is kept in loginFragment and placed with MainActivity.replaceCard.
        loginFragment = LoginFragment()
        (activity as MainActivity?)?.let {
            it.replaceCard(loginFragment!!)
        }
    }

    /**
     * Shows a toast and the stored name, then, given a token, loads the avatar, the session
     * details and the banner, and refreshes both lists. The session and banner replies can arrive
     * in either order.
     */
    fun freshUserData() {
        activity?.runOnUiThread {
            Toast.makeText(context, "已登陆", Toast.LENGTH_SHORT).show()
            (requireView().findViewById<TextView>(com.solvivo.sphereviewer.R.id.user_name_textview)).apply {
                text = readStr("name")
            }
        }
        val token = readStr("token") ?: return
        if (token.isEmpty()) {
            return
        }

        val avatar = readStr("avatar")
        if (avatar!= null && avatar.isNotEmpty()) {
            activity?.runOnUiThread {
                // Loads the stored avatar URL into the round head image, with the fragment as the
                // Glide lifecycle owner.
                Glide.with(this).load(avatar).into(requireView().findViewById<NiceImageView>(com.solvivo.sphereviewer.R.id.user_head_imageview))
            }
        }

        val fuelUrl = Constraint.serverUrl+"/api/user/session"
        Fuel.get(fuelUrl, listOf("token" to token))
            .responseObject(UserSession.Deserializer()) { req: Request, res: Response, result: Result<UserSession, FuelError> ->
                val (userSession, error) = result
                // infos has the form "areatext | packagename | <day> 加入", where <day> is createddt
                // up to its first "T", so any time part is dropped.
                if (error==null && userSession?.data != null) {
                    var infos:String = ""
                    userSession.let {
                        infos += it.data.areatext + " |"
                        infos += " " + it.data.packagename + " |"
                        infos += " " + it.data.createddt.split("T").first() + " 加入"
                        val phone: String = it.data.phone
                        // The session's phone is stored under "phone" in the same preferences
                        // file.
                        save("phone",phone)
                        println(phone)
                         activity?.runOnUiThread {
                            (view?.findViewById<TextView>(com.solvivo.sphereviewer.R.id.user_infos_textview))?.apply {
                                text = infos
                            }
                            (view?.findViewById<TextView>(com.solvivo.sphereviewer.R.id.user_brief_textview))?.apply {
                                text = it.data.dec
                            }
                        }
                    }
                }
            }

        val fuelUrl2 = Constraint.serverUrl + "/api/user/banners"
        Fuel.get(fuelUrl2, listOf("token" to token))
            .responseObject(Banner.Deserializer()) { req: Request, res: Response, result: Result<Banner, FuelError> ->
                val (bannerResult, error) = result
                if (error==null) {
                    bannerResult?.let {
                        if (it.data.isNullOrEmpty()) {
                            return@responseObject
                        }
                        // Only the last banner in the list becomes the profile background.
                        val url = it.data.last().full_imgurl
                        // view is null once the fragment's view is gone, and then nothing is
                        // loaded.
                        view?.findViewById<ImageView>(com.solvivo.sphereviewer.R.id.user_background_imageview)?.let { Glide.with(this).load(url).into(it) }
                    }
                }
            }

        // Both lists restart from page 1 on every login check that finds a token.
        freshRecycleViewData()

    }

    /**
     * Gives null when the fragment has no context or the key is absent.
     */
    private fun readStr(key: String) = context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)?.getString(key, null)

    /**
     * commit writes synchronously and does nothing when the fragment has no context.
     */
    fun save(key: String, str: String) {
        context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)?.edit()?.apply{
            putString(key,str)
            commit()
        }
    }

    /**
     * Opens ManagerActivity with an empty Username extra.
     */
    private var managerBtnHandle = View.OnClickListener {
        val intent = Intent(context, ManagerActivity::class.java)
        intent.putExtra("Username","")
        Tools.jumpToOtherAcitvity(false, activity!!, intent)
    }

    /**
     * Opens InfosEditActivity with an empty Username extra.
     */
    private var infosBtnHandle = View.OnClickListener {
        val intent = Intent(context, InfosEditActivity::class.java)
        intent.putExtra("Username","")
        Tools.jumpToOtherAcitvity(false, activity!!, intent)
    }

    /**
     * Binds the list that datas currently points to. setData swaps that reference without copying,
     * so the fragment's lists and the adapter share the same objects, and callers must notify
     * after swapping.
     */
    inner class MyAdapter(private val myDataset: ArrayList<UserSphereViewDataItem>) :
        RecyclerView.Adapter<MyAdapter.MyViewHolder>() {

        /**
         * Receives the pano_id of a tapped cell image, or null when the bound position no longer
         * exists.
         */
        var listener:((Int?)->Unit)? = null

        fun setMyListener(listener:(Int?)->Unit) {
            this.listener = listener
        }

        // Provide a reference to the views for each data item
        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var textview: TextView = view.findViewById<TextView>(R.id.title)
            var textViewleft: TextView = view.findViewById<TextView>(R.id.read)
            var textViewRight: TextView = view.findViewById<TextView>(R.id.praise)
            var imageview:ImageView = view.findViewById<ImageView>(R.id.imageView)
        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): MyViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.user_fragment_recycleview_cell, parent, false)
            return MyViewHolder(view)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // Skips binding for a position past the end of the current list, for example right
            // after a tab switch emptied it.
            if (position > datas.size - 1) {
                return
            }
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            holder.textview.text = datas[position].pano_name
            // The read and praise counts are shown after their labels.
            holder.textViewleft.text = "阅读：" + datas[position].seecount
            holder.textViewRight.text = "赞：" + datas[position].praisecount
            // The click handler captures the position at bind time and reads from whichever list
            // datas points to when clicked; a position that list no longer has does nothing.
            holder.imageview.setOnClickListener {
                listener?.invoke(datas.getOrNull(position)?.pano_id)
            }
            // The cell image loads from full_icon_src, tied to the fragment's lifecycle.
            Glide.with(this@UserFragment).load(datas[position].full_icon_src).into(holder.imageview)
        }

        override fun getItemCount(): Int {
            return datas.size
        }

        /**
         * Starts empty, but init replaces it with myDataset, so from construction on it is the
         * list passed in.
         */
        var datas:ArrayList<UserSphereViewDataItem> = ArrayList()

        init {
            this.datas = myDataset
        }

        public fun setData(datas: ArrayList<UserSphereViewDataItem>) {
            this.datas = datas
        }
    }


}
