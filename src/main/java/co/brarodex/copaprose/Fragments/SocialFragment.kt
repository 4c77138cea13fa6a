/*
 * Shows a paged wall of social posts in a pull-to-refresh list, and lets the user like, comment
 * on, share and create posts. Posts come from AppSession.getPosts by page number: onResume and
 * refreshPosts load page 1, and a scroll listener calls loadMore when the last row is fully
 * visible. The fields posts, page, isLoadingMore and canPullToRefresh are shared by these paths.
 * getPosts detaches the scroll listener before each request, and callers attach a fresh one
 * afterwards. Row clicks carry the post index, or for images the URL, in the view tag.
 */
package co.brarodex.copaprose.Fragments

import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import co.brarodex.copaprose.Activities.MainActivity
import co.brarodex.copaprose.Activities.PostDetailActivity
import co.brarodex.copaprose.Adapters.PostsAdapter
import co.brarodex.copaprose.Models.SocialPostModel
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.APIServices
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.ObjectServiceHandler
import co.brarodex.copaprose.Services.ServicesHandler
import co.brarodex.copaprose.Utils.CustomAlert
import co.brarodex.copaprose.Utils.ImageUtility
import co.brarodex.copaprose.Utils.Tools
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.squareup.picasso.Picasso
import java.io.File
import java.io.IOException

class SocialFragment : BrarodexFragment() {

	/**
	 * Backing list for the rows; elements are nullable because loadMore appends a null as a
	 * temporary loading row.
	 */
	var posts: ArrayList<SocialPostModel?>? = null

	var rvPosts: RecyclerView? = null
	var clNoPosts: ConstraintLayout? = null
	var postsAdapter: RecyclerView.Adapter<*>? = null
	var commentAction: View.OnClickListener? = null
	var likeAction: View.OnClickListener? = null
	var shareAction: View.OnClickListener? = null
	var imageAction: View.OnClickListener? = null
	var scrollDownToLoadMoreListener: ScrollDownToLoadMoreListener? = null
	/**
	 * Set to true once the first onResume load has answered.
	 */
	var alreadyLoaded: Boolean = false
	/**
	 * True from the moment a scroll triggers loadMore until its answer is handled; it keeps the
	 * scroll listener from firing again meanwhile.
	 */
	var isLoadingMore: Boolean = false

	var refreshLayout: SwipeRefreshLayout? = null
	/**
	 * Pull-to-refresh is honoured only while this is true: it is false before the first load
	 * answers and while a page is loading.
	 */
	var canPullToRefresh: Boolean = false
	/**
	 * Page number passed to the session; reset to 1 on resume and refresh, raised by loadMore and
	 * lowered again if that page fails.
	 */
	var page = 1

	var pbLoading: ProgressBar? = null
	/**
	 * Rescaled photo to attach to the next new post; set by setFileThumbnail and cleared whenever
	 * the create dialog is dismissed.
	 */
	var newPostImage: File? = null
	var createPostDialog: Dialog? = null
	val service = APIServices()
	var appSession = AppSession.instance
	val constants = Constants.instance
	/**
	 * Path of the file the camera app is told to write into; setFileThumbnail reads it when given
	 * a null path.
	 */
	var photoFromCameraPath: String? = null

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
	                          savedInstanceState: Bundle?): View? {

		// The inflated root is the SwipeRefreshLayout itself, so it is both the refresh control
		// and the view returned below.
		refreshLayout = inflater.inflate(R.layout.fragment_social, container, false) as SwipeRefreshLayout

		rvPosts = refreshLayout!!.findViewById(R.id.rv_posts) as RecyclerView
		clNoPosts = refreshLayout!!.findViewById(R.id.cl_no_posts) as ConstraintLayout
		pbLoading = refreshLayout!!.findViewById(R.id.pb_loading) as ProgressBar

		// For image clicks the tag holds the image URL rather than an index.
		imageAction = View.OnClickListener { view ->
			val imageURL = view.tag.toString()
			openImageDetailPopup(imageURL)
		}

		// The tag is the post's index in posts; the detail screen gets that index, the current
		// page and the post and author ids.
		commentAction = View.OnClickListener { view ->
			val i = Intent(activity!!, PostDetailActivity::class.java)
			i.putExtra("postIndex", view.tag.toString().toInt())
			i.putExtra("postPage", page)

			i.putExtra("user_id_post", posts!![view.tag.toString().toInt()]!!.user!!.id.toString())
			i.putExtra("post_id", posts!![view.tag.toString().toInt()]!!.id.toString())

			activity!!.startActivity(i)
		}

		likeAction = View.OnClickListener { view ->

			val likeContainer = view.findViewById(R.id.ll_like) as LinearLayout
			val pbLike = view.findViewById(R.id.pb_like) as ProgressBar

			// The like row is swapped for a spinner until the request answers, and is restored
			// whether or not it succeeded.
			likeContainer.visibility = View.GONE
			pbLike.visibility = View.VISIBLE

			val selectedPost = posts!![view.tag.toString().toInt()]
			service.likePost(selectedPost!!.id!!, activity!!, object : ServicesHandler {
				override fun processFinish(output: String?, errorMessage: String?, success: Boolean?) {

					likeContainer.visibility = View.VISIBLE
					pbLike.visibility = View.GONE

					// On success the count and flag are flipped locally rather than reloaded:
					// likes 5 with user_like true becomes 4 with user_like false.
					if (errorMessage.isNullOrEmpty()) {
						var likes = selectedPost.likes!!

						if (selectedPost.user_like!!) {
							likes--
						} else {
							likes++
						}

						selectedPost.likes = likes
						selectedPost.user_like = !selectedPost.user_like!!

						// Keeps the session's post list in step with the local change. The session
						// gets a copy without the loading row, so paging adds nothing to this list.
						appSession.posts = ArrayList(posts!!.filterNotNull())
						(postsAdapter as PostsAdapter).updateList()
					}

				}
			})

		}

		// The tag is used both as the adapter position to find the row view and as the index into
		// posts, so the two must line up.
		shareAction = View.OnClickListener { view ->
			val postView = rvPosts!!.layoutManager!!.findViewByPosition(view.tag.toString().toInt())
			val selectedPost = posts!![view.tag.toString().toInt()]!!
			this@SocialFragment.sharePost(selectedPost, postView!!)
		}

		return refreshLayout
	}

	override fun onResume() {

		super.onResume()

		// Picks up any adapter already on the list, so refreshPosts can reuse it instead of
		// building a new one.
		postsAdapter = rvPosts!!.adapter
		// Each resume reloads the wall from its first page, as a refresh does.
		page = 1

		// Pull-to-refresh is enabled once this answers, even when the load failed and posts is
		// null.
		getPosts(true) { posts ->
			canPullToRefresh = true
			activity!!.runOnUiThread {
				if (posts != null) {
					this@SocialFragment.posts = ArrayList(posts)

					if (this@SocialFragment.posts!!.size == 0) {
						clNoPosts!!.visibility = View.VISIBLE
					} else {
						clNoPosts!!.visibility = View.GONE
						// A new layout manager and adapter are installed on every resume that
						// returns posts.
						rvPosts!!.layoutManager = LinearLayoutManager(activity!!)
						rvPosts!!.adapter = PostsAdapter(this@SocialFragment.posts!!, activity!!, commentAction!!, likeAction!!, shareAction!!, imageAction!!)
						postsAdapter = rvPosts!!.adapter

						scrollDownToLoadMoreListener = ScrollDownToLoadMoreListener()
						rvPosts!!.addOnScrollListener(scrollDownToLoadMoreListener!!)
					}
				} else {
					clNoPosts!!.visibility = View.VISIBLE
				}

				pbLoading!!.visibility = View.GONE

			}

			alreadyLoaded = true

		}

		// If the first load has not answered yet, or a page is loading, the refresh spinner is
		// stopped at once and nothing is requested.
		refreshLayout!!.setOnRefreshListener {
			if (!canPullToRefresh) {
				refreshLayout!!.isRefreshing = false
			} else {
				this@SocialFragment.refreshPosts()
			}
		}

	}

	/**
	 * Reloads page 1, reusing the existing adapter by clearing and refilling it, and scrolls back
	 * to the top.
	 */
	fun refreshPosts() {
		page = 1
		getPosts(true) { posts ->
			try {
				activity!!.runOnUiThread {
					if (posts != null) {
						this@SocialFragment.posts = ArrayList(posts)

						if (this@SocialFragment.posts!!.size == 0) {
							clNoPosts!!.visibility = View.VISIBLE
							rvPosts!!.visibility = View.GONE
						} else {
							clNoPosts!!.visibility = View.GONE
							rvPosts!!.visibility = View.VISIBLE
							if (postsAdapter == null) {
								rvPosts!!.layoutManager = LinearLayoutManager(activity!!)
								rvPosts!!.adapter = PostsAdapter(this@SocialFragment.posts!!, activity!!, commentAction!!, likeAction!!, shareAction!!, imageAction!!)
								postsAdapter = rvPosts!!.adapter
							} else {
								(postsAdapter as PostsAdapter).clear()
								(postsAdapter as PostsAdapter).addAll(posts)
							}

							scrollDownToLoadMoreListener = ScrollDownToLoadMoreListener()
							rvPosts!!.addOnScrollListener(scrollDownToLoadMoreListener!!)
							// After refilling, the list jumps to the first row so the user sees
							// the newest page 1 content.
							rvPosts!!.scrollToPosition(0)
						}
					}
					// The spinner stops in every case, including a failed load where the rows are
					// left as they were.
					refreshLayout!!.isRefreshing = false
				}
			} catch (e: java.lang.Exception) {
				Log.e("FROM CRASLYTICS: ", "somn here is null")
			}
		}
	}

	override fun configureAppbar() {
		(activity as MainActivity).setAppbarTitle(resources.getString(R.string.social))
		setHasOptionsMenu(true)
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		// Clearing first leaves only this fragment's add-post menu in the app bar.
		menu.clear()
		inflater.inflate(R.menu.appbar_w_add_post_menu, menu)
		super.onCreateOptionsMenu(menu, inflater)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {

		return when (item.itemId) {
			// The item is reported as handled even if opening the popup throws.
			R.id.action_create -> {
				try {
					openCreatePostPopup()
				} catch (ex: Exception) {
				}

				true
			}
			else -> super.onOptionsItemSelected(item)
		}

	}

	/**
	 * Asks the session for the current page and hands the callback the post list, or null when the
	 * session reports an error.
	 */
	fun getPosts(forceAPICall: Boolean, callback: (ArrayList<SocialPostModel?>?) -> Unit) {

		try {
			// Detaches the scroll listener so no further load can start while this request runs;
			// on the first call the listener is null and the thrown exception is ignored.
			rvPosts!!.removeOnScrollListener(scrollDownToLoadMoreListener!!)
			scrollDownToLoadMoreListener = null
		} catch (ignored: Exception) {
		}

		appSession.getPosts(page, activity, forceAPICall, object : ObjectServiceHandler {
			override fun processFinish(output: Any?, errorMessage: String?, success: Boolean?) {

				var posts: ArrayList<SocialPostModel?>? = null

				if (errorMessage.isNullOrBlank()) {
					posts = output as ArrayList<SocialPostModel?>
				}

				callback(posts)
			}
		})

	}

	/**
	 * Raises the page, shows a loading row by appending null, then after a short delay asks the
	 * session for the new page.
	 */
	private fun loadMore() {
		page ++
		posts!!.add(null)
		(postsAdapter as PostsAdapter).updateList()

		Handler().postDelayed({

			getPosts(true, { posts ->

				try {
					// Drops the null loading row before the answer is applied.
					this@SocialFragment.posts!!.removeAt(this@SocialFragment.posts!!.size - 1)

					activity!!.runOnUiThread {
						(postsAdapter as PostsAdapter).updateList()
						if (posts != null && !posts.isEmpty()) {
							// The session answers with every page loaded so far, so it replaces the list.
							(postsAdapter as PostsAdapter).clear()
							(postsAdapter as PostsAdapter).addAll(posts)

							// The fragment's list becomes the adapter's list, so the scroll
							// listener compares against the row count actually shown.
							this.posts = (postsAdapter as PostsAdapter).filteredPosts

							scrollDownToLoadMoreListener = ScrollDownToLoadMoreListener()
							rvPosts!!.addOnScrollListener(scrollDownToLoadMoreListener!!)
						} else {
							// A failed page (or no posts at all) rolls the page number back, so the next
							// scroll to the bottom asks for the same page again.
							page --
						}
						// Both flags are reset on success and failure, re-enabling paging and
						// pull-to-refresh.
						isLoadingMore = false
						canPullToRefresh = true
					}
				} catch (ex: Exception) {}


			})

		}, 500)
	}

	/**
	 * Starts loadMore when the last item is fully visible. A fresh instance is attached after each
	 * successful load.
	 */
	inner class ScrollDownToLoadMoreListener : RecyclerView.OnScrollListener() {

		override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
			super.onScrollStateChanged(recyclerView, newState)
		}

		override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
			super.onScrolled(recyclerView, dx, dy)
			val layoutManager = recyclerView.layoutManager as LinearLayoutManager?

			if (!isLoadingMore && layoutManager != null) {
				val lastPosition = layoutManager.findLastCompletelyVisibleItemPosition()
				// With 10 posts shown, reaching position 9 triggers a load; the null row makes the
				// size 11, and if the session then returns 20 posts the next trigger is at
				// position 19.
				if (lastPosition == posts!!.size - 1) {

					// loadMore's synchronous part only schedules the request, so setting the flags
					// right after it still happens before any answer arrives.
					loadMore()
					isLoadingMore = true
					canPullToRefresh = false

				}
			}
		}

	}

	/**
	 * Builds the create-post dialog; tapping send posts the text first and then, if a photo was
	 * chosen, uploads it against the new post's id.
	 */
	fun openCreatePostPopup() {

		createPostDialog = Dialog(activity!!)
		val createPostPopup = CustomAlert()

		val chooseFile = View.OnClickListener { openFileChooserPopup() }

		val createNewPost = View.OnClickListener { view ->

			val etNewPost = createPostDialog!!.findViewById(R.id.et_new_post) as EditText

			val createPostButton = view as Button

			val pbSend = createPostDialog!!.findViewById(R.id.pb_send) as ProgressBar

			val postText = etNewPost.text.toString()

			// Empty text is rejected with a toast and nothing is sent; text of only spaces passes
			// this check.
			if (postText.isEmpty()) {
				Toast.makeText(activity!!, getString(R.string.error_required_post_content), Toast.LENGTH_SHORT).show()
			} else {

				// The button text is hidden and a spinner shown while the request runs; both are
				// restored if creation fails.
				createPostButton.setTextColor(ContextCompat.getColor(activity!!, android.R.color.transparent))
				pbSend.visibility = View.VISIBLE

				service.createPost(postText, activity!!, object : ServicesHandler {
					override fun processFinish(output: String?, errorMessage: String?, success: Boolean?) {

						if (errorMessage.isNullOrBlank()) {

							// Without a photo the dialog closes and the wall reloads straight
							// away.
							if (newPostImage == null) {
								createPostDialog!!.dismiss()
								refreshLayout!!.isRefreshing = true
								refreshPosts()
							} else {

								val mapper = jacksonObjectMapper()
								// The create response is read as the new post so its id can be
								// used for the photo upload.
								val post: SocialPostModel = mapper.readValue(output!!)

								// If the response carries no id, no upload is made and the dialog
								// stays open.
								post.id?.let {
									service.uploadPostPhoto(it, newPostImage!!, activity!!, object : ServicesHandler {
										override fun processFinish(output: String?, errorMessage: String?, success: Boolean?) {

											if (errorMessage.isNullOrBlank()) {
											}
                                            // The dialog closes and the wall reloads after the
                                            // upload answers, whether or not it reported an error.
                                            createPostDialog!!.dismiss()
                                            refreshLayout!!.isRefreshing = true
                                            refreshPosts()


										}
									}) }

							}

						} else {
							createPostButton.setTextColor(ContextCompat.getColor(activity!!, R.color.white))
							pbSend.visibility = View.GONE
						}

					}
				})

			}
		}

		createPostPopup.showCreatePostPopup(activity!!, createPostDialog, chooseFile, createNewPost)

		// Dismissing the dialog, by sending or cancelling, forgets the chosen photo so it is not
		// attached to a later post.
		createPostDialog!!.setOnDismissListener {
			newPostImage = null
		}

	}

	fun openImageDetailPopup(imageURL: String) {
		val dialog = Dialog(activity!!)
		val popup = CustomAlert()
		popup.showImageDetailPopup(activity!!, imageURL, dialog)
	}

	fun openFileChooserPopup() {

		val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
		builder.setTitle(getString(R.string.hint_select_photo))

		// The item index follows the order of the labels: 0 is the camera and 1 is the gallery.
		builder.setItems(arrayOf(getString(R.string.from_camera), getString(R.string.from_gallery)), DialogInterface.OnClickListener { dialog, which ->
			when (which) {
				0 -> takePhotoFromCamera()
				1 -> choosePhotoFromGallery()
			}
		})

		builder.show()

	}

	/**
	 * Each tap requests at most one missing permission, read before write, and opens the gallery
	 * picker only when both are held.
	 */
	fun choosePhotoFromGallery() {

		if (!ImageUtility().hasPermission(activity!!, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
			ImageUtility().requestPermission(activity!!, android.Manifest.permission.READ_EXTERNAL_STORAGE, constants.REQUEST_GALLERY)
		} else if (!ImageUtility().hasPermission(activity!!, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			ImageUtility().requestPermission(activity!!, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, constants.REQUEST_GALLERY)
		} else {
			val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)

			activity!!.startActivityForResult(intent, constants.FROM_GALLERY)
		}

	}

	/**
	 * Checks the camera and write permissions one at a time like the gallery path, then opens the
	 * camera app only if one is installed.
	 */
	fun takePhotoFromCamera() {

		if (!ImageUtility().hasPermission(activity!!, android.Manifest.permission.CAMERA)) {
			ImageUtility().requestPermission(activity!!, android.Manifest.permission.CAMERA, constants.REQUEST_CAMERA)
		} else if (!ImageUtility().hasPermission(activity!!, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			ImageUtility().requestPermission(activity!!, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, constants.REQUEST_CAMERA)
		} else {
			val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

			if (takePictureIntent.resolveActivity(activity!!.packageManager) != null) {
				// Create the File where the photo should go
				var photoFile: File? = null
				try {
					photoFile = ImageUtility().createImageFileWithName("postImage", activity!!)
				} catch (ex: IOException) {
					// Error occurred while creating the File

				}

				// Continue only if the File was successfully created
				if (photoFile != null) {
					// The path is kept so setFileThumbnail can find the photo later, since the
					// camera writes to this file rather than returning a path.
					photoFromCameraPath = photoFile.absolutePath

					// The file is exposed through the app's FileProvider so the camera app can
					// write to it.
					val photoURI = FileProvider.getUriForFile(activity!!, constants.FILE_PROVIDER_PATH, photoFile)

					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
					activity!!.startActivityForResult(takePictureIntent, constants.FROM_CAMERA)
				}
			}
		}

	}

	/**
	 * Rescales the chosen image into newPostImage and shows a thumbnail of it in the open create
	 * dialog; a null path means the last camera photo.
	 */
	fun setFileThumbnail(imagePath: String?) {

		val imageView = createPostDialog!!.findViewById(R.id.iv_new_post) as ImageView

		newPostImage = if (imagePath != null) {
			ImageUtility().rescaleFile(imagePath, activity!!)
		} else {
			ImageUtility().rescaleFile(photoFromCameraPath!!, activity!!)
		}

		if (newPostImage != null) {
			// The preview is cut down to 512 by 384 pixels; if decoding fails no thumbnail is
			// shown, though newPostImage stays set.
			val thumbImage = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(newPostImage!!.path), 512, 384)

			if (thumbImage != null) {
				Picasso.with(activity).load(ImageUtility().getBitmapUri(thumbImage, activity!!)).into(imageView)
			}
		}

	}

	/**
	 * Text-only posts are copied to the clipboard; posts with an image share the image as it is
	 * drawn in the row, through another app.
	 */
	fun sharePost(postToShare: SocialPostModel, postView: View) {

		if (postToShare.post_image.isNullOrEmpty()) {
			val clipboard = activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
			val clip = ClipData.newPlainText("post_content", postToShare.message)
			clipboard.primaryClip = clip

			Tools.notification(activity, (activity as MainActivity).clMainLayout as ViewGroup, getString(R.string.copied_to_clipboard))
		} else {

			val imageView = postView.findViewById(R.id.iv_post) as ImageView

			// Sharing is skipped when the row's image has not loaded yet, since there is nothing
			// to capture.
			if (imageView.drawable != null) {
				val path = ImageUtility().getBitmapFromView(imageView)
				val imageFile = File(path)

				val photoURI = FileProvider.getUriForFile(activity!!, constants.FILE_PROVIDER_PATH, imageFile)

				val shareIntent = Intent(Intent.ACTION_SEND)
				shareIntent.type = "image/*"
				shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI)

				activity!!.startActivity(shareIntent)
			}

		}


	}

}
