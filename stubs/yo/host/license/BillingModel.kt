// Stand-in for the billing service: the licence is unpaid (ads may show, not unlimited).
package yo.host.license

class BillingModel {
    class License {
        private val paid = false

        fun canShowAds(): Boolean = !paid

        fun isUnlimited(): Boolean = paid
    }

    private val license = License()

    fun getLicense(): License = license
}
