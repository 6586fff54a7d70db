// Stand-in for the certificate SDK's decode result (the SDK is served by no registry).
package ch.admin.bag.covidcertificate.sdk.android.verification.state

import ch.admin.bag.covidcertificate.sdk.core.models.healthcert.CertificateHolder

sealed class VerifierDecodeState {
    class SUCCESS(val certificateHolder: CertificateHolder) : VerifierDecodeState()
    object ERROR : VerifierDecodeState()
}
