/*
 * Builds request authentication data from the stored session: a header map for API calls, a Basic
 * credential made from the user id and session id, and a URL query string that carries the same
 * details as percent-encoded JSON. The versionCode field is shared by both builders and is
 * refreshed from the package manager on each call. getQueryString gets its credential through a
 * fresh instance of this class.
 */
package raltevo.in.circlesettings.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;

import raltevo.in.circlesettings.utils.SessionManager;
import raltevo.in.circlesettings.utils.Urls;

import java.util.HashMap;

import org.json.JSONObject;

public class GetHeadersHelperRaltevo {

    Context context;
    SessionManager sessionManager;
    /**
     * Last version code read from PackageManager; it stays 0 until a read succeeds.
     */
    int versionCode;

    public GetHeadersHelperRaltevo(Context context) {
        this.context = context;
        this.sessionManager = new SessionManager(this.context);
    }

    /**
     * Username falls back to "" when no user id is stored, but Password is put as-is and may be
     * null. Api-Version is fixed at Urls.apiVersion.
     */
    public HashMap<String, String> getApiHeaders() {
        // get app version code
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (pInfo != null) {
                versionCode = pInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // On failure versionCode keeps its earlier value, which is 0 on a new instance, so
            // app-version is then sent as "0".
            e.printStackTrace();
        }


        HashMap<String, String> headersParam = new HashMap<String, String>();
        if(sessionManager.getUserId()!=null)
            headersParam.put("Username", sessionManager.getUserId());
        else
            headersParam.put("Username", "");
        headersParam.put("Password", sessionManager.getSessionId());
        headersParam.put("app-version", String.valueOf(versionCode));
        headersParam.put("platform", "android");
        headersParam.put("Api-Version", Urls.apiVersion);
        return headersParam;
    }

    //for base 64 encoding
    public String getBasicAuth() {
        // User id and session id are joined with a colon, and a null id is formatted as the text
        // null. Base64.DEFAULT adds a trailing newline to the encoded text.
        String credentials = String.format("%s:%s", sessionManager.getUserId(), sessionManager.getSessionId());
        String base64EncodeCred = Base64.encodeToString(credentials.getBytes(), Base64.DEFAULT);
        return "Basic " + base64EncodeCred;
    }



    //for creating headers for pass in json urls as query string
    public String getQueryString(){
        String credentials = new GetHeadersHelperRaltevo(context).getBasicAuth();
        // get app version code
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (pInfo != null) {
                versionCode = pInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = 0;
            e.printStackTrace();
        }
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("Authorization",credentials);
            jsonObject.put("Api-version",Urls.apiVersion);
            // A zero version code, set when the package lookup fails, leaves app-version out of
            // the token entirely.
            if (versionCode != 0) {
                jsonObject.put("app-version", String.valueOf(versionCode));
            }
            jsonObject.put("platform", "android");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Uri.encode percent-encodes the JSON so that braces, quotes and colons survive in a URL;
        // the result starts with token= and has no leading ? or &.
        String queryString = "token=" + Uri.encode(jsonObject.toString());
        return queryString;
    }

}
