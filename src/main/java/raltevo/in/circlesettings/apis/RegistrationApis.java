/*
 * Sends one registration-related HTTP request per call to execute. The constructor keeps a
 * parameter map and a header map. execute picks an endpoint and HTTP method from an integer type
 * code, fills any placeholder in the URL from the parameters, and passes everything to a
 * NetworkHelper with high priority, the class tag and the caller's callback. Results come back
 * only through that callback. Every call on an instance uses the same two maps, and some types add
 * a header to them, so later calls see that header too.
 */
package raltevo.in.circlesettings.apis;

import android.util.Log;

import com.android.volley.Request;

import raltevo.in.circlesettings.helpers.NetworkHelper;
import raltevo.in.circlesettings.interfaces.NetworkInterface;

import java.util.Map;

public class RegistrationApis {

    private final String TAG = RegistrationApis.class.getSimpleName();
    NetworkHelper networkHelper;
    /**
     * Type codes passed to execute, each selecting one case of the switch; a value with no case,
     * such as 0 or 10, sends nothing and never uses the callback.
     */
    public final static int REGISTRATION_PHONE_NO = 1;
    public final static int OTP = 2;
    public final static int CHECK_REFFERER = 3;
    public final static int VERIFY_REFFER = 4;
    public final static int ADD_DEVICE_INFO = 5;
    public final static int ADD_FB_INFO = 6;
    public final static int UPDATE_GCM = 7;
    public final static int SKIP_REGISTRATION = 8;
    public final static int UPDATE_GCM_REGISTRATION = 9;


    /**
     * Bracketed tokens in these templates are replaced with params entries in execute, while
     * SKIP_REGISTRATION_URL ends in a slash so an id can be appended to it.
     */
    private final static String REGISTRATION_PHONE_NO_URL = "https://api.service.example/api/users";
    private final static String OTP_URL = "https://api.service.example/api/users/[userId]/otp";
    private final static String CHECK_REFFERER_URL = "https://api.service.example/api/users/phone-no/[phoneNo]";
    private final static String VERIFY_REFFER_URL = "https://api.service.example/api/referrer";
    private final static String ADD_DEVICE_INFO_URL = "https://api.service.example/api/devices";
    private final static String ADD_FB_INFO_URL = "https://api.service.example/api/devices/[userId]/fb-login";
    private final static String UPDATE_GCM_URL = "https://api.service.example/api/users/[userId]/gcm";
    private final static String SKIP_REGISTRATION_URL = "https://api.service.example/api/users/guest/";


    NetworkInterface callback;
    Map<String, String> params, headers;
    int type;

    /**
     * Keeps the given maps themselves, not copies, so later changes by the caller and headers
     * added by execute are shared both ways.
     */
    public RegistrationApis(Map<String, String> params, Map<String, String> headers){
        this.params = params;
        this.headers = headers;

        networkHelper = new NetworkHelper();
    }


    public void execute(int type, NetworkInterface callback) {
        this.type = type;
        this.callback = callback;
        // Only the keys are logged; the values carry tokens, numbers and codes.
        Log.e(TAG,type+ "Map params " + params.keySet());
        Log.e(TAG,type+ "Map header" + headers.keySet());
        switch (type) {
            case REGISTRATION_PHONE_NO:
                networkHelper.stringRequest("Register Phone", Request.Method.POST, REGISTRATION_PHONE_NO_URL, params, headers, Request.Priority.HIGH, false, TAG,callback);
                break;
            case OTP:
                // String.replace throws a NullPointerException if params has no userId, and in
                // this case it reaches the caller of execute because nothing here catches it.
                String otp_url = OTP_URL.replace("[userId]", params.get("userId"));
                Log.e("otp", otp_url);
                // The header goes into the shared headers map, so it stays for any later call on
                // the same instance.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                networkHelper.stringRequest("Register OTP", Request.Method.PUT, otp_url, params, headers, Request.Priority.HIGH, false, TAG,callback);
                break;
            case CHECK_REFFERER:
                String checkRefferer_url = CHECK_REFFERER_URL.replace("[phoneNo]", params.get("phoneNo"));
                networkHelper.stringRequest("Check Referrar", Request.Method.GET, checkRefferer_url, params, headers, Request.Priority.HIGH, false, TAG,callback);
                break;
            case VERIFY_REFFER:
                networkHelper.stringRequest("Verify Referrar", Request.Method.POST, VERIFY_REFFER_URL, params, headers, Request.Priority.HIGH, false, TAG,callback);
                break;
            case ADD_DEVICE_INFO:
                networkHelper.stringRequest("User Device Info", Request.Method.POST, ADD_DEVICE_INFO_URL, params, headers, Request.Priority.HIGH, false, TAG,callback);
                break;
            case ADD_FB_INFO:
                // Unlike the OTP and GCM cases, a missing userId is caught here, so no request is
                // sent and this method never passes the callback on.
                try {
                    String add_fb_info_url = ADD_FB_INFO_URL.replace("[userId]", params.get("userId"));
                    networkHelper.stringRequest("User FB data", Request.Method.PUT, add_fb_info_url, params, headers, Request.Priority.HIGH, false, TAG,callback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case UPDATE_GCM:
                String update_gcm_url = UPDATE_GCM_URL.replace("[userId]", params.get("userId"));
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                networkHelper.stringRequest("Update GCM", Request.Method.PUT, update_gcm_url, params, headers, Request.Priority.HIGH, false, TAG,callback);
                break;
            case UPDATE_GCM_REGISTRATION:
                // Targets the device endpoint with PUT, whereas ADD_DEVICE_INFO uses POST on the
                // same URL.
                networkHelper.stringRequest("Update GCM Registration", Request.Method.PUT, ADD_DEVICE_INFO_URL, params, headers, Request.Priority.HIGH, false, TAG,callback);
                break;

            case SKIP_REGISTRATION:
                // This is plain concatenation, so a missing registrationStatusId appends the text
                // null instead of throwing, giving a URL that ends in guest/null.
                String skip_registartion_url = SKIP_REGISTRATION_URL + params.get("registrationStatusId");
                networkHelper.stringRequest("Guest User Login", Request.Method.GET, skip_registartion_url, params, headers, Request.Priority.HIGH, false, TAG,callback);
                break;
        }
    }
}
