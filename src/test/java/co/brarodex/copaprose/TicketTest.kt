/*
 * Checks the ticket screen and the event home-page screen for a logged-in user against the local
 * backend. The ticket test waits for the asynchronous load, then compares the shown fields. It
 * decodes the barcode bitmap with ZXing and checks the shared picture handed to other apps through
 * a content URI. The home-page test reads the URL the web view was told to load and fetches it
 * over HTTP to check the page itself.
 */
package co.brarodex.copaprose

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.webkit.WebView
import android.widget.TextView
import co.brarodex.copaprose.AppFlow.waitUntil
import co.brarodex.copaprose.Fragments.TicketFragment
import co.brarodex.copaprose.Fragments.TicketPurchaseFragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J35 the ticket with its barcode, shared as a picture; J36 the event's home page. */
@RunWith(RobolectricTestRunner::class)
class TicketTest {

    /**
     * The backend restarts once for all three tests in the class.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = BackendServer.restart()
    }

    @Test
    fun showsTheTicketWithTheUsersBarcodeAndSharesIt() {
        val main = AppFlow.logIn("bruno@brarodex.co")
        val ticket = ModuleScreens.open(main, R.id.mi_ticket, TicketFragment::class.java)
        // The ticket loads asynchronously, and a non-empty payment id marks the fields as filled.
        waitUntil("the ticket") { ticket.tvPaymentId!!.text.isNotEmpty() }
        val shown = listOf(R.id.tv_group_name, R.id.tv_group_description, R.id.tv_name, R.id.tv_amount, R.id.tv_payment_id, R.id.tv_folio)
                .map { ticket.view!!.findViewById<TextView>(it).text.toString() }
        assertEquals(listOf("Grupo", "Pase de un día", "assitant", "$600.00 MXN", "PAY-9Q8L04", "No. Folio: 2"), shown)

        val barcode = (ticket.ivBarcode!!.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(barcode.width * barcode.height)
        // `getPixels` copies the ARGB pixels row by row, with the bitmap width as the stride.
        // ZXing binarizes them and reads the barcode.
        barcode.getPixels(pixels, 0, barcode.width, 0, 0, barcode.width, barcode.height)
        val read = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(barcode.width, barcode.height, pixels))))
        assertEquals(BarcodeFormat.CODE_128, read.barcodeFormat)
        // The barcode carries "2", the same number the folio line shows.
        assertEquals("2", read.text)

        ticket.ibShare!!.performClick()
        val share = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // The share intent is `ACTION_SEND` with the picture as a content URI from the app's
        // FileProvider authority.
        val picture: Uri = share.getParcelableExtra(Intent.EXTRA_STREAM)!!
        assertEquals("co.brarodex.copaprose.fileprovider", picture.authority)
        val png = main.contentResolver.openInputStream(picture)!!.use { it.readBytes() }
        // Bytes 1 to 3 of every PNG file spell "PNG", so this shows the shared file is a PNG
        // image.
        assertEquals("PNG", String(png, 1, 3))
    }

    @Test
    fun theTicketOpenedAgainAfterGoingBackIsShown() {
        val main = AppFlow.logIn()
        // The ticket opens twice with a back press between, and the second opening must load its
        // payment id again.
        repeat(2) {
            val ticket = ModuleScreens.open(main, R.id.mi_ticket, TicketFragment::class.java)
            waitUntil("the ticket") { ticket.tvPaymentId!!.text.isNotEmpty() }
            main.onBackPressed()
        }
    }

    @Test
    fun theHomePageLoadsTheEventsHomeUrl() {
        val main = AppFlow.logIn()
        val home = ModuleScreens.open(main, R.id.mi_ticket_purchase, TicketPurchaseFragment::class.java)
        val web = home.view!!.findViewById<WebView>(R.id.wv_survey)
        // The shadow records the URL passed to the web view. The test then fetches that same URL
        // with OkHttp to check status, content type and page text.
        assertEquals("http://127.0.0.1/registro/congreso", shadowOf(web).lastLoadedUrl)
        OkHttpClient().newCall(Request.Builder().url(shadowOf(web).lastLoadedUrl).build()).execute().use {
            assertEquals(200, it.code())
            assertEquals("text/html", it.body()!!.contentType()!!.let { type -> type.type() + "/" + type.subtype() })
            assertTrue(it.body()!!.string().contains("Congreso Brarodex"))
        }
    }
}
