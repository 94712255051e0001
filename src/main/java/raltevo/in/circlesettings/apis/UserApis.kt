/*
 * Sends the app's user network calls. A caller builds a UserApis with request parameters and
 * headers, then calls execute with one of the companion's integer codes and a NetworkInterface.
 * execute maps the code to an endpoint and passes the stored params, headers, priority, tag and
 * callback to NetworkHelper or NetworkHelperRaltevo, which sends the request. execute returns
 * nothing, so the result reaches the caller only through the callback. Each instance holds one set
 * of params and headers, so each request uses whatever inputs the instance was built with.
 */
package raltevo.`in`.circlesettings.apis

import android.util.Log
import com.android.volley.Request
import raltevo.`in`.circlesettings.helpers.NetworkHelper
import raltevo.`in`.circlesettings.helpers.NetworkHelperRaltevo
import raltevo.`in`.circlesettings.interfaces.NetworkInterface
import org.json.JSONObject

class UserApis {

    internal var networkHelper: NetworkHelper
    internal var networkHelperRaltevo: NetworkHelperRaltevo

    /**
     * Form-style parameters sent with every request. The JSONObject constructor fills them from
     * its object's top-level entries.
     */
    internal var params: Map<String, String>
    internal var headers: Map<String, String>
    /**
     * Filled only by the JSONObject constructor. The map constructor leaves it as an empty
     * JSONObject.
     */
    internal var json_params: JSONObject

    private val TAG = "UserApis"

    private val REFERRAL_URL = "https://api.circle.example/api/referrals-data"
    private val GET_RALTEVO_DETAILS_URL = "https://node.circle.example/myCircle/getRaltevoInfo"
    private val GET_TASKS_DETAILS_URL = "https://node.circle.example/myCircle/getTasks"
    private val GET_EARNING_DETAILS_URL = "https://node.circle.example/myCircle/getEarnings"
    /**
     * This is a var because the promotions branch rewrites it in place, filling the [type]
     * placeholder from params.
     */
    private var PROMOTIONS_HOME_LIST_URL = "https://node.circle.example/api/promotions?type=[type]"
    private var WITHDRAW_REQUEST_URL = "https://node.circle.example/myCircle/withdrawReward"

    /**
     * Holds the code from the most recent execute call.
     */
    internal var type = 0
    lateinit var callback: NetworkInterface

    constructor(params: HashMap<String, String>, headers: HashMap<String, String>) {
        networkHelper = NetworkHelper()
        networkHelperRaltevo = NetworkHelperRaltevo()

        // Each secondary constructor must assign every non-null property. The side a constructor
        // does not use therefore gets an empty map or JSONObject before the real arguments are
        // stored.
        this.params = HashMap()
        this.headers = HashMap()
        this.json_params = JSONObject()

        this.params = params
        this.headers = headers
    }

    constructor(params: JSONObject, headers: HashMap<String, String>) {
        networkHelper = NetworkHelper()
        networkHelperRaltevo = NetworkHelperRaltevo()

        this.params = HashMap()
        this.headers = HashMap()
        this.json_params = JSONObject()

        this.json_params = params
        this.params = params.keys().asSequence().associateWith { params.getString(it) }
        this.headers = headers
    }

    /**
     * Stores type and callback before dispatching. A code with no matching branch sends no request
     * and never invokes the callback.
     */
    fun execute(type: Int, callback: NetworkInterface) {
        this.type = type
        this.callback = callback
        Log.e(TAG, "$type" + "Map params " + params)
        // Only the header names are logged, not their values.
        Log.e(TAG, "$type" + "Map header" + headers.keys)
        when (type) {
            GET_RALTEVO_DETAILS -> {
                // These fixed-URL calls go out as POST at high priority with the stored params and
                // headers.
                networkHelper.stringRequest("raltevo details", Request.Method.POST, GET_RALTEVO_DETAILS_URL, params, headers, Request.Priority.HIGH, false, TAG, callback)
            }
            GET_TASKS_DETAILS -> {
                networkHelper.stringRequest("raltevo details", Request.Method.POST, GET_TASKS_DETAILS_URL, params, headers, Request.Priority.HIGH, false, TAG, callback)
            }
            GET_EARNING_DETAILS -> {
                networkHelper.stringRequest("raltevo details", Request.Method.POST, GET_EARNING_DETAILS_URL, params, headers, Request.Priority.HIGH, false, TAG, callback)
            }
            PROMOTIONS_HOME_LIST -> {
                // Fills the [type] placeholder with the requested promotion type
                val part = params["type"]
                // If the type key is missing, part is null and toString puts the text null into
                // the URL.
                PROMOTIONS_HOME_LIST_URL = PROMOTIONS_HOME_LIST_URL.replace("[type]", part.toString())
                networkHelperRaltevo.stringRequest(
                        "PromoBanner-Home",
                        Request.Method.GET,
                        PROMOTIONS_HOME_LIST_URL, params, headers,
                        Request.Priority.HIGH,
                        false,
                        TAG,
                        callback
                )
            }
            bannerImpressionApiCall -> {
                // Impression calls read their target address from params under url, so the
                // endpoint is chosen by the caller. They are sent as POST at low priority, so
                // Volley serves the high-priority calls ahead of them.
                val url = params["url"]
                networkHelperRaltevo.stringRequest(
                        "Banner Impressions",
                        Request.Method.POST,
                        url, params, headers,
                        Request.Priority.LOW,
                        false,
                        TAG,
                        callback
                )
            }
            WITHDRAW_REQUEST -> {
                networkHelper.stringRequest("raltevo details", Request.Method.POST, WITHDRAW_REQUEST_URL, params, headers, Request.Priority.HIGH, false, TAG, callback)
            }
            // Uses GET, like promotions, and goes through NetworkHelper to REFERRAL_URL.
            REFERRAL_DATA -> {
                networkHelper.stringRequest(
                        "User Referrals",
                        Request.Method.GET,
                        REFERRAL_URL, params, headers,
                        Request.Priority.HIGH,
                        false,
                        TAG,
                        callback
                )
            }
        }
    }

    /**
     * Request codes for execute. They are not declared in numeric order, so refer to them by name.
     */
    companion object {
        const val WITHDRAW_REQUEST = 6
        const val bannerImpressionApiCall = 5
        const val PROMOTIONS_HOME_LIST = 4
        const val GET_EARNING_DETAILS = 3
        const val GET_TASKS_DETAILS = 2
        const val GET_RALTEVO_DETAILS = 1
        const val REFERRAL_DATA = 7
    }
}
