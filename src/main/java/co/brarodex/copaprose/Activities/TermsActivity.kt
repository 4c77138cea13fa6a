/*
 * Shows a titled block of text, using the title and content extras when they are given and the
 * built-in terms strings otherwise. SubscribeActivity opens it with no extras for the terms and
 * with both extras for the privacy notice.
 */
package co.brarodex.copaprose.Activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.method.LinkMovementMethod
import android.text.method.ScrollingMovementMethod
import android.widget.RelativeLayout
import android.widget.TextView

import co.brarodex.copaprose.AppConfigurator
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Utils.Tools

class TermsActivity : AppCompatActivity() {

    var constants: Constants = Constants.instance

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms)

        val layer = findViewById<RelativeLayout>(R.id.back_terms)
        layer.setBackgroundColor(AppConfigurator.getMainColor(this))

        val title = intent.getStringExtra(constants!!.EXTRA_TITLE)
        val content = intent.getStringExtra(constants!!.EXTRA_CONTENT)

        // Each extra falls back on its own, so a title passed without content still shows the
        // default terms text.
        val titleFinal = if (title.isNullOrEmpty()) getString(R.string.temsAndConditions) else title
        val contentFinal = if (content.isNullOrEmpty()) getString(R.string.termsApplication) else content

        val termsHeaderTitle = findViewById<TextView>(R.id.termsHeaderTitle)
        termsHeaderTitle.text = titleFinal
        val termsTextView = findViewById<TextView>(R.id.textView_tycos)
        termsTextView.movementMethod = LinkMovementMethod.getInstance()
        termsTextView.text = contentFinal
        Tools.setBoldTextView(termsHeaderTitle, applicationContext)
        // This replaces the LinkMovementMethod set above on the same view; the scrolling method is
        // the one left in effect.
        findViewById<TextView>(R.id.textView_tycos).movementMethod = ScrollingMovementMethod()
    }
}
