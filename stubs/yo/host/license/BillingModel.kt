// Stand-in for the billing service: the licence is unpaid (ads may show, not unlimited); only a
// test's own call to setPaid changes that.
package yo.host.license

class BillingModel {
    class License {
        private var paid = false

        fun canShowAds(): Boolean = !paid

        fun isUnlimited(): Boolean = paid

        fun setPaid(value: Boolean) {
            paid = value
        }
    }

    private val license = License()

    fun getLicense(): License = license
}
