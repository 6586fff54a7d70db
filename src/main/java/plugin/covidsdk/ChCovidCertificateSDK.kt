/*
 * Connects Cordova calls to the covid certificate SDK. pluginInitialize sets up the SDK once, and
 * then execute handles each action by its name. The "initialized" action refreshes the trust list.
 * The decode actions decode a QR string, verify it in the requested mode, and send each finished
 * verification state back as a Gson-built JSONObject. Replies go to the CallbackContext of the
 * call that started the work, and the context field holds the newest one as the fallback target.
 */
package plugin.covidsdk

import android.util.Log

import ch.admin.bag.covidcertificate.sdk.android.CovidCertificateSdk
import ch.admin.bag.covidcertificate.sdk.android.SdkEnvironment
import ch.admin.bag.covidcertificate.sdk.android.data.Config
import ch.admin.bag.covidcertificate.sdk.android.net.interceptor.UserAgentInterceptor
import ch.admin.bag.covidcertificate.sdk.android.verification.state.VerifierDecodeState
import ch.admin.bag.covidcertificate.sdk.core.models.state.CheckNationalRulesState
import ch.admin.bag.covidcertificate.sdk.core.models.state.CheckRevocationState
import ch.admin.bag.covidcertificate.sdk.core.models.state.CheckSignatureState
import ch.admin.bag.covidcertificate.sdk.core.models.state.SuccessState
import ch.admin.bag.covidcertificate.sdk.core.models.state.VerificationState

import com.bradebex.app.BuildConfig
import com.google.gson.Gson

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ChCovidCertificateSDK : CordovaPlugin() {
    companion object {
        /**
         * Used as the Log tag by handleError.
         */
        protected val TAG = "ChCovidCertificateSDK"
    }

    /**
     * Reassigned at the start of every execute call. Reading it before the first call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: CallbackContext
    /**
     * One shared instance turns response maps into JSON text, which is then parsed into a
     * JSONObject.
     */
    private val gson = Gson()

    override fun pluginInitialize() {
        super.pluginInitialize()
        Config.appToken = "<APP_TOKEN>"
        // The generator returns the same fixed string on every call.
        Config.userAgent = object: UserAgentInterceptor.UserAgentGenerator {
            override fun userAgent(): String {
                return "1.5.1 Android"
            }
        }
        // Only an SDK_ENV of exactly "prod" selects PROD; any other value, such as "dev", selects
        // ABN.
        CovidCertificateSdk.init(
            cordova.context,
            if (BuildConfig.SDK_ENV == "prod") SdkEnvironment.PROD else SdkEnvironment.ABN

        )
        // Each mode that the activeModes flow emits is printed on the main dispatcher. The scope
        // is local, so nothing here stops that collection.
        val activeModes = CovidCertificateSdk.Verifier.activeModes
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch {
            activeModes.collect { activeMode -> println(activeMode) }
        }
    }

    @Throws(JSONException::class)
    override fun execute(action: String, data: JSONArray, callbackContext: CallbackContext): Boolean {
        // Every result of this call, including ones sent later from the verification flow, goes to
        // this call's callbackContext, even when a newer call arrives while that work still runs.
        context = callbackContext
        return try {
            // A fresh main-dispatcher scope is made for each call and handed to refreshTrustList
            // and verify.
            val scope = CoroutineScope(Dispatchers.Main)
            when (action) {
                "initialized" -> {
                    println("__CovidCertificateSdk.refreshTrustList")
                    // On success it sends {"command":"init","message":"EUTrustList_Update_Done"}.
                    // On failure it sends an error result through handleError.
                    CovidCertificateSdk.refreshTrustList(scope = scope, onSuccess = {
                        val response = mapOf(
                            "command" to "init",
                            "message" to "EUTrustList_Update_Done"
                        )
                        val jResult = JSONObject(gson.toJson(response))
                        callbackContext.success(jResult)
                    }, onError = {
                        handleError("Can't get latest EU Trust List", callbackContext)
                    }
                    )
                }
                "decode", "decode-THREE_G", "decode-TWO_G", "decode-TWO_G_PLUS", "decode-TEST_CERT" -> {
                    // plain "decode" has no mode suffix
                    val mode = if (action == "decode") "TWO_G" else action.split('-')[1]
                    // The mode string is handed to verify unchanged, for example "TWO_G_PLUS"
                    // taken from "decode-TWO_G_PLUS" at split index 1. If the array is empty,
                    // getString(0) throws JSONException, and the catch below reports that and
                    // returns false.
                    val qrText = data.getString(0)
                    when (val decodeState = CovidCertificateSdk.Verifier.decode(qrText)) {
                        is VerifierDecodeState.SUCCESS -> {
                            val certificateHolder = decodeState.certificateHolder
                            print(certificateHolder)
                            // This decode-shaped map is never sent, because each collected state
                            // overwrites response with a verify map before anything goes out.
                            var response: Map<String, Any> = mapOf(
                                "command" to "decode",
                                "person" to mapOf(
                                    "fnt" to decodeState.certificateHolder.personName.familyName,
                                    "gnt" to decodeState.certificateHolder.personName.givenName
                                ),
                                "certificate" to decodeState.certificateHolder
                            )
                            // verify takes the mode string and the call's scope, and the flow it
                            // returns is collected below.
                            val result = CovidCertificateSdk.Verifier.verify(
                                decodeState.certificateHolder,
                                mode,
                                scope
                            )

                            // The pool task only launches a coroutine, so the collection itself
                            // runs on the main dispatcher.
                            cordova.threadPool.execute {
                                scope.launch {
                                    // Each state rebuilds the base map, which holds the same names
                                    // under both fnt/gnt and fn/gn plus the converted birth date.
                                    // LOADING only logs. SUCCESS, INVALID and ERROR each send one
                                    // result, and other values, null included, send nothing.
                                    result.collect { state: VerificationState? ->
                                        response = mapOf(
                                            "command" to "verify",
                                            "person" to mapOf(
                                                "fnt" to decodeState.certificateHolder.personName.familyName,
                                                "gnt" to decodeState.certificateHolder.personName.givenName,
                                                "fn" to decodeState.certificateHolder.personName.familyName,
                                                "gn" to decodeState.certificateHolder.personName.givenName,
                                            ),
                                            "dateOfBirth" to convertDob(certificateHolder.formattedDateOfBirth),
                                        )
                                        if (state is VerificationState.LOADING) {
                                            println("loading")
                                        } else if (state is VerificationState.SUCCESS) {
                                            // The cast needs the success state to be a
                                            // VerifierSuccessState. The name of its mode validity
                                            // enum goes out as mode_validity.
                                            val modeValidity =
                                                state.successState as SuccessState.VerifierSuccessState
                                            val modeValidityState = modeValidity.modeValidity.modeValidityState
                                            println(modeValidityState)
                                            // Adding maps with + lets keys on the right win on a
                                            // clash, but these keys are not in the base map.
                                            response = response + mapOf(
                                                "signature_valid" to true,
                                                "revocation_valid" to true,
                                                "national_rule_valid" to true,
                                                "mode_validity" to modeValidity.modeValidity.modeValidityState.name,
                                            )
                                            handleResult(response, callbackContext)
                                        } else if (state is VerificationState.INVALID) {
                                            // Each flag is true only when that check's state is
                                            // SUCCESS, so a failed signature gives signature_valid
                                            // false.
                                            response = response + mapOf(
                                                "error" to "INVALID",
                                                "date_error" to "date err",
                                                "revocation_valid" to (state.revocationState is CheckRevocationState.SUCCESS),
                                                "signature_valid" to (state.signatureState is CheckSignatureState.SUCCESS),
                                                "national_rule_valid" to (state.nationalRulesState is CheckNationalRulesState.SUCCESS),
                                            )
                                            handleResult(response, callbackContext)
                                        } else if (state is VerificationState.ERROR) {
                                            println("error")

                                            // When the message is null, error falls back to the
                                            // code. With no validityRange, date_valid becomes the
                                            // string "null", since toString on a null value gives
                                            // that.
                                            response = response + mapOf(
                                                "errorCodes" to state.error.code,
                                                "error" to (state.error.message ?: state.error.code),
                                                "date_valid" to state.validityRange?.validUntil.toString()
                                            )
                                            handleResult(response, callbackContext)
                                        }
                                    }
                                }
                            }
                        }
                        is VerifierDecodeState.ERROR -> {
                            // Any decode failure sends this fixed message, no matter the cause.
                            handleError("Not valid code", callbackContext)
                        }
                    }

                }
                // Unknown actions return false, so Cordova answers them with an invalid-action error.
                else -> return false
            }
            // Returning true only means the action was accepted; its results arrive later through
            // the callbacks.
            true
        } catch (e: Exception) {
            println(e)
            // handleException reports through the context field, which was set to this call's
            // callbackContext at the top of execute.
            handleException(e)
            false
        }
    }

    /**
     * The ERROR result keeps its callback open through keepCallback, so the same callback can
     * still receive later results. Any exception thrown while sending is logged and dropped.
     */
    private fun handleError(errorMsg: String, context: CallbackContext = this.context) {
        try {
            Log.e(TAG, errorMsg)
            val result = PluginResult(PluginResult.Status.ERROR, errorMsg)
            result.keepCallback = true
            context.sendPluginResult(result)
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * The message is the exception's toString, which holds its class name and, when it has one,
     * its message.
     */
    private fun handleException(exception: Exception) {
        handleError(exception.toString())
    }

    /**
     * Gson serializes any object to JSON text, and JSONObject parses it back, so response must
     * serialize to a JSON object, as the maps here do. success then sends an OK result.
     */
    internal fun handleResult(response: Any, context: CallbackContext = this.context) {
        val jResult = JSONObject(gson.toJson(response))
        context.success(jResult)
    }


    /**
     * Splits on dots, reverses the parts and joins them with dashes. For example "24.12.1990"
     * becomes ["24","12","1990"], then "1990-12-24". A string with no dots comes back unchanged.
     */
    fun convertDob(str: String): String {
        return str.split('.').reversed().joinToString("-")
    }
}
