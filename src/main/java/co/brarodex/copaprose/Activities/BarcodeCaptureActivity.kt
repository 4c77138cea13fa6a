package co.brarodex.copaprose.Activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.SurfaceView

import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector

/**
 * The code scanner: shows the camera's preview and finishes with CommonStatusCodes.SUCCESS and the
 * first code the camera detects, as the Parcelable extra "Barcode". Back leaves without a code.
 */
class BarcodeCaptureActivity : AppCompatActivity() {

    var cameraSource: CameraSource? = null
    var preview: SurfaceView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preview = SurfaceView(this)
        setContentView(preview)

        val detector = BarcodeDetector.Builder(this).build()
        detector.setProcessor(object : Detector.Processor<Barcode> {
            override fun receiveDetections(detections: Detector.Detections<Barcode>) {
                val codes = detections.detectedItems
                // The camera delivers its frames off the main thread.
                if (codes.size() > 0) {
                    runOnUiThread { deliver(codes.valueAt(0)) }
                }
            }
        })
        cameraSource = CameraSource.Builder(this, detector).build()
    }

    override fun onResume() {
        super.onResume()
        cameraSource!!.start(preview!!.holder)
    }

    override fun onPause() {
        super.onPause()
        cameraSource!!.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraSource!!.release()
    }

    /** Later frames may still hold the code; only the first one is returned. */
    private fun deliver(barcode: Barcode) {
        if (isFinishing) {
            return
        }
        setResult(CommonStatusCodes.SUCCESS, Intent().putExtra("Barcode", barcode))
        finish()
    }
}
