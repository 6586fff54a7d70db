// Stand-in for the certificate SDK's verification states (the SDK is served by no registry).
package ch.admin.bag.covidcertificate.sdk.core.models.state

import java.time.Instant

sealed class VerificationState {
    object LOADING : VerificationState()
    class SUCCESS(val successState: SuccessState) : VerificationState()
    class INVALID(
        val signatureState: CheckSignatureState,
        val revocationState: CheckRevocationState,
        val nationalRulesState: CheckNationalRulesState,
    ) : VerificationState()
    class ERROR(val error: StateError, val validityRange: ValidityRange?) : VerificationState()
}

class StateError(val code: String, val message: String? = null)

class ValidityRange(val validUntil: Instant?)

sealed class SuccessState {
    class VerifierSuccessState(val modeValidity: ModeValidity) : SuccessState()
}

class ModeValidity(val mode: String, val modeValidityState: ModeValidityState)

enum class ModeValidityState { SUCCESS, INVALID, UNKNOWN_MODE }

sealed class CheckSignatureState {
    object SUCCESS : CheckSignatureState()
    class INVALID(val reason: String) : CheckSignatureState()
}

sealed class CheckRevocationState {
    object SUCCESS : CheckRevocationState()
    object INVALID : CheckRevocationState()
}

sealed class CheckNationalRulesState {
    object SUCCESS : CheckNationalRulesState()
    class INVALID(val reason: String) : CheckNationalRulesState()
}
