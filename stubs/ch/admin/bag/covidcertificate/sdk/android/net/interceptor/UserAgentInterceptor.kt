// Stand-in for the certificate SDK's user agent part (the SDK is served by no registry); only the
// generator that the plug-in hands to Config.
package ch.admin.bag.covidcertificate.sdk.android.net.interceptor

class UserAgentInterceptor {
    interface UserAgentGenerator {
        fun userAgent(): String
    }
}
