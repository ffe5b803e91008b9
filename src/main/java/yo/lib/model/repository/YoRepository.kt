/*
 * Holds the one app-wide AppdataRepository, created the first time the object is used.
 */
package yo.lib.model.repository

import yo.lib.model.appdata.AppdataRepository

object YoRepository {
    val appDataRepository = AppdataRepository()
}
