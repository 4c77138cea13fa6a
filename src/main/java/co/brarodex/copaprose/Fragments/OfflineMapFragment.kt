package co.brarodex.copaprose.Fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import co.brarodex.copaprose.AppConfigurator
import co.brarodex.copaprose.R

import com.squareup.picasso.Picasso

/**
 * The venue map as the image the event's settings give (AppConfigurator.getMapImage), shown where
 * the indoor map is not used. An event without one shows a blank page.
 */
class OfflineMapFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val mapImage = ImageView(activity)
        mapImage.scaleType = ImageView.ScaleType.FIT_CENTER
        mapImage.setBackgroundResource(R.color.white)
        val url = AppConfigurator.getMapImage(activity)
        if (url != "") {
            Picasso.with(activity).load(url).into(mapImage)
        }
        return mapImage
    }
}
