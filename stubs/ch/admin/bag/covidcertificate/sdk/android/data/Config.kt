// Stand-in for the certificate SDK's settings holder (the SDK is served by no registry); see
// CovidCertificateSdk.kt beside it.
package ch.admin.bag.covidcertificate.sdk.android.data

import ch.admin.bag.covidcertificate.sdk.android.net.interceptor.UserAgentInterceptor

object Config {
    var appToken: String = ""
    var userAgent: UserAgentInterceptor.UserAgentGenerator? = null
}
