package co.brarodex.copaprose.Utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Image files and permissions for the camera, the gallery, the shared post photos and the ticket.
 * Photos and shared images are kept in the app's external Pictures folder, which the
 * FileProvider (Constants.FILE_PROVIDER_PATH) serves; thumbnails go to the cache.
 */
class ImageUtility {

    fun hasPermission(context: Context, permission: String): Boolean =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun requestPermission(activity: Activity, permission: String, requestCode: Int) {
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
    }

    /** A new empty file for the camera to write its photo into. */
    @Throws(IOException::class)
    fun createImageFile(context: Context): File =
            File.createTempFile("JPEG_${System.currentTimeMillis()}_", ".jpg", picturesDir(context))

    /** The camera's file for a photo of the given name; a new photo replaces the last one. */
    fun createImageFileWithName(name: String, context: Context): File = File(picturesDir(context), "$name.jpg")

    /** Writes the bitmap to a new cache file and returns its file URI, for Picasso to show. */
    fun getBitmapUri(bitmap: Bitmap, context: Context): Uri {
        val file = File(context.cacheDir, "thumbnail_${System.currentTimeMillis()}.jpg")
        save(bitmap, file, Bitmap.CompressFormat.JPEG)
        return Uri.fromFile(file)
    }

    /**
     * The file path of a picked image: the media store's path where it gives one, else a copy of
     * the image's content in the cache. Null when the content cannot be read.
     */
    fun getRealPathFromURI(context: Context, uri: Uri): String? {
        try {
            context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use { cursor ->
                val column = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                if (column >= 0 && cursor.moveToFirst() && !cursor.isNull(column)) {
                    return cursor.getString(column)
                }
            }
        } catch (e: Exception) {
            // Not a media store URI: read its content below.
        }
        if (uri.scheme == null || uri.scheme == "file") {
            return uri.path
        }
        return try {
            val copy = File(context.cacheDir, "picked_${System.currentTimeMillis()}.jpg")
            context.contentResolver.openInputStream(uri)!!.use { input ->
                FileOutputStream(copy).use { output -> input.copyTo(output) }
            }
            copy.absolutePath
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A copy of the image at path, at most MAX_SIDE pixels on its longer side, as a JPEG to upload.
     * Null when the file is not an image.
     */
    fun rescaleFile(path: String, context: Context): File? {
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null
        }
        val options = BitmapFactory.Options()
        options.inSampleSize = 1
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_SIDE) {
            options.inSampleSize *= 2
        }
        var bitmap = BitmapFactory.decodeFile(path, options) ?: return null
        val longer = Math.max(bitmap.width, bitmap.height)
        if (longer > MAX_SIDE) {
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width * MAX_SIDE / longer,
                    bitmap.height * MAX_SIDE / longer, true)
        }
        val file = File(picturesDir(context), "upload_${System.currentTimeMillis()}.jpg")
        save(bitmap, file, Bitmap.CompressFormat.JPEG)
        return file
    }

    /** Saves the image an ImageView shows (at its own size where it is a bitmap) and returns its path. */
    fun getBitmapFromView(view: ImageView): String {
        val drawable = view.drawable
        val bitmap = if (drawable is BitmapDrawable && drawable.bitmap != null) drawable.bitmap else drawView(view)
        val file = File(picturesDir(view.context), "shared_${System.currentTimeMillis()}.png")
        save(bitmap, file, Bitmap.CompressFormat.PNG)
        return file.absolutePath
    }

    /** Saves a picture of the view as drawn on screen and returns its path. */
    fun getSnapshotBitmapFromView(view: View): String {
        val file = File(picturesDir(view.context), "snapshot_${System.currentTimeMillis()}.png")
        save(drawView(view), file, Bitmap.CompressFormat.PNG)
        return file.absolutePath
    }

    /** The code drawn in black on white, width x height pixels; null for no contents. */
    @Throws(WriterException::class)
    fun encodeAsBitmap(contents: String?, format: BarcodeFormat, width: Int, height: Int): Bitmap? {
        if (contents == null) {
            return null
        }
        val matrix = MultiFormatWriter().encode(contents, format, width, height)
        val pixels = IntArray(matrix.width * matrix.height)
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                pixels[y * matrix.width + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, matrix.width, 0, 0, matrix.width, matrix.height)
        return bitmap
    }

    private fun drawView(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(Math.max(view.width, 1), Math.max(view.height, 1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        view.draw(canvas)
        return bitmap
    }

    private fun picturesDir(context: Context): File {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        dir.mkdirs()
        return dir
    }

    private fun save(bitmap: Bitmap, file: File, format: Bitmap.CompressFormat) {
        FileOutputStream(file).use { output -> bitmap.compress(format, 90, output) }
    }

    companion object {
        const val MAX_SIDE = 1280
    }
}
