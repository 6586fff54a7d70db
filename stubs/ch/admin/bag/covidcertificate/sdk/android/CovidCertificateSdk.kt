// Stand-in for the certificate SDK (served by no registry; its trust-list server can't be had).
// It holds only what the ChCovidCertificateSDK plug-in calls. The trust list comes from a JSON file
// named by the system property "covidcertificate.trustlist":
//   {"certificates": [base64 DER of each signer's X.509 certificate],
//    "revokedCertificates": [certificate identifiers], "activeModes": ["THREE_G", ...]}
// Decoding and signature checks are done by the served se.digg.dgc:dgc-create-validate.
package ch.admin.bag.covidcertificate.sdk.android

import android.content.Context
import ch.admin.bag.covidcertificate.sdk.android.verification.state.VerifierDecodeState
import ch.admin.bag.covidcertificate.sdk.core.models.healthcert.CertificateHolder
import ch.admin.bag.covidcertificate.sdk.core.models.state.CheckNationalRulesState
import ch.admin.bag.covidcertificate.sdk.core.models.state.CheckRevocationState
import ch.admin.bag.covidcertificate.sdk.core.models.state.CheckSignatureState
import ch.admin.bag.covidcertificate.sdk.core.models.state.ModeValidity
import ch.admin.bag.covidcertificate.sdk.core.models.state.ModeValidityState
import ch.admin.bag.covidcertificate.sdk.core.models.state.StateError
import ch.admin.bag.covidcertificate.sdk.core.models.state.SuccessState
import ch.admin.bag.covidcertificate.sdk.core.models.state.VerificationState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import org.json.JSONObject
import se.digg.dgc.encoding.Base45
import se.digg.dgc.encoding.Zlib
import se.digg.dgc.payload.v1.DigitalCovidCertificate
import se.digg.dgc.signatures.CertificateProvider
import se.digg.dgc.signatures.cose.CoseSign1_Object
import se.digg.dgc.signatures.impl.DefaultDGCSignatureVerifier
import java.io.ByteArrayInputStream
import java.io.File
import java.security.SignatureException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Base64

enum class SdkEnvironment { PROD, ABN }

object CovidCertificateSdk {
    const val TRUST_LIST_PROPERTY = "covidcertificate.trustlist"

    private class TrustList(val certificates: List<X509Certificate>, val revoked: Set<String>, val modes: List<String>)

    private var trustList: TrustList? = null

    /** A fresh start: no trust list and no active modes until refreshTrustList loads them. */
    fun init(context: Context, environment: SdkEnvironment) {
        // Both arguments are ignored here, unlike the SDK, where the environment chooses the
        // backend it talks to.
        trustList = null
        Verifier.modes.value = emptyList()
    }

    fun refreshTrustList(scope: CoroutineScope, onSuccess: () -> Unit, onError: (String) -> Unit) {
        scope.launch {
            val loaded = try {
                loadTrustList(File(System.getProperty(TRUST_LIST_PROPERTY)!!))
            } catch (e: Exception) {
                onError(e.toString())
                return@launch
            }
            trustList = loaded
            Verifier.modes.value = loaded.modes
            onSuccess()
        }
    }

    private fun loadTrustList(file: File): TrustList {
        val json = JSONObject(file.readText())
        fun strings(name: String) = json.optJSONArray(name).let { array ->
            (0 until (array?.length() ?: 0)).map { array!!.getString(it) }
        }
        val factory = CertificateFactory.getInstance("X.509")
        val certificates = strings("certificates").map {
            factory.generateCertificate(ByteArrayInputStream(Base64.getDecoder().decode(it))) as X509Certificate
        }
        return TrustList(certificates, strings("revokedCertificates").toSet(), strings("activeModes"))
    }

    object Verifier {
        internal val modes = MutableStateFlow<List<String>>(emptyList())
        val activeModes: StateFlow<List<String>> = modes

        /** "HC1:" + base45(zlib(COSE_Sign1(CWT(certificate)))); anything else is an ERROR. */
        fun decode(qrText: String): VerifierDecodeState = try {
            require(qrText.startsWith("HC1:"))
            val cose = Base45.getDecoder().decode(qrText.substring(4).toByteArray()).let {
                if (Zlib.isCompressed(it)) Zlib.decompress(it, false) else it
            }
            val cwt = CoseSign1_Object.decode(cose).cwt
            VerifierDecodeState.SUCCESS(
                CertificateHolder(cose, DigitalCovidCertificate.decode(cwt.dgcV1), cwt.expiration))
        } catch (e: Exception) {
            VerifierDecodeState.ERROR
        }

        fun verify(holder: CertificateHolder, mode: String, scope: CoroutineScope): Flow<VerificationState> = flow {
            emit(VerificationState.LOADING)
            val list = trustList
            if (list == null) {
                emit(VerificationState.ERROR(StateError("NO_TRUST_LIST", "No trust list loaded"), null))
                return@flow
            }
            val signature = try {
                DefaultDGCSignatureVerifier().verify(holder.cose, CertificateProvider { _, _ -> list.certificates })
                CheckSignatureState.SUCCESS
            } catch (e: CertificateExpiredException) {
                CheckSignatureState.SUCCESS // the signature was good; the expiry is a rule below
            } catch (e: SignatureException) {
                CheckSignatureState.INVALID(e.message ?: "signature")
            }
            val revocation = if (holder.identifiers.any { it in list.revoked }) CheckRevocationState.INVALID
                else CheckRevocationState.SUCCESS
            val rules = if (holder.expiration?.isBefore(Instant.now()) == true) CheckNationalRulesState.INVALID("expired")
                else CheckNationalRulesState.SUCCESS
            if (signature != CheckSignatureState.SUCCESS || revocation != CheckRevocationState.SUCCESS ||
                rules != CheckNationalRulesState.SUCCESS) {
                emit(VerificationState.INVALID(signature, revocation, rules))
                return@flow
            }
            // Acceptance here is a fixed test of which certificate lists are filled, not the SDK's
            // national-rules evaluation for each mode.
            val accepted = when (mode) {
                "THREE_G" -> holder.identifiers.isNotEmpty()
                "TWO_G", "TWO_G_PLUS" -> !holder.certificate.v.isNullOrEmpty() || !holder.certificate.r.isNullOrEmpty()
                "TEST_CERT" -> !holder.certificate.t.isNullOrEmpty()
                else -> false
            }
            val state = when {
                mode !in activeModes.value -> ModeValidityState.UNKNOWN_MODE
                accepted -> ModeValidityState.SUCCESS
                else -> ModeValidityState.INVALID
            }
            emit(VerificationState.SUCCESS(SuccessState.VerifierSuccessState(ModeValidity(mode, state))))
        }
    }
}
