// Stand-in for the certificate SDK's decoded certificate (the SDK is served by no registry): the
// COSE_Sign1 bytes, the certificate that its CWT carries and the CWT's expiry.
package ch.admin.bag.covidcertificate.sdk.core.models.healthcert

import se.digg.dgc.payload.v1.DigitalCovidCertificate
import java.time.Instant

class PersonName(val familyName: String?, val givenName: String?)

class CertificateHolder(
    internal val cose: ByteArray,
    internal val certificate: DigitalCovidCertificate,
    internal val expiration: Instant?,
) {
    val personName = PersonName(certificate.nam.fn, certificate.nam.gn)

    /** The date of birth as dd.MM.yyyy (a partial date keeps only its parts). */
    val formattedDateOfBirth: String = certificate.dob.split('-').reversed().joinToString(".")

    internal val identifiers: List<String>
        get() = (certificate.v.orEmpty().map { it.ci } + certificate.r.orEmpty().map { it.ci } +
            certificate.t.orEmpty().map { it.ci })
}
