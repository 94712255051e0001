/*
 * Sends the login and onboarding requests, such as phone registration, device info, OTP and the
 * country list, through NetworkHelper.stringRequest. The caller builds one instance with its
 * params and headers maps, then calls execute with a type code. That code picks the URL, the HTTP
 * method and a label, and the NetworkInterface callback is handed on to receive the result. Every
 * branch uses HIGH priority, the same false flag and this class's TAG.
 */
package raltevo.`in`.circlesettings.apis

import android.util.Log

import com.android.volley.Request

import raltevo.`in`.circlesettings.helpers.NetworkHelper
import raltevo.`in`.circlesettings.interfaces.NetworkInterface

/**
 * The params and headers given here are sent with whichever request execute later runs.
 */
class LoginApis(params: HashMap<String, String>, headers: HashMap<String, String>) {

    /**
     * Request type codes for execute.
     */
    companion object {
        /**
         * The codes are not numbered in declaration order, and each one is matched in execute.
         */
        const val REGISTRATION_PHONE_NO = 4
        const val ADD_DEVICE_INFO = 1
        const val UPDATE_GCM_REGISTRATION = 2
        const val OTP = 3
        const val RESEND_OTP_BY_CALL = 5
        const val COUNTRY_LIST = 6
        const val USER_CHECK_PHONE = 7
    }

    private val TAG: String = "LoginApis"
    internal var networkHelper: NetworkHelper
    /**
     * This is set only by execute, so reading it before the first execute call throws.
     */
    lateinit var callback: NetworkInterface

    private val REGISTRATION_PHONE_NO_URL = "https://api.example/api/users"
    private val ADD_DEVICE_INFO_URL = "https://api.example/api/devices"
    private val OTP_URL = "https://api.example/api/users/[userId]/otp"
    private val RESEND_OTP_BY_CALL_URL = "https://api.example/api/users/"
    private val COUNTRY_LIST_URL = "https://api.example/api/validation/getCountryList/"
    private val USER_CHECK_PHONE_URL = "https://api.example/misc/user_check_phone"

    internal var type = 0
    /**
     * This is replaced by the constructor's params map, so changes the caller makes later to that
     * map are seen here.
     */
    internal var params: MutableMap<String, String> = HashMap()
    internal var headers: MutableMap<String, String> = HashMap()

    init {
        networkHelper = NetworkHelper()
        this.params = params
        this.headers = headers
    }

    /**
     * It records the type and callback on the instance, then sends at most one request; a type
     * matching no branch sends nothing.
     */
    fun execute(type: Int, callback: NetworkInterface) {
        this.type = type
        this.callback = callback
        Log.e(TAG, type.toString() + "Map params " + params.keys)
        Log.e(TAG, type.toString() + "Map header" + headers.keys)
        when (type) {
            REGISTRATION_PHONE_NO -> {
                networkHelper.stringRequest(
                    "Register Phone", Request.Method.POST, REGISTRATION_PHONE_NO_URL, params,
                    headers, Request.Priority.HIGH, false, TAG, callback
                )
            }

            ADD_DEVICE_INFO -> {
                networkHelper.stringRequest(
                    "User Device Info", Request.Method.POST, ADD_DEVICE_INFO_URL, params,
                    headers, Request.Priority.HIGH, false, TAG, callback
                )
            }

            // A PUT to the same devices URL that ADD_DEVICE_INFO posts to.
            UPDATE_GCM_REGISTRATION -> {
                networkHelper.stringRequest(
                    "Update GCM Registration", Request.Method.PUT,
                    ADD_DEVICE_INFO_URL, params, headers,
                    Request.Priority.HIGH, false, TAG, callback
                )
            }

            OTP -> {
                // Ignoring case, each "[userId]" in the template is replaced with the userId
                // param.
                val url =
                    OTP_URL.replace("[userId]", params.get("userId").toString(), true)
                // The header is put into the shared headers map, so it stays there for any later
                // execute call on this instance.
                headers.put("Content-Type", "application/x-www-form-urlencoded")
                networkHelper.stringRequest(
                    "Register OTP", Request.Method.PUT,
                    url, params, headers,
                    Request.Priority.HIGH, false, TAG, callback
                )
            }

            RESEND_OTP_BY_CALL -> {
                // The userId param is joined straight onto the base path, before the call-type
                // query.
                val url: String =
                    RESEND_OTP_BY_CALL_URL + params.get("userId") + "/otp?type=call"
                // A GET, and the params are still passed along.
                networkHelper.stringRequest(
                    "Resend Otp via Call", Request.Method.GET,
                    url, params, headers,
                    Request.Priority.HIGH, false, TAG, callback
                )
            }

            COUNTRY_LIST -> {
                networkHelper.stringRequest(
                    "Get Country List", Request.Method.GET,
                    COUNTRY_LIST_URL, params, headers,
                    Request.Priority.HIGH, false, TAG, callback
                )
            }

            // This POST goes under the misc path, not the api path that the other requests use.
            USER_CHECK_PHONE -> {
                networkHelper.stringRequest(
                    "check user phone", Request.Method.POST,
                    USER_CHECK_PHONE_URL, params, headers,
                    Request.Priority.HIGH, false, TAG, callback
                )
            }
        }
    }
}
