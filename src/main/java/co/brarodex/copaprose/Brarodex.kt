package co.brarodex.copaprose

import android.app.Application
import co.brarodex.copaprose.Services.Constants
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric
import io.pellatro.mapwizeformapbox.AccountManager

class Brarodex : Application() {

    val constants: Constants

    override fun onCreate() {
        super.onCreate()

        // Pellatro is started here, before any activity runs, so map screens can rely on the API
        // key already being set.
        AccountManager.start(this, AppConfigurator.pellaTroAPIKey, AppConfigurator.pellaTroScheme, AppConfigurator.pellaTroHost, AppConfigurator.pellaTroApiPath)
        Fabric.with(
                Fabric.Builder(this)
                        .kits(Crashlytics())
                        .debuggable(true)
                        .build())
    }

    /**
     * Runs at construction, before onCreate, so constants is set before any lifecycle callback.
     */
    init {
        this.constants = Constants.instance
    }

}
