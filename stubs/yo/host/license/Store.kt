// Stand-in for the app stores the app is sold in.
package yo.host.license

class Store {
    enum class Type { GOOGLE, HUAWEI }
}
