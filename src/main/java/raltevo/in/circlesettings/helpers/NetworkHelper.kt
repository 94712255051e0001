/*
 * Builds Volley requests for the app's API, either form-encoded string requests or JSON-body
 * requests, and queues them on the application's shared request queue under a caller-chosen tag.
 * Each request copies the caller's headers and adds Basic credentials from the Username and
 * Password entries when no Authorization header is given. It also adds fixed app headers and a
 * session header from ButtonIdDigestHelper. Results reach the caller through
 * NetworkInterface.callback as a string, and failures arrive as an empty string. Each request
 * method writes userId and sessionId, and the header builders read them later, when Volley asks
 * for headers.
 */
package raltevo.`in`.circlesettings.helpers

import android.util.Base64
import android.util.Log
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyLog
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import raltevo.`in`.circlesettings.interfaces.NetworkInterface
import raltevo.`in`.circlesettings.kactivity.MyCircleApplication
import raltevo.`in`.circlesettings.utils.ButtonIdDigestHelper
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.util.TreeMap

class NetworkHelper {

    var mRequestStartTime: Long = 0
    var TAG = "Network Helper"
    /**
     * getHeaders reads these fields when Volley builds the request, not when the request method
     * runs, so they hold whatever the latest call on this instance stored.
     */
    var userId = ""
    var sessionId = ""


    fun stringRequest(apiTag: String, method: Int, url: String, params: Map<String, String>, headers: Map<String, String>, priority: Request.Priority, isCache: Boolean, requestTag: String, callBack: NetworkInterface) {
        mRequestStartTime = System.currentTimeMillis()
        // A missing Username or Password entry stores the text "null", because Kotlin's toString
        // on a null value yields that string.
        userId = headers["Username"].toString()
        sessionId = headers["Password"].toString()
        Log.d(TAG, "Api Hit : Name :" + apiTag)
        Log.d(TAG, "Api Params :" + params.keys.toString())
        Log.d(TAG, methodType(method) + " " + url)
        Log.d("HOME-APIS", "" + params.keys.toString())
        Log.d(apiTag, "" + url)
        // A success passes the body through. A null body, an exception in the callback and a
        // Volley error all reach the caller as an empty string, so the caller cannot tell them
        // apart.
        val stringRequest = object : StringRequest(method, url, Response.Listener { s ->
            try {

                if (s != null) {
                    Log.d("RESPONCE", s)
                    callBack.callback(s)
                } else {
                    callBack.callback("")
                }

            } catch (e: Exception) {
                e.printStackTrace()
                callBack.callback("")
                Log.d("RESPONCE", e.toString())
            }
        }, Response.ErrorListener { volleyError -> callBack.callback("") }) {
            override

            // Volley form-encodes these pairs into the body for methods that carry one.
            fun getParams(): Map<String, String> {
                return params
            }

            override

            fun parseNetworkResponse(response: NetworkResponse): Response<String> {

                try {
                    Log.d("RESPONSE", "" + response.headers.toString())

                } catch (e: UnsupportedEncodingException) {
                    Log.d("RESPONSE", "" + response.headers.toString())
                }

                // Only the headers are logged; parsing of the body is left to StringRequest.
                return super.parseNetworkResponse(response)
            }

            @Throws(AuthFailureError::class)

            override fun getHeaders(): Map<String, String>? {
                // Stays null if building fails before the copy below, and then null is returned as
                // the header map.
                var requestHeaders: MutableMap<String, String>? = null
                try {

                    val credentials = String.format("%s:%s", userId, sessionId)
                    // For example, user "a" and password "b" give "a:b", which is sent as "Basic
                    // YTpi".
                    val auth = "Basic " + Base64.encodeToString(credentials.toByteArray(), Base64.NO_WRAP)

                    requestHeaders = headers.toMutableMap()
                    // A caller-supplied Authorization header wins over the computed Basic
                    // credentials.
                    if (!requestHeaders.containsKey("Authorization")) {
                        requestHeaders["Authorization"] = auth
                    }

                    // put replaces any caller header of the same name, so these fixed values
                    // always override.
                    requestHeaders.put("Api-Version", "170")
                    requestHeaders.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                    requestHeaders.put("App-Type", "mycircle")
                    requestHeaders.put("apk-version", "170")

                    try {
                        // GET signs the full URL while other methods sign the sorted parameter
                        // string, or "" when there are no parameters.
                        if (method != Request.Method.GET) {

                            if (params.isNotEmpty()) {
                                // The signed text is the sorted pseudo-JSON from getSortedMap, so
                                // key order in the caller's map does not change the session value.
                                var str = getSortedMap(params)
                                try {
                                    // Forward slashes and doubled backslashes are removed from the
                                    // sorted text before signing. If this step throws, the text is
                                    // signed as it was.
                                    if (str.contains("/")) {
                                        str = str.replace("/", "")
                                    }
                                    if (str.contains("\\")) {
                                        str = str.replace("\\\\", "")
                                    }
                                    if (str.contains("\\\\")) {
                                        str = str.replace("\\\\", "")
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                                // Any failure here, including the cast, is caught by the outer
                                // handler, and the request then goes out without a session header.
                                val session = ButtonIdDigestHelper().getSession(str) as String
                                requestHeaders.put("session", session)
                            } else {

                                val session = ButtonIdDigestHelper().getSession("") as String
                                requestHeaders.put("session", session)
                            }
                        } else {
                            val session = ButtonIdDigestHelper().getSession(url) as String
                            requestHeaders.put("session", session)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }


                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Only header names are logged; values carry credentials
                try {
                    Log.d(apiTag, "" + headers.keys.toString())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                Log.d("HEADERS", requestHeaders?.keys.toString())
                return requestHeaders?.toMap()
            }

            override

            fun getPriority(): Priority {
                return priority
            }
        }
        // The timeout starts at 60000 ms and grows by its own size times 2 on each of up to 3
        // retries: 60000, 180000, 540000, then 1620000 ms.
        stringRequest.setShouldCache(false)
        stringRequest.retryPolicy = DefaultRetryPolicy(60000, 3, 2.0f)
        // If no application instance is available, nothing is queued and the callback never fires.
        MyCircleApplication.getInstance()?.addToRequestQueue(stringRequest, requestTag)
    }

    fun jsonObjectRequest(method: Int, url: String, params: JSONObject, priority: Request.Priority, isCache: Boolean, requestTag: String, callBack: NetworkInterface, head: Map<String, String>) {
        mRequestStartTime = System.currentTimeMillis()
        userId = head["Username"].toString()
        sessionId = head["Password"].toString()
        val jsonRequest = object : JsonObjectRequest(method, url, params, object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                callBack.callback(response.toString())
            }
        }, Response.ErrorListener { e ->
            VolleyLog.d(TAG, "Error: " + e.message)
            Log.e(TAG, "Response:Error")
            callBack.callback("")
        }) {

            override fun getPriority(): Priority {
                return priority
            }

            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String>? {
                // No Content-Type is added here, because getBodyContentType supplies the JSON
                // type.
                var headers: MutableMap<String, String>? = null
                try {

                    val credentials = String.format("%s:%s", userId, sessionId)
                    val auth = "Basic " + Base64.encodeToString(credentials.toByteArray(), Base64.NO_WRAP)

                    headers = head.toMutableMap()
                    if (!headers.containsKey("Authorization")) {
                        headers["Authorization"] = auth
                    }

                    headers.put("Api-Version", "169")
                    headers.put("App-Type", "mycircle")
                    // Unlike stringRequest, the URL is signed here for every method, not the body.
                    val session = ButtonIdDigestHelper().getSession(url) as String
                    headers.put("session", session)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Only header names are logged; values carry credentials
                try {
                    Log.d("JSONREQ", "" + head.keys.toString())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                Log.d("HEADERS", headers?.keys.toString())
                return headers?.toMap()
            }

            override fun getBody(): ByteArray? {
                var requestBody: String? = null
                try {
                    // The JSON object is serialized to its compact text form, which becomes the
                    // request body.
                    requestBody = params.toString()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    // Encoded as UTF-8, matching the charset declared by getBodyContentType. Null
                    // is returned only if serialization failed.
                    return requestBody!!.toByteArray()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                return null
            }

            override fun getBodyContentType(): String {
                return "application/json; charset=utf-8"
            }
        }

        jsonRequest.setShouldCache(false)
        // The timeout here is 10000 ms with up to 2 retries: 10000, 30000, then 90000 ms.
        jsonRequest.retryPolicy = DefaultRetryPolicy(10000, 2, 2.0f)
        MyCircleApplication.getInstance()?.addToRequestQueue(jsonRequest, requestTag)

    }

    /**
     * Builds a JSON-like string with keys in TreeMap order and values quoted but not escaped. For
     * example, b=2 and a=1 give {"a":"1","b":"2"}.
     */
    internal fun getSortedMap(hashMap: Map<String, String>): String {
        var jsonString = "{"

        val treeMap = TreeMap<String, String>(hashMap)

        for (key in treeMap.keys) {
            val value = treeMap[key]
            // Any key containing imageCaption anywhere, such as "imageCaption2", is left out of
            // the signed text.
            if (!key.contains("imageCaption")) {
                jsonString += "\"$key\":\"$value\","
            }
        }

        // Drops the trailing comma after the last pair. If every key was skipped, this removes the
        // opening brace instead, and the result is just "}".
        jsonString = jsonString.substring(0, jsonString.length - 1)
        jsonString += "}"

        return jsonString
    }

    /**
     * Gives the method label used in request logs. Methods other than GET, POST and PUT, such as
     * DELETE, log as "METHOD".
     */
    fun methodType(type: Int): String {
        val requestType: String

        when (type) {

            Request.Method.GET -> requestType = "GET"
            Request.Method.POST -> requestType = "POST"

            Request.Method.PUT -> requestType = "PUT"
            else -> requestType = "METHOD"
        }
        return requestType
    }
}
