// Stand-in for the ad rollout: the percent comes from the remote config stand-in.
package yo.host.license.ads

import yo.host.Host

object AdRollout {
    @JvmStatic
    fun getPercent(): Int = Host.geti().getRemoteConfig().getLong("ad_rollout_percent").toInt()
}
