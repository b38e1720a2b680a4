/*
 * Lets a logged-in user change their nickname, avatar and background banner. Click listeners wired
 * in onStart either send the nickname straight to the server or record in photoCmd which image is
 * being changed and open a one-photo picker. onActivityResult reads the chosen path and routes it
 * by photoCmd to chanageHeadImage or resize800x400. Each image path loads the picture with Glide,
 * scales it, writes a JPEG to the cache directory, shows that file, and uploads it. A second
 * request then links the returned URL to the profile avatar, or to the user's banner list.
 */
package com.solvivo.Activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.shehuan.niv.NiceImageView
import com.solvivo.R
import com.solvivo.TitleBar
import com.solvivo.fragment.Constraint
import com.solvivo.fragment.TestSphereViewFragment
import com.mellarix.pickphotoview.PickPhotoView
import com.mellarix.pickphotoview.util.PickConfig
import java.io.File
import java.io.FileOutputStream

class InfosEditActivity : NavigationActivity()  {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.infos_edit_activity)
		initUI()
	}

	/**
	 * On KitKat only the status bar is made translucent. On Lollipop and later the translucent
	 * flags are cleared, content is laid out under the status bar, and that bar is painted
	 * transparent.
	 */
	private fun initUI() {
		if (hasKitKat() && !hasLollipop()) {
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
		} else if (hasLollipop()) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
			val decorView = window.decorView
			val option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			decorView.systemUiVisibility = option
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
			window.statusBarColor = Color.TRANSPARENT
		}
		// On M and later this replaces the whole systemUiVisibility value set above, so
		// LAYOUT_STABLE is dropped and dark status-bar icons are requested.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		}


		val titlebar =  findViewById<TitleBar>(R.id.titlebar)

		// parseColor reads this as #AARRGGBB, so the alpha byte 00 makes the title bar background
		// fully transparent.
		titlebar.setBackgroundColor(Color.parseColor("#0064b4ff"))
		titlebar.setLeftTextColor(Color.WHITE)
		titlebar.setTitleColor(Color.BLACK)
		titlebar.setActionTextColor(Color.BLUE)
		titlebar.setLeftImageResource(R.drawable.ic_back_icon)
		titlebar.setLeftText("返回")
		titlebar.setTitle("编辑个人信息")//设置标题
		titlebar.setDividerColor(Color.GRAY)
		titlebar.setLeftClickListener(object :View.OnClickListener{
			override fun onClick(view: View) {
				this@InfosEditActivity.finish()
			}
		})


	}




	// 设置监听事件
	override fun onStart() {
		// Listeners are attached each time the activity becomes visible; setting the same listener
		// again only replaces it.
		super.onStart()

		this.findViewById<NiceImageView>(com.solvivo.sphereviewer.R.id.user_head_imageview).setOnClickListener(imagehandle)

		val usernameEditText = this.findViewById<EditText>(com.solvivo.sphereviewer.R.id.username_edit_text)
		this.findViewById<Button>(com.solvivo.sphereviewer.R.id.confirm_btn).setOnClickListener(confirmHandle)

		this.findViewById<ImageView>(com.solvivo.sphereviewer.R.id.bg_image).setOnClickListener(bannerHandle)


	}

	/**
	 * Requires a non-empty token, otherwise a toast tells the user to log in and go back. photoCmd
	 * must be set before the picker opens, because onActivityResult uses it to decide where the
	 * chosen photo goes.
	 */
	private val imagehandle: View.OnClickListener = object : View.OnClickListener{
		override fun onClick(view: View) {
			if (token != null && token!!.isNotEmpty()) {
				photoCmd = "userHead"
				PickPhotoView.Builder(this@InfosEditActivity)
						.setPickPhotoSize(1)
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

			} else {
				Toast.makeText(this@InfosEditActivity, "你需要先登录，请退回上一层。", Toast.LENGTH_LONG).show()
			}
		}



	}



	/**
	 * Same flow as imagehandle, but tags the pick as "banner" so the result goes through the
	 * 800x400 banner path.
	 */
	private val bannerHandle: View.OnClickListener = object : View.OnClickListener{
		override fun onClick(view: View) {
			if (token != null && token!!.isNotEmpty()) {
				photoCmd = "banner"
				PickPhotoView.Builder(this@InfosEditActivity)
						.setPickPhotoSize(1)
						.setClickSelectable(true)
						.setShowCamera(true) //or false hide camera
						.setSpanCount(3)
						.setLightStatusBar(true)
						.setStatusBarColor(R.color.white)
						.setToolbarColor(R.color.white)
						.setToolbarTextColor(R.color.black)
						.setSelectIconColor(R.color.pink)
						.setShowGif(false)
						.start()

			} else {
				Toast.makeText(this@InfosEditActivity, "你需要先登录，请退回上一层。", Toast.LENGTH_LONG).show()
			}
		}



	}

	/**
	 * The nickname is read at click time; an empty one shows a toast and sends nothing. The name
	 * goes into the URL path and the token into the query string.
	 */
	private val confirmHandle: View.OnClickListener = object : View.OnClickListener{
		override fun onClick(view: View) {
			var usernameEditText = this@InfosEditActivity.findViewById<EditText>(com.solvivo.sphereviewer.R.id.username_edit_text)
			var name = usernameEditText.text.toString()
			if (name.isEmpty()) {
				Toast.makeText(this@InfosEditActivity, "请先输入昵称", Toast.LENGTH_LONG).show()
				return
			}

			Fuel.put(Constraint.serverUrl + "/api/appmys/nickname/" + name +"?token=" + token)
					.responseObject(TestSphereViewFragment.SimpleData.Deserializer()){ request,  response, result ->
						val (data, error) = result
						// Success means no transport error and a server code of 100. Only then is
						// nikename updated; any other outcome is just printed.
						if (error == null && ((data?.code) == 100)){
							println("finish")

							// The toast is posted to the UI thread whatever thread the response
							// callback runs on.
							this@InfosEditActivity.runOnUiThread {
								Toast.makeText(this@InfosEditActivity,  "昵称已经更新", Toast.LENGTH_LONG).show()
							}
							this@InfosEditActivity.nikename = name

						}else{
							val msg = "error$data"
							println(msg)
						}
					}

		}

	}


	/**
	 * Holds "userHead" or "banner". It stays empty until a picker is opened, and then the when in
	 * onActivityResult matches nothing.
	 */
	private var photoCmd = ""

	/**
	 * preload() decodes the picked file without a view target, so the listener is the only
	 * consumer of the bitmap. Returning false from both callbacks lets Glide finish normally. On a
	 * load failure nothing is resized or uploaded.
	 */
	private fun chanageHeadImage(fileUrl: String?) {
		fun to300x300(img: Bitmap?) {

			if (img == null) {
				return
			}

			// The two axes are scaled separately to exactly 300x300, so the aspect ratio is not
			// kept: a 1200x900 photo gets factors 0.25 and 0.333.
			val imgHeight = img.height*1.0
			val imgWidth  = img.width*1.0
			val scaleSize = 300f

			val matrix = Matrix()
			matrix.postScale((scaleSize / imgWidth).toFloat(), (scaleSize / imgHeight).toFloat())
			// The last argument, true, turns on filtering, which smooths the result when it is
			// scaled down.
			val scaled = Bitmap.createBitmap(img, 0, 0, img.width, img.height, matrix, true)
			var filepath  = ""

			val path = this@InfosEditActivity.getDiskCachePath(this@InfosEditActivity);
			println(path)
			// The file name is fixed, so each avatar pick overwrites the previous tmp.jpg.
			filepath = "$path/tmp.jpg"

			var out =  FileOutputStream(File(filepath));
			try {
				// Quality is 9 on the 0 to 100 JPEG scale, against 80 for the banner, so the
				// avatar file is heavily compressed.
				scaled.compress(Bitmap.CompressFormat.JPEG, 9, out)
			}catch (err: Error) {

			}
			out.close()

			var file = File(filepath)
			val bytes = file.readBytes()
			println(bytes.count())

			// The view shows the decoded JPEG from disk, so it matches the bytes that will be
			// uploaded rather than the scaled bitmap.
			val theBitmap = BitmapFactory.decodeByteArray(file.readBytes(), 0, file.readBytes().count())
			findViewById<NiceImageView>(com.solvivo.sphereviewer.R.id.user_head_imageview).setImageBitmap(theBitmap)
			println(theBitmap.width)

			// The upload starts only after the stream is closed, so the whole file is on disk.
			uploadPhoto(filepath)
		}

		Glide.with(this).asBitmap().load(fileUrl).listener(object: RequestListener<Bitmap> {
			override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
				to300x300(resource)
				return false
			}

			override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
				return false
			}
		}).preload()

	}

	private fun uploadPhoto(filepath: String) {

		// Multipart upload with an inline "action" part naming the purpose and the JPEG file part.
		// Progress is printed as a percentage: 512 of 2048 bytes prints go->25.
		Fuel.upload(Constraint.serverUrl + "/api/common/file/user/image/upload?token=" + token)
				.add(InlineDataPart("image.user.avatar", "action"))
				.add { FileDataPart(File(filepath), contentType = "image/jpeg") }
				.requestProgress { completedBytes, totalBytes ->
					val msg = "go->" + (completedBytes.toFloat() / totalBytes.toFloat() * 100f).toInt()
					println(msg)
				}
				.responseObject(UploadActivity.Upload.Deserializer()) { request, response, result ->
					val (data, error) = result
					// A transport error or an empty body stops here with a toast, and the profile
					// request is not sent.
					if (error != null || data == null) {
						// 出错 用Toast 提示错误信息
						println("上传照片出错， 请重试。")
						this@InfosEditActivity.runOnUiThread {
							Toast.makeText(this@InfosEditActivity, "上传照片出错， 请重试。", Toast.LENGTH_LONG).show()
						}
						return@responseObject
					}

					// The avatar is linked by the first uploaded item's fullurl, while the banner
					// flow uses its url field.
					val imageurl = data.data.first().fullurl
					val parameters =  listOf("token" to token, "avatar" to imageurl)
					// The token and avatar URL are passed as request parameters here rather than
					// appended to the URL by hand.
					Fuel.put(Constraint.serverUrl + "/api/appmys/avatar/" , parameters)
							.responseObject(TestSphereViewFragment.SimpleData.Deserializer()){ request,  response, result ->
								val (data, error) = result
								if (error == null && ((data?.code) == 100)){
									println("finish")

									this@InfosEditActivity.runOnUiThread {
										Toast.makeText(this@InfosEditActivity,  "头像已经更新", Toast.LENGTH_LONG).show()
									}
									// Stored only after the server accepts it; Me shows the stored avatar.
									this@InfosEditActivity.save("avatar", imageurl)

								}else{
									val msg = "error$data"
									println(msg)
								}
							}

				}
	}

	/**
	 * Same pipeline as chanageHeadImage, but with an 800x400 target, JPEG quality 80, baner.jpg as
	 * the file and bg_image as the view. It ends in chanageBanner instead of uploadPhoto.
	 */
	private fun resize800x400(fileUrl: String?) {
		fun to800x400(img: Bitmap?) {

			if (img == null) {
				return
			}

			val imgHeight = img.height*1.0
			val imgWidth  = img.width*1.0
			val scaleWidth = 800f
			val scaleHeight = 400f

			val matrix = Matrix()
			// Axes are again scaled independently: 1600x1200 gets factors 0.5 and 0.333 and
			// becomes exactly 800x400.
			matrix.postScale((scaleWidth / imgWidth).toFloat(), (scaleHeight / imgHeight).toFloat())
			val scaled = Bitmap.createBitmap(img, 0, 0, img.width, img.height, matrix, true)
			var filepath  = ""
			val path = this@InfosEditActivity.getDiskCachePath(this@InfosEditActivity);
			println(path)
			filepath = "$path/baner.jpg"

			var out =  FileOutputStream(File(filepath));
			try {
				scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
			}catch (err: Error) {

			}
			out.close()

			var file = File(filepath)
			val bytes = file.readBytes()
			println(bytes.count())

			val theBitmap = BitmapFactory.decodeByteArray(file.readBytes(), 0, file.readBytes().count())
			findViewById<ImageView>(com.solvivo.sphereviewer.R.id.bg_image).setImageBitmap(theBitmap)
			println(theBitmap.width)

			chanageBanner(filepath)
		}

		Glide.with(this).asBitmap().load(fileUrl).listener(object: RequestListener<Bitmap> {
			override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
				to800x400(resource)
				return false
			}

			override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
				return false
			}
		}).preload()

	}


	/**
	 * Three steps: upload the file, fetch the user's banners, then create or update one. The
	 * second request is only sent from the callback of the first, and the third from the callback
	 * of the second.
	 */
	private fun chanageBanner(filepath: String) {

		// Updates the banner with the given id, sending the new image URL and a fixed title as
		// parameters and the token in the query.
		fun putUserBanner(url: String, id: Int) {
			val parameters = listOf("title" to "banner图片", "imgurl" to url)
			Fuel.put(Constraint.serverUrl + "/api/user/banners/" + id + "?token=" + token, parameters)
					.responseObject(TestSphereViewFragment.SimpleData.Deserializer()){ request,  response, result ->
						val (data, error) = result
						if (error == null && ((data?.code) == 100)){
							println("finish")

							this@InfosEditActivity.runOnUiThread {
								Toast.makeText(this@InfosEditActivity,  "背景图已经更新", Toast.LENGTH_LONG).show()
							}

						}else{
							val msg = "error$data"
							println(msg)
						}
					}
		}
		// Creates a new banner with the same title and image URL parameters, used when the user
		// has none yet.
		fun addUserBanner(url: String) {
			println("->$url")
			val parameters = listOf("title" to "banner图片", "imgurl" to url)
			Fuel.post(Constraint.serverUrl + "/api/user/banners?token=" + token, parameters)
					.responseObject(TestSphereViewFragment.SimpleData.Deserializer()){ request,  response, result ->
						val (data, error) = result
						if (error == null && ((data?.code) == 100)){
							println("finish")
							this@InfosEditActivity.runOnUiThread {
								Toast.makeText(this@InfosEditActivity,  "背景图已经更新", Toast.LENGTH_LONG).show()
							}
						}else{
							val msg = "error$data"
							println(msg)
						}
					}

		}

		Fuel.upload(Constraint.serverUrl + "/api/common/file/user/image/upload?token=" + token)
				.add(InlineDataPart("vgo.user.banner", "action"))
				.add { FileDataPart(File(filepath), contentType = "image/jpeg") }
				.requestProgress { completedBytes, totalBytes ->
					val msg = "go->" + (completedBytes.toFloat() / totalBytes.toFloat() * 100f).toInt()
					println(msg)
				}
				.responseObject(UploadActivity.Upload.Deserializer()) { request, response, result ->
					val (data, error) = result
					if (error != null || data == null) {
						// 出错 用Toast 提示错误信息
						println("上传照片出错， 请重试。")
						this@InfosEditActivity.runOnUiThread {
							Toast.makeText(this@InfosEditActivity, "上传照片出错， 请重试。", Toast.LENGTH_LONG).show()
						}
						return@responseObject
					}


					// An empty url stops the flow, so no banner record is created or changed.
					if(data.data.first().url.isEmpty()) {
						return@responseObject
					}

					val imageurl = data.data.first().url

					val parameters =  listOf("token" to token)

					// The token goes as a parameter of this GET, and the returned list decides
					// between adding and updating.
					Fuel.get(Constraint.serverUrl + "/api/user/banners" , parameters)
							.responseObject(Banner.Deserializer()){ request,  response, result ->
								val (data, error) = result
								// If the list response cannot be parsed into data, nothing is
								// added or updated.
								data?: return@responseObject

								// 没有背景图时新增，否则更新最后一张
								if (data.data.isEmpty()) {
									println("add")
									addUserBanner(imageurl)
								} else {
									// Only the last banner is replaced. If its id is null, nothing
									// is sent and no toast appears.
									if ( data.data.last().id != null) {
										var id = data.data.last().id!!
										println("put")
										putUserBanner(imageurl, id)
									}
								}

							}
				}
	}


	/**
	 * Every constructor parameter has a default, so Kotlin generates a no-arg constructor. Gson
	 * can use it, and fields missing from the JSON keep these defaults.
	 */
	data class Banner(
			var code: Int = 0,
			var data: ArrayList<BannerItem> = arrayListOf()
	) {
		class Deserializer : ResponseDeserializable<Banner> {
			override fun deserialize(content: String): Banner? = Gson().fromJson(content, Banner::class.java)
		}
	}

	/**
	 * Only the id is read from each banner entry. It is nullable so that entries without an id
	 * parse instead of failing.
	 */
	data class BannerItem(
			var id: Int? = null
	) {
		class Deserializer : ResponseDeserializable<BannerItem> {
			override fun deserialize(content: String): BannerItem? = Gson().fromJson(content, BannerItem::class.java)
		}
	}




	/**
	 * Uses the app's external cache when external storage is mounted or built in (not removable),
	 * otherwise the internal cache directory.
	 */
	fun getDiskCachePath(context: Context): String {
		if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() || !Environment.isExternalStorageRemovable()) {
			return context.externalCacheDir!!.path
		} else {
			return context.cacheDir.path
		}
	}

	/**
	 * Checks run in order: a cancelled picker, a missing result Intent, then the picker's request
	 * code. Only after all three is the list of selected paths read.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

		// RESULT_CANCELED means the user left the picker without choosing.
		if (resultCode == RESULT_CANCELED) {
			println(resultCode)
			return
		}

		if (data == null) {
			println("data == null ")
			return
		}

		if (requestCode == PickConfig.PICK_PHOTO_DATA) {
			var select =  data.getSerializableExtra(PickConfig.INTENT_IMG_LIST_SELECT) as ArrayList<String>

			// An empty selection ends here without resizing or uploading anything.
			if (select.isEmpty()) {

				return
			}

			// Only the first path is used, which matches the picker's limit of one photo.
			when (photoCmd ) {
				"userHead"->  {

					chanageHeadImage(select.first()) // 适配图片后， 同时上传图片成功后 更新头像！！
				}
				"banner" -> {
					this.resize800x400(select.first())

				}
			}


		}
	}



}
