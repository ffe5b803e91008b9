/*
 * Builds the model with its LocationManager, the remote config and the billing model once, then
 * records itself as the instance that geti returns. A later Host replaces the earlier one as that
 * instance.
 */
package yo.host

import android.content.Context
import yo.host.license.BillingModel
import yo.lib.mp.model.location.LocationManager

/**
 * The app's host: its model, remote config and billing; the Application creates it.
 */
class Host(context: Context) {
    class Model(context: Context) {
        private val locationManager = LocationManager(context)

        fun getLocationManager(): LocationManager = locationManager
    }

    private val model = Model(context)
    private val remoteConfig = RemoteConfig()
    private val billingModel = BillingModel()

    init {
        instance = this
    }

    fun getModel(): Model = model

    fun getRemoteConfig(): RemoteConfig = remoteConfig

    fun getBillingModel(): BillingModel = billingModel

    companion object {
        private var instance: Host? = null

        @JvmStatic
        fun geti(): Host = instance ?: throw IllegalStateException("Host is not created")
    }
}
