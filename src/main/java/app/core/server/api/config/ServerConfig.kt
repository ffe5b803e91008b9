package app.core.server.api.config

/**
 * Where the servers are: the location, weather and info server, and the app-data file server.
 * Runs and tests point both at the stub server on this machine.
 */
object ServerConfig {
    /**
     * Vars, not consts, so a run or test can point them elsewhere.
     */
    @JvmField
    var clientId = "android"

    @JvmField
    var serverUrl = "http://localhost:8080/"

    @JvmField
    var appdataUrl = "https://data.weather-app.example/"
}
