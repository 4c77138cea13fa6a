/*
 * Base activity for screens with a sponsor banner: onCreate loads a drawable into the iv_sponsor
 * view on a white background and then hides it, and openSponsorLink hands the fixed sponsor URL to
 * whichever app handles ACTION_VIEW.
 */
package co.brarodex.copaprose.Activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView

import co.brarodex.copaprose.R

open class SponsorActivity : AppCompatActivity() {

    var ivSponsor: ImageView? = null
    val sponsorLink = "https://mx.shure.com/"
    val sponsorDrawable = R.drawable.banner

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The current content view must already hold a view with id iv_sponsor, or the !! calls
        // below throw.
        ivSponsor = findViewById(R.id.iv_sponsor)
        ivSponsor!!.setImageDrawable(ContextCompat.getDrawable(this,sponsorDrawable))
        ivSponsor!!.setBackgroundColor(ContextCompat.getColor(this, R.color.white))

        ivSponsor!!.setOnClickListener({
        })
        ivSponsor!!.visibility = View.GONE
    }

    fun openSponsorLink() {
        val sponsorIntent = Intent(Intent.ACTION_VIEW)
        sponsorIntent.data = Uri.parse(sponsorLink)
        startActivity(sponsorIntent)

    }
}
