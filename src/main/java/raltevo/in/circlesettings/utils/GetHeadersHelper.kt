/*
 * Builds the authentication data sent with API calls from the user and session ids held in
 * SessionManager, either as a header map or as a URL query parameter. getApiHeaders puts the ids
 * in Username and Password headers next to fixed app-version, platform and Api-Version values.
 * basicAuth joins the same ids as "user:session" in a Basic credential, and queryString wraps that
 * credential with version and platform fields in JSON, URL-encoded after "token=". Missing ids
 * become empty strings in each form.
 */
package raltevo.`in`.circlesettings.utils

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Base64

import org.json.JSONObject

class GetHeadersHelper(internal var context: Context) {
    internal var sessionManager: SessionManager
    internal var versionCode = 0

    init {
        this.sessionManager = SessionManager(context)
    }

    fun getApiHeaders(): HashMap<String, String> {
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (packageInfo != null) {
                versionCode = packageInfo.versionCode
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        val headers = HashMap<String, String>()
        // If reading the session throws, the map keeps whatever was already set and still gets the
        // three fixed headers below.
        try {
            if (sessionManager.userId != null) {
                headers["Username"] = "" + sessionManager.userId
            } else {
                headers["Username"] = ""
            }
            if (sessionManager.sessionId != null) {
                headers["Password"] = "" + sessionManager.sessionId
            } else {
                headers["Password"] = ""
            }
        } catch (e: Exception) {

        }

            headers["app-version"] = "167"
            headers["platform"] = "android"
            headers["Api-Version"] = Urls.apiVersion


        return headers
    }

    val basicAuth: String
        get() {
            // Not logged in: empty user and session ids, as getApiHeaders sends them
            val creds = String.format("%s:%s", sessionManager.userId ?: "", sessionManager.sessionId ?: "")
            // Example: user "7" and session "abc" give "7:abc", encoded as "Basic NzphYmM=";
            // Base64.DEFAULT also appends a newline.
            return "Basic " + Base64.encodeToString(creds.toByteArray(charset("UTF-8")), Base64.DEFAULT)
        }

    val queryString: String
        get() {
            var basicAuth = GetHeadersHelper(context).basicAuth

            try {
                val packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                if (packageInfo != null) {
                    versionCode = packageInfo.versionCode;
                }
            } catch (e: PackageManager.NameNotFoundException) {
                versionCode = 0;
                e.printStackTrace();
            }

            var json = JSONObject();
            try {

                json.put("Authorization", basicAuth)
            json.put("Api-version", Urls.apiVersion)

                // When the package lookup fails, versionCode is 0 and app-version is left out of
                // the token.
                if (versionCode != 0){
                    json.put("app-version", versionCode.toString())
                }
                json.put("platform", "android")
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Uri.encode escapes the braces, quotes and colons so the whole JSON fits in one query
            // value.
            val encodedPayLoad = Uri.encode(json.toString())
            val queryString = "token=$encodedPayLoad"


            return queryString
        }

}
