/*
 * Runs the phone-number login flow against LoginApis and hands each outcome to a LoginActivity.
 * generateOTPApiHit sends the phone number and the selected country, and callBackPhoneNo then
 * stores the server's user id as tempUserId. verifyOTPApiHit and generateOTPViaCall both send that
 * tempUserId, so they depend on an earlier successful phone-number call. On a good OTP reply,
 * callBackOtp moves tempUserId into the real user id and opens the login session. State is shared
 * through SessionManager and StaticData, and every request is asynchronous, so results arrive only
 * through the callback objects.
 */
package raltevo.`in`.circlesettings.helpers

import android.content.Context
import android.util.Log

import com.google.gson.Gson

import raltevo.`in`.circlesettings.apis.LoginApis
import raltevo.`in`.circlesettings.interfaces.NetworkInterface
import raltevo.`in`.circlesettings.kactivity.LoginActivity
import raltevo.`in`.circlesettings.models.CountiresModel
import raltevo.`in`.circlesettings.models.CurrentUserModel
import raltevo.`in`.circlesettings.utils.ConnectionDetector
import raltevo.`in`.circlesettings.utils.SessionManager
import raltevo.`in`.circlesettings.utils.StaticData
import raltevo.`in`.circlesettings.utils.Urls

/**
 * Results reach the screen only when the context passed in is the LoginActivity itself; with any
 * other context every send method does nothing, and the caller gets no reply.
 */
class NewRegistrationFlowHelper(context: Context) {

    lateinit var sessionManager: SessionManager
    var context: Context
    /**
     * Empty until generateOTPApiHit sets it, and callBackPhoneNo later saves it with the
     * registration data, so it must hold the number that was sent.
     */
    var phoneNumber: String = ""

    init {
        this.context = context
        sessionManager = SessionManager(context)
    }

    fun verifyOTPApiHit(otp: String, autodetect: Int) {
        // The typed OTP must have at least 4 characters even for recruiters, whose stored access
        // code is sent in its place.
        if (otp.length >= 4) {
            if (ConnectionDetector.getInstance(context).isConnectingToInternet()) {

                val mapPars = HashMap<String, String>()
                mapPars.put("deviceId", sessionManager.deviceID)
                // The `!!` throws if the recruiter flag was never stored; for recruiters the saved
                // access code replaces the entered OTP.
                if (sessionManager.getIsRecruiter()!!) {
                    mapPars.put("otp", sessionManager.recruiterAccessCode!!)
                } else {
                    mapPars.put("otp", otp)
                }
                mapPars.put("latitude", "0")
                mapPars.put("longitude", "0")
                mapPars.put("platform", "android")
                // The Int becomes text through string concatenation, so 1 is sent as "1".
                mapPars.put("otpAutoDetect", "" + autodetect)
                mapPars.put("api_version", Urls.apiVersion)

                mapPars.put("screenParam", "White Lable")
                mapPars.put("gcmId", "" + sessionManager.savedUserGCMKey)

                // tempUserId is written by callBackPhoneNo, so this request only carries a useful
                // id after a successful generateOTPApiHit.
                mapPars.put("userId", sessionManager.tempUserId)

                var organisation_code: String? = null;
                var utmMediumCode: String? = null

                // Both values are read in one try block, so if reading utmCampaign throws,
                // utmMedium also stays null and neither optional field is sent.
                try {
                    organisation_code = sessionManager.utmCampaign
                    utmMediumCode = sessionManager.utmMedium
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // The phone number is sent only when a UTM medium is stored, and the organisation
                // code only when a campaign is stored.
                if (utmMediumCode != null) {
                    mapPars.put("phoneNo", sessionManager.userPhoneNo.toString())
                }
                if (organisation_code != null) {
                    mapPars.put("organisationCode", organisation_code)
                }
                mapPars.put("registrationStatusId", sessionManager.registrationStatusId)


                val headers = HashMap<String, String>()

                val loginApis = LoginApis(mapPars, headers)
                // The call returns right away; the reply is handled in callBackOtp.
                loginApis.execute(LoginApis.OTP, callBackOtp)

            } else {
                sendOtpResponce(0, "No internet connectivity.")
            }
        } else {
            sendOtpResponce(0, "Please enter valid otp")
        }

    }

    /**
     * Sending response to LoginActivity
     */
    fun sendOtpResponce(responceCode: Int, msg: String) {
        // context is a mutable property, so Kotlin cannot smart-cast it after the check, and the
        // explicit cast is needed.
        if (context is LoginActivity) {
            (context as LoginActivity).otpVerifyResponse(responceCode, msg)
        }
    }

    /**
     * Callback for OTP Api - login by OTP
     */
    var callBackOtp: NetworkInterface = object : NetworkInterface {
        override fun callback(result: String) {
            // Only the literal text "null" is treated as no reply here; an empty body goes to
            // Gson, which yields no model, and ends in the catch block's generic message.
            if (result == "null") {
                sendOtpResponce(0, "Oops!, We apologise, something went wrong here. Please try again.")
            } else {

                try {
                    val gson = Gson()
                    val currentUserModel: CurrentUserModel = gson.fromJson(result, CurrentUserModel::class.java)
                    Log.d("DATA", currentUserModel.toString())

                    // Response codes other than 0 and 1 send nothing, so the activity gets no
                    // callback for them.
                    when (currentUserModel.responseCode) {
                    //failure
                        0 -> {
                            sendOtpResponce(0, currentUserModel.errorMessage + "")
                        }
                    //Success
                        1 -> {
                            //Saving data to preference
                            sessionManager.setUserId(sessionManager.tempUserId)
                            sessionManager.setSessionId(currentUserModel.userDetails.sessionId)
                            // This reads userId back from the session, so setUserId on the line
                            // above must run first.
                            sessionManager.createLoginSession("" + sessionManager.userId,
                                    currentUserModel.userDetails.fbId, currentUserModel.userDetails.phoneNo,
                                    currentUserModel.userDetails.name, currentUserModel.userDetails.fbEmail)

                            if (currentUserModel.userDetails.signupDate != null)
                                sessionManager.setUserSignUpDate(currentUserModel.userDetails.signupDate)

                            sessionManager.setUserAccountType(2)

                            //TESTING FOR FB USER
                            if (currentUserModel.userDetails.fbId != null && currentUserModel.userDetails.fbId!!.length != 0) {
                                // Facebook details are stored only when fbId is non-empty, and the
                                // message "User" rather than "" tells the activity which case it
                                // was.
                                sessionManager.setFacebookDetails(currentUserModel.userDetails.fbId,
                                        currentUserModel.userDetails.fbEmail, currentUserModel.userDetails.fbName)

                                sendOtpResponce(1, "User")
                            } else {
                                sendOtpResponce(1, "")
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any parse failure or missing userDetails field ends here, so a malformed
                    // success reply is reported as a failure.
                    sendOtpResponce(0, "Oops!, We apologise, something went wrong here. Please try again.")
                }
            }
        }
    }

    /**
     * Validating phone number, at least 10 characters
     */
    fun isPhoneNoValid(phoneNum: String): Boolean {
        // Only the length is checked, so "+1 555 0100" passes at 11 characters while digits alone
        // are never verified.
        return phoneNum.length >= 10
    }

    fun generateOTPApiHit(phoneNumber: String, accessCode: String) {
        if (ConnectionDetector.getInstance(context).isConnectingToInternet()) {
            this.phoneNumber = phoneNumber
            val gson = Gson()
            // Parses the country list JSON kept in the session and picks the entry marked
            // selected.
            val countryModel = gson.fromJson(sessionManager.countriesList, CountiresModel::class.java)

            // If no country is marked, -1 and empty strings are sent; if several are marked, the
            // last one in the list wins.
            var countryId = -1
            var countryExt = ""
            var countryCode = ""
            for (country in countryModel.countries) {
                if (country.selected!!) {
                    countryId = country.id!!
                    countryCode = country.country_code!!
                    countryExt = country.extension!!
                }
            }

            val mapPars = HashMap<String, String>()
            mapPars.put("deviceId", sessionManager.deviceID)
            mapPars.put("isRecruiter", "" + sessionManager.getIsRecruiter().toString())
            mapPars.put("phoneNo", phoneNumber)
            mapPars.put("access_code", sessionManager.recruiterAccessCode.toString())
            mapPars.put("screenName", "Eagle_Opinion_Login")
            mapPars.put("screenParam", "White Lable")
            mapPars.put("registrationStatusId", sessionManager.registrationStatusId)
            mapPars.put("countryId", countryId.toString())
            mapPars.put("countryCode", countryCode)
            // The leading plus is removed, so an extension of "+44" is sent as "44".
            mapPars.put("countryExt", countryExt.replace("+", ""))

            val headers = HashMap<String, String>()
            val loginApis = LoginApis(mapPars, headers)
            // The reply is handled in callBackPhoneNo, which reports through
            // registerPhoneNoResponse.
            loginApis.execute(LoginApis.REGISTRATION_PHONE_NO, callBackPhoneNo)
        } else {
            sendPhoneNumberResponce(0, "No internet connectivity.")
        }
    }

    var callBackPhoneNo: NetworkInterface = object : NetworkInterface {
        override fun callback(result: String) {
            if (result == "null") {
                sendPhoneNumberResponce(0, "Oops!, We apologise, something went wrong here. Please try again.")
            } else {

                try {
                    val gson = Gson()
                    val currentUserModel: CurrentUserModel = gson.fromJson(result, CurrentUserModel::class.java)
                    Log.d("DATA", currentUserModel.toString())

                    when (currentUserModel.responseCode) {
                    //failure
                        0 -> {
                            sendPhoneNumberResponce(0, currentUserModel.errorMessage + "")
                        }
                    //Success
                        1 -> {
                            // The OTP button flags are set before the success reply goes out, so
                            // the activity can read them while handling code 1.
                            StaticData.showSmsOtpBtn = currentUserModel.showSmsOtpBtn
                            StaticData.showCallOtpBtn = currentUserModel.showCallOtpBtn

//                                Saving data to preference
                            sessionManager.tempUserId = currentUserModel.userDetails.id.toString()
                            // The phone number saved here is the helper's property from the
                            // request, not a field of the reply.
                            sessionManager.saveUserPhoneRegistrationData(currentUserModel.userDetails.isUserNew.toString(),
                                    currentUserModel.userDetails.phoneType.toString(),
                                    currentUserModel.userDetails.operator.toString(),
                                    currentUserModel.userDetails.alternateEmail.toString(),
                                    currentUserModel.userDetails.cityName.toString(),
                                    "" + currentUserModel.userDetails.cityId.toString(), phoneNumber)

                            // On success the raw JSON body, not a message, is passed to the
                            // activity.
                            sendPhoneNumberResponce(1, result)
                        }
                    //If user wants to verify old number or new number
                        8 -> {
                            // Code 8 is passed on with the server's message so the activity can
                            // ask whether to verify the old number or the new one.
                            sendPhoneNumberResponce(8, currentUserModel.errorMessage + "")
                        }
                    }
                } catch (e: Exception) {
                    sendPhoneNumberResponce(0, "Oops!, We apologise, something went wrong here. Please try again.")
                    // The activity is told about the failure before the stack trace is logged.
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Sending response to LoginActivity
     */
    fun sendPhoneNumberResponce(responceCode: Int, msg: String) {
        if (context is LoginActivity) {
            (context as LoginActivity).registerPhoneNoResponse(responceCode, msg)
        }
    }

    fun generateOTPViaCall() {
        if (ConnectionDetector.getInstance(context).isConnectingToInternet()) {
            val mapPars = HashMap<String, String>()
            // This relies on tempUserId from a prior successful phone-number registration.
            mapPars.put("userId", sessionManager.tempUserId)
            val headers = HashMap<String, String>()
            val loginApis = LoginApis(mapPars, headers)
            // The reply arrives in callBackOtpByCal, which reports through the phone-number
            // response path with code 3 on success.
            loginApis.execute(LoginApis.RESEND_OTP_BY_CALL, callBackOtpByCal)
        } else {
            sendPhoneNumberResponce(0, "No internet connectivity.")
        }
    }

    /**
     * Callback for Calling OTP Api
     */
    var callBackOtpByCal: NetworkInterface = object : NetworkInterface {
        override fun callback(result: String) {
            // A reply is reported with code 3, the call confirmation; no reply ("" from the
            // network helper, or "null") is reported as a failure.
            if (result != "null" && result.isNotEmpty()) {
                sendPhoneNumberResponce(3, "You will receive call shortly.")
            } else {
                sendPhoneNumberResponce(0, "Oops!, We apologise, something went wrong here. Please try again.")
            }
        }
    }

    /**
     * For Getting county list from Api
     */
    fun getCountryList() {
        if (ConnectionDetector.getInstance(context).isConnectingToInternet()) {
            val mapPars = HashMap<String, String>()
            val headers = HashMap<String, String>()
            val loginApis = LoginApis(mapPars, headers)
            // The reply goes to callcountryList, which reports through countryListResponse.
            loginApis.execute(LoginApis.COUNTRY_LIST, callcountryList)
        } else {
            // Being offline is reported through registerPhoneNoResponse, not countryListResponse,
            // so the activity's country handler never hears of it.
            sendPhoneNumberResponce(0, "No internet connectivity.")
        }
    }

    var callcountryList: NetworkInterface = object : NetworkInterface {
        override fun callback(result: String) {
            if (result == "null") {
                // This path uses code 3 for failure, unlike the code 0 used by the phone and OTP
                // paths.
                sendCountryListResponse(3, "Oops!, We apologise, something went wrong here. Please try again.")
            } else {
                // Any other body, including an empty one, is passed on unparsed with code 1.
                sendCountryListResponse(1, result)
            }
        }
    }

    fun sendCountryListResponse(responceCode: Int, msg: String) {
        if (context is LoginActivity) {
            (context as LoginActivity).countryListResponse(responceCode, msg)
        }
    }

    /** check if user is already registerd or not */
    fun getUserCheckPhone() {
        if (ConnectionDetector.getInstance(context).isConnectingToInternet()) {
            val mapPars = HashMap<String, String>()
            mapPars.put("type", "mycircle")
            // The number comes from StaticData.userPhoneNumber, not from the phoneNumber property
            // set by generateOTPApiHit.
            mapPars.put("phone_no", StaticData.userPhoneNumber)
            val headers = HashMap<String, String>()
            val loginApis = LoginApis(mapPars, headers)
            loginApis.execute(LoginApis.USER_CHECK_PHONE, callUserCheckPhone)
        } else {
            // As with the country list, being offline is reported through the phone-number
            // response method.
            sendPhoneNumberResponce(0, "No internet connectivity.")
        }
    }

    var callUserCheckPhone: NetworkInterface = object : NetworkInterface {
        override fun callback(result: String) {
            if (result == "null") {
                sendUserCheckPhoneResponse(3, "Oops!, We apologise, something went wrong here. Please try again.")
            } else {
                // The raw reply is handed over unparsed, so the activity must read the JSON
                // itself.
                sendUserCheckPhoneResponse(1, result)
            }
        }
    }

    fun sendUserCheckPhoneResponse(responceCode: Int, msg: String) {
        if (context is LoginActivity) {
            (context as LoginActivity).userCheckPhoneResponse(responceCode, msg)
        }
    }

}
