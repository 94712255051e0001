/*
 * Sends Volley requests through the application-wide request queue and reports each result to a
 * NetworkInterface as a string, with null meaning failure. stringRequest sends form parameters
 * and, when Volley asks for headers, adds Basic authorization, API version, content type and a
 * session digest computed from the url or the sorted parameters. jsonObjectRequest sends a JSON
 * body with the caller's headers as given, and can answer from the queue's cache. The userId,
 * sessionId and mRequestStartTime fields are written at the start of each call and read later by
 * the request callbacks, so a new call on the same instance replaces them for requests still in
 * flight.
 */
package raltevo.in.circlesettings.helpers;

import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import raltevo.in.circlesettings.interfaces.NetworkInterface;
import raltevo.in.circlesettings.kactivity.MyCircleApplication;
import raltevo.in.circlesettings.utils.ButtonIdDigestHelper;
import raltevo.in.circlesettings.utils.LogThis;
import raltevo.in.circlesettings.utils.Urls;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class NetworkHelperRaltevo {
    public String TAG = "Network Helper";
    /**
     * Taken from the Username and Password headers when stringRequest starts; getHeaders reads
     * them later to build the Basic credential.
     */
    String userId;
    String sessionId;

    /**
     * Set when stringRequest starts; onResponse subtracts it from the current time to log the
     * elapsed milliseconds under the VOLLA tag.
     */
    private long mRequestStartTime;
    /**
     * headers must be non-null and mutable, because its Username and Password are read at once and
     * getHeaders later adds keys to this same map. The outer catch only logs, so a null headers
     * map ends the call with no request and no callback.
     */
    public void stringRequest(final String tag, final int method, final String url,
                              final Map<String, String> params, final Map<String, String> headers,
                              final Request.Priority priority, boolean isCache, String reqTag,
                              final NetworkInterface callBack) {
        try {
            mRequestStartTime = System.currentTimeMillis();
            userId = headers.get("Username");
            sessionId = headers.get("Password");
            LogThis log = new LogThis();
            log.flow("Api Hit : Name :" + tag);
            if (params != null)
                log.flow("Api Params :" + params.toString());
            else
                log.flow("Api Params :null");
            Log.d("HOME-APIS", methodType(method) + " " + url);
            if (params == null)
                Log.d("HOME-APIS", "null");
            else
                Log.d("HOME-APIS", params.toString());
            Log.d(TAG, methodType(method) + " " + url);
            if (params == null)
                Log.d("HOME-APIS", "null");
            else
                Log.d(TAG, params.toString());
            Log.d(tag, "" + methodType(method));
            Log.d(tag, "" + url);
            Log.d(TAG, "data not from cache");
            Log.d(TAG, tag);
            StringRequest strReq = new StringRequest(method, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // A null callBack makes the request fire-and-forget. Exceptions thrown
                            // by the callback are caught, so the timing log still runs.
                            if (callBack != null) {
                                try {
                                    LogThis log = new LogThis();
                                    log.flow("ApiHit : Response :" + response);
                                    callBack.callback(response);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                try {
                                    long requestTime = System.currentTimeMillis() - mRequestStartTime;
                                    Log.d("VOLLA", tag + " : " + requestTime);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Response:Error");
                    if (callBack != null) {
                        // Every failure, including HTTP errors and timeouts after the retries, is
                        // delivered as null.
                        callBack.callback(null);
                    }
                }
            }) {
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    String parsed;
                    try {
                        // HttpHeaderParser.parseCharset takes the charset from Content-Type and
                        // falls back to ISO-8859-1 when none is given; an unsupported charset name
                        // drops to the platform default.
                        parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                        Log.d("RESPONSE", response.headers.toString());
                    } catch (UnsupportedEncodingException e) {
                        parsed = new String(response.data);
                        Log.d("RESPONSE", response.headers.toString());
                    }

                    // Cache headers are parsed into the result, but setShouldCache(false) below
                    // keeps them from being stored.
                    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                }

                @Override
                protected Map<String, String> getParams() {
                    try {
                        // The log sits in a try because params may be null; returning null gives
                        // POST and PUT requests no form body.
                        Log.d(tag, "" + params.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return params;
                }

                @Override
                public Priority getPriority() {
                    return priority;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Example: Username u1 and Password s9 give u1:s9, which NO_WRAP encodes as
                    // Basic dTE6czk=. A missing value appears as null in the credential.
                    final String credentials = String.format("%s:%s", userId, sessionId);
                    String base64EncodeCred = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                    final String base64Auth = "Basic " + base64EncodeCred;

                    // An Authorization value supplied by the caller takes priority. Otherwise the
                    // Basic credential is written into the caller's map, so a reused map carries
                    // it into later requests.
                    if (!headers.containsKey("Authorization")) {
                        headers.put("Authorization", base64Auth);
                    }
                    headers.put("Api-Version", Urls.apiVersion);
                    headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

                    // session digest is built from the url for GET and from the sorted params for POST/PUT
                    try {
                        // Only GET, POST and PUT get a session header; other methods are sent
                        // without one. If the digest throws, the error is logged and the headers
                        // are returned without session.
                        switch (method) {
                            case Request.Method.GET:
                                headers.put("session", new ButtonIdDigestHelper().getSession(url));
                                break;
                            case Request.Method.POST:
                            case Request.Method.PUT:
                                if (params != null && params.size() != 0) {
                                    // The digest input is the sorted parameter text with every
                                    // backslash removed; for example, key k with value a\b gives
                                    // {"k":"ab"}.
                                    String strSession = getSortedMap(params);
                                    try {
                                        if (strSession.contains("\\")) {
                                            strSession = strSession.replaceAll("\\\\", "");
                                        }
                                        if (strSession.contains("\\\\")) {
                                            strSession = strSession.replaceAll("\\\\", "");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    headers.put("session", new ButtonIdDigestHelper().getSession(strSession));
                                } else {
                                    // With null or empty params the digest input is the empty
                                    // string.
                                    headers.put("session", new ButtonIdDigestHelper().getSession(""));
                                }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        Log.d(tag, "" + headers.keySet().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return headers;
                }
            };

            // Response caching is off. The retry policy starts at 60 s and allows 3 retries, and
            // each retry adds twice the current timeout, so the attempts wait 60, 180, 540 and
            // 1620 s.
            strReq.setShouldCache(false);
            strReq.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 3, 2f));
            MyCircleApplication.Companion.getInstance().addToRequestQueue(strReq, reqTag);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike stringRequest, callBack is used here without a null check. head is sent unchanged,
     * with no authorization or session added, so the caller supplies every header.
     */
    public void jsonObjectRequest(int method,
                                  final String url, final JSONObject params,
                                  final Request.Priority priority, boolean isCache, String reqTag,
                                  final NetworkInterface callBack, final Map<String, String> head) {
        // The url is the cache key. A hit returns the stored body at once on the calling thread,
        // decoded as UTF-8, with no network call. Because this method never stores responses, a
        // hit comes only from requests that were allowed to cache the same url.
        Cache cache = MyCircleApplication.Companion.getInstance().getRequestQueue().getCache();
        Cache.Entry entry = cache.get(url);
        if (entry != null && isCache) {
            try {
                String data = new String(entry.data, "UTF-8");
                Log.d(TAG, "data from cache");
                callBack.callback(data);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                callBack.callback(null);
            }
        } else {
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(method,
                    url, params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The JSON response is reported as its string form, so callers of both
                            // methods receive text.
                            callBack.callback(response.toString());
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            VolleyLog.d(TAG, "Error: " + error.getMessage());
                            Log.e(TAG, "Response:Error");
                            callBack.callback(null);
                        }
                    }) {
                @Override
                public Priority getPriority() {
                    return priority;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return head;
                }

                @Override
                public byte[] getBody() {
                    // A null params makes toString throw, which is caught and leaves messageForm
                    // null; the second try then returns a null body.
                    String messageForm = null;
                    try {
                        messageForm = params.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // getBytes uses the platform default charset, which is UTF-8 on Android,
                        // matching the declared content type.
                        return messageForm.getBytes();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }
            };
            jsonObjReq.setShouldCache(false);
            // JSON calls time out sooner: 10 s at first, then 2 retries with multiplier 2, so the
            // attempts wait 10, 30 and 90 s.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 2, 2f));
            MyCircleApplication.Companion.getInstance().addToRequestQueue(jsonObjReq, reqTag);
        }
    }

    public void cancelRequest(String reqTag) {
        MyCircleApplication.Companion.getInstance().getRequestQueue().cancelAll(reqTag);
    }

    public void cancelRequestAll() {
        // The filter accepts every request, so all requests in the shared queue are cancelled
        // whatever their tag.
        MyCircleApplication.Companion.getInstance().getRequestQueue().cancelAll(request -> true);
    }

    /**
     * Builds JSON-like object text from the map, with keys in ascending String order and values
     * inserted as-is without escaping; keys containing imageCaption are left out. Example: {b=2,
     * a=1} gives {"a":"1","b":"2"}. The substring drops the trailing comma, or the opening brace
     * when every key was skipped, so that case returns just }.
     */
    private String getSortedMap(Map<String, String> hMap) {
        String sortedMap = "{";
        String value;
        Map<String, String> mapToSort = new TreeMap<String, String>(hMap);
        for (String key : mapToSort.keySet()) {
            value = mapToSort.get(key);
            if (!key.contains("imageCaption")) {
                sortedMap = sortedMap + "\"" + key + "\":\"" + value + "\",";
            }
        }
        sortedMap = sortedMap.substring(0, sortedMap.length() - 1);
        sortedMap = sortedMap + "}";
        return sortedMap;
    }

    /**
     * Used only for logging; any method other than GET, POST and PUT prints METHOD.
     */
    private String methodType(int value) {
        String str = "METHOD";
        switch (value) {
            case Request.Method.GET:
                str = "GET";
                break;
            case Request.Method.POST:
                str = "POST";
                break;
            case Request.Method.PUT:
                str = "PUT";
                break;
        }
        return str;
    }
}
