/*
 * Asks the location server for the info of the request's location id and, once the JSON arrives,
 * stores the parsed place in LocationInfoCollection. A null id is sent as an empty string.
 */
package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import lib.android.Logger
import yo.lib.model.server.LocationServer

/**
 * Loads a place's info from the location server into LocationInfoCollection.
 */
class LocationInfoDownloadTask(val request: LocationInfoRequest) :
    rs.lib.mp.json.JsonDownloadTask(LocationServer.geti().composeLocationInfoUrl(request.locationId.orEmpty())) {
    override fun onJsonReady(json: JsonElement) {
        Logger.log("LocationInfoDownloadTask", "info of %s for %s", request.locationId, request.clientName)
        // Replaces any info already kept under the same normalized id.
        LocationInfoCollection.put(LocationInfo.fromJson(json.jsonObject))
    }
}
