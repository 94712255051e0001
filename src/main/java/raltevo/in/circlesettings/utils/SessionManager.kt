/*
 * Persists login, registration, referral and cached app data as key/value pairs in one private
 * SharedPreferences file. The init block opens that file and creates a single Editor, which the
 * object keeps for its whole life. Each getter reads straight from pref. Each setter stages its
 * values on the shared editor and calls commit(), so the write reaches disk before the call
 * returns. Methods that store several keys, such as createLoginSession, write them all in one
 * commit. logoutUser empties the whole file and then restarts at the login screen.
 */
package raltevo.`in`.circlesettings.utils

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import raltevo.`in`.circlesettings.Activities.HomeActivity
import raltevo.`in`.circlesettings.kactivity.LoginActivity

/**
 * The context is used only by init to open the preferences file; logoutUser takes its own Context
 * argument for navigation.
 */
class SessionManager(var context: Context) {
    // Shared pref mode
    var PRIVATE_MODE = Context.MODE_PRIVATE

    /**
     * Read only once, in init. Reassigning PREF_NAME or PRIVATE_MODE after construction does not
     * change the file that pref already points to.
     */
    var PREF_NAME = "Eagle_Opinion_Cus"
    var KEY_DEVICE_ID = "DeviceId"
    private val IS_SESSION_ID_UPDATED = "isSessionIdUpdated"
    private val IS_APP_OPENED_ONCE = "isAppOpened"
    val KEY_REGISTRATION_STATUS_ID = "reg_status_id"
    private val KEY_NUMBEROFFBFRINDLIMIT = "noOfFbFriendsLimit"
    private val GCM_UPDATED = "gcm_updated"
    private val KEY_USER_GCM = "user-gcm"
    val KEY_MAC_ADDRESS = "MAC_ADD"
    val KEY_USER_ID_TEMP = "user_id_temp"
    var KEY_MOBILENUMBER = "mobileNumber"
    var KEY_USERID = "userId"
    var KEY_SESSIONID = "sessionId"
    private val IS_LOGIN = "IsLoggedIn"
    private val IS_OTP = "IsOtpVerify"
    val IS_PROFILECOMPLETE = "isProfile"
    val KEY_FBID = "fbId"
    val IS_USER = "isUser"
    val KEY_FBEMAIL_ALTERNATE = "fbEmailAlternate"
    var KEY_FBEMAIL = "fbEmail"
    var KEY_USERNAME = "userName"
    val KEY_SIGNUPDATE = "signUpDate"
    private val KEY_USER_ACCOUNT_TYPE = "userAcccountType"
    val KEY_OTP = "otp"
    val KEY_SMSOTP = "smsOtp"
    val KEY_SMSOTPRECEIVE = "smsOtpReceive"
    private val KEY_IS_PHONE_NO_GIVEN = "isPhoneNoGiven"
    private var KEY_HOMEDATA = "home_data"
    private var KEY_RECRUITERDATA = "recruiter_data"
    private var KEY_AGENT_DETAILS_SUBMITTED = "agent_details_submitted"
    private var KEY_OFFLINE_ANSWERS_SUBMITTED = "offline_answers_submitted"
    private var KEY_DOWNLOAD_OFFLINE_DATA = "download_offline_data"
    private var KEY_JSON_UPDATE_TIMESTAMPS = "json_timestamps"
    private var KEY_CODE_UPDATE_TIMESTAMP = "code_timestamp"
    private var KEY_SYNC_TIMESTAMP = "sync_timestamp"
    private var KEY_IS_RECRUITER = "is_recruiter"
    private var KEY_ACCESS_CODE = "access_code"
    private var KEY_COUNTRIES_LIST = "countries_list"
    private var KEY_FILTER_LIST = "filter_list"
    private val IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch"

    private val KEY_CROWNITSESSIONID = "raltevo_data_session_id"
    private val KEY_CROWNITUSERID = "raltevo_useris_data"
    private val IS_RALTEVO_SESSION_ID_UPDATED = "raltevo_data_upadated"
    private val RALTEVO_DATA = "raltevo_data"
    private val TASK_DATA = "task_data"
    private val REFFERAL_DATA = "referal_data"
    private val APP_VERSION = "app_version"
    private val APP_INVITATION_URL = "app_invitation_url"
    val KEY_NEWUSER = "newuser"
    var KEY_SIMTYPE = "simType"
    var KEY_OPERATOR = "operator"
    val KEY_USER_CURRENT_CITY = "city"
    private val KEY_USER_CITY_ID = "userCityId"
    val KEY_IMAGE_HASHCODE = "image_hashcode"
    var TIP_EFLYER_ID = "tip_eflyer_id"
    var TIP_EFLYER_NAME = "tip_eflyer_name"

    // Shared Preferences
    var pref: SharedPreferences
    // Editor for Shared preferences
    var editor: SharedPreferences.Editor

    /**
     * The default is the four-letter text "null", not a Kotlin null, so an unset key passes the !!
     * check. Callers must compare against that text. raltevoData, taskData and refferalData behave
     * the same way.
     */
    val macAddress: String
        get() = pref.getString(KEY_MAC_ADDRESS, "null")!!

    val raltevoData: String
        get() = pref.getString(RALTEVO_DATA, "null")!!

    val taskData: String
        get() = pref.getString(TASK_DATA, "null")!!


    val refferalData: String
        get() = pref.getString(REFFERAL_DATA, "null")!!

    /**
     * The default is null, so the !! throws NullPointerException until tempUserId has been
     * assigned at least once.
     */
    var tempUserId: String
        get() = pref.getString(KEY_USER_ID_TEMP, null)!!
        set(id) {
            editor.putString(KEY_USER_ID_TEMP, id)
            editor.commit()
        }

    var appInvitationUrl: String
        get() = pref.getString(APP_INVITATION_URL, "")!!
        set(url) {
            editor.putString(APP_INVITATION_URL, url)
            editor.commit()
        }

    val utmCampaign: String?
        get() {
            var value: String? = null
            try {
                // Passing the null local as the default makes a missing key return null. The catch
                // only matters when a non-string value is stored under this key, because getString
                // then throws ClassCastException.
                value = pref.getString("utm_campaign", value)
            } catch (e: Exception) {
            }

            return value
        }

    // Falls back to an empty string when nothing is stored
    val utmMedium: String
        get() {
            try {
                // For a missing key, !! throws NullPointerException; for a non-string value,
                // getString throws ClassCastException. The catch turns both into the empty string.
                return pref.getString("utm_medium", null)!!
            } catch (e: Exception) {
                return ""
            }
        }

    // Falls back to an empty string when nothing is stored
    val referrer: String
        get() {
            try {
                // Missing and wrongly typed values are caught the same way as in utmMedium.
                return pref.getString("key_referrer", null)!!
            } catch (e: Exception) {
                return ""
            }
        }

    // user phone number
    val userPhoneNo: String?
        get() = pref.getString(KEY_MOBILENUMBER, null)

    // user facebook id
    val fbId: String?
        get() = pref.getString(KEY_FBID, null)

    // user facebook email
    val fbEmail: String?
        get() = pref.getString(KEY_FBEMAIL, null)


    var homeData: String?
        get() = pref.getString(KEY_HOMEDATA, null)
        set(homeData) {
            // On Android, putString with a null value removes the key, so the getter returns null
            // again. The same holds for every nullable string setter in this class.
            editor.putString(KEY_HOMEDATA, homeData)
            editor.commit()
        }

    var recruiterData: String?
        get() = pref.getString(KEY_RECRUITERDATA, null)
        set(recruiterData) {
            editor.putString(KEY_RECRUITERDATA, recruiterData)
            editor.commit()
        }

    val isAgentDetailsSubmitted: String?
        get() = pref.getString(KEY_AGENT_DETAILS_SUBMITTED, null)

    val offlineAnswersSubmitted: String?
        get() = pref.getString(KEY_OFFLINE_ANSWERS_SUBMITTED, null)

    val downaloadOfflineData: String?
        get() = pref.getString(KEY_DOWNLOAD_OFFLINE_DATA, null)

    val jsonTimestamps: String?
        get() = pref.getString(KEY_JSON_UPDATE_TIMESTAMPS, null)

    val codeTimestamp: String?
        get() = pref.getString(KEY_CODE_UPDATE_TIMESTAMP, null)

    val syncTimestamp: String?
        get() = pref.getString(KEY_SYNC_TIMESTAMP, null)

    val recruiterAccessCode: String?
        get() = pref.getString(KEY_ACCESS_CODE, null)

    /**
     * The flag is stored as a string, so only the exact text "true" yields true. For example,
     * "true" gives true, while "TRUE", "1" or an unset key give false. The function never returns
     * null, despite its return type.
     */
    fun getIsRecruiter(): Boolean? {
        if (pref.getString(KEY_IS_RECRUITER, null) == null) {
            return false
        } else if (pref.getString(KEY_IS_RECRUITER, null) == "true") {
            return true
        } else {
            return false
        }
    }

    val countriesList: String?
        get() = pref.getString(KEY_COUNTRIES_LIST, null)

    val filterList: String?
        get() = pref.getString(KEY_FILTER_LIST, null)

    /**
     * Reads true until setFirstTimeLaunch(false) is called, and reads true again after logoutUser
     * clears the file.
     */
    val isFirstTimeLaunch: Boolean
        get() = pref.getBoolean(IS_FIRST_TIME_LAUNCH, true)

    var appVersion: Int
        get() = pref.getInt(APP_VERSION, 0)
        set(appVersion) {
            editor.putInt(APP_VERSION, appVersion)
            editor.commit()
        }

    val checkinEflyerList: String?
        get() = pref.getString("CheckinEflyerList", null)

    val eFlyData: String?
        get() = pref.getString("eflyData", null)

    val eFlytipBit: String?
        get() = pref.getString("eflytipBit", null)

    val eFlyHomeTime: Long
        get() = pref.getLong("eflyHomeTime", 0)

    val eFlyWRTime: Long
        get() = pref.getLong("eflyWRTime", 0)

    val eFlyTambolaTime: Long
        get() = pref.getLong("eflyTambolaTime", 0)

    val sessionId: String?
        get() = pref.getString(KEY_SESSIONID, null)

    val raltevoUserId: String?
        get() = pref.getString(KEY_CROWNITUSERID, null)

    val raltevoSessionId: String?
        get() = pref.getString(KEY_CROWNITSESSIONID, null)

    val userSignUpDate: String?
        get() = pref.getString(KEY_SIGNUPDATE, null)

    /**
     * An unset account type reads as 1, not 0.
     */
    val userAccountType: Int
        get() = pref.getInt(KEY_USER_ACCOUNT_TYPE, 1)

    val smsOtp: Int
        get() = pref.getInt(KEY_SMSOTP, 0)

    fun getIsPhoneNoGiven(): Boolean {
        return pref.getBoolean(KEY_IS_PHONE_NO_GIVEN, false)
    }

    /**
     * The default is null, so the !! throws until setBillImageHashCode has stored a value.
     */
    val billImageHashCode: String
        get() = pref.getString(KEY_IMAGE_HASHCODE, null)!!

    val savedUserGCMKey: String?
        get() = pref.getString(KEY_USER_GCM, null)

    /**
     * The value is stored as an Int and returned as text. For example, a stored 3 returns "3", and
     * an unset key returns "0".
     */
    val registrationStatusId: String
        get() = pref.getInt(KEY_REGISTRATION_STATUS_ID, 0).toString()

    val isAppOpenedOnce: Boolean
        get() = pref.getBoolean(IS_APP_OPENED_ONCE, false)

    /**
     * Returns the empty string until setDeviceID runs. logoutUser also removes the stored ID.
     */
    val deviceID: String
        get() = pref.getString(KEY_DEVICE_ID, "")!!


    // PRIVATE_MODE lets only this app read the file. pref must be assigned before edit() is
    // called on it.
    init {
        // This runs after the property initializers declared above it, so PREF_NAME already holds
        // its value here.
        this.pref = this.context.getSharedPreferences(PREF_NAME, PRIVATE_MODE)

        // Every setter reuses this single Editor. Values staged by one method are written together
        // when that method calls commit().
        this.editor = pref.edit()
    }

    fun setDeviceID(deviceID: String) {
        editor.putString(KEY_DEVICE_ID, deviceID)
        editor.commit()
    }

    fun setAppOpenedOnce() {
        editor.putBoolean(IS_APP_OPENED_ONCE, true)
        editor.commit()
    }

    /**
     * Stored as an Int. It is read back only as a string, through registrationStatusId.
     */
    fun setRegistrationStatusId(registrationStatusId: Int) {
        editor.putInt(KEY_REGISTRATION_STATUS_ID, registrationStatusId)
        editor.commit()
    }

    fun getFbFriendsLimit(): String? {
        return pref.getString(KEY_NUMBEROFFBFRINDLIMIT, null)
    }

    fun setNoOfFbFriendsLimit(limit: String) {
        editor.putString(KEY_NUMBEROFFBFRINDLIMIT, limit)
        editor.commit()
    }

    /**
     * Reads false until setIsGCMUpdated(true) has been called.
     */
    fun isGCMUpdated(): Boolean {
        return pref.getBoolean(GCM_UPDATED, false)
    }

    fun setIsGCMUpdated(isUpdated: Boolean) {
        editor.putBoolean(GCM_UPDATED, isUpdated)
        editor.commit()
    }

    fun saveUserGCMKey(key: String) {
        editor.putString(KEY_USER_GCM, key)
        editor.commit()
    }

    fun setMacAddress(mac_address: String) {
        editor.putString(KEY_MAC_ADDRESS, mac_address)
        editor.commit()
    }

    fun setRaltevoData(raltevoData: String) {
        editor.putString(RALTEVO_DATA, raltevoData)
        editor.commit()
    }

    fun setTaskData(taskData: String) {
        editor.putString(TASK_DATA, taskData)
        editor.commit()
    }

    fun setRefferalData(refferalData: String) {
        editor.putString(REFFERAL_DATA, refferalData)
        editor.commit()
    }

    /**
     * A null value removes the key. Afterwards utmCampaign returns null, while utmMedium returns
     * the empty string.
     */
    fun setUtmCampaign(value: String?) {
        editor.putString("utm_campaign", value)
        editor.commit()
    }

    fun setUtmMedium(value: String?) {
        editor.putString("utm_medium", value)
        editor.commit()
    }

    /**
     * Passing null removes the key, after which referrer returns the empty string.
     */
    fun saveReferrer(r: String?) {
        editor.putString("key_referrer", r)
        editor.commit()
    }


    // Save user phone number
    fun setUserPhoneNo(mobileNo: String) {
        editor.putString(KEY_MOBILENUMBER, mobileNo)
        editor.commit()
    }

    val userId: String?
        get() = pref.getString(KEY_USERID, null)

    /**
     * createLoginSession also writes this key, but only when it receives a non-null userId.
     */
    fun setUserId(userId: String) {
        editor.putString(KEY_USERID, userId)
        editor.commit()
    }

    /**
     * The updated flag is set to true even when sessionId is null. In that case the stored id is
     * removed, yet the flag still reads true.
     */
    fun setSessionId(sessionId: String?) {
        editor.putString(KEY_SESSIONID, sessionId)
        editor.putBoolean(IS_SESSION_ID_UPDATED, true)
        editor.commit()
    }

    fun setRaltevoUserId(userId: String) {
        editor.putString(KEY_CROWNITUSERID, userId)
        editor.commit()
    }

    /**
     * Works like setSessionId: the flag is set to true even when the id passed in is null.
     */
    fun setRaltevoSessionId(raltevoSessionId: String?) {
        editor.putString(KEY_CROWNITSESSIONID, raltevoSessionId)
        editor.putBoolean(IS_RALTEVO_SESSION_ID_UPDATED, true)
        editor.commit()
    }

    /**
     * Marks the user as logged in and resets the OTP and profile-complete flags to false, so every
     * new login starts with both steps pending. All fields are written in one commit.
     */
    fun createLoginSession(userId: String?, fbId: String?, mobileNo: String?, name: String?, email: String?) {
        editor.putBoolean(IS_LOGIN, true)
        editor.putBoolean(IS_OTP, false)
        editor.putBoolean(IS_PROFILECOMPLETE, false)
        editor.putInt(IS_USER, 1)
        // Skipping the write when userId is null keeps any user id stored earlier.
        if (userId != null) {
            editor.putString(KEY_USERID, userId)
        }
        // A null fbId, email, mobileNo or name removes that key rather than keeping the previous
        // value.
        editor.putString(KEY_FBID, fbId)
        editor.putString(KEY_FBEMAIL, email)
        // The same email is saved under both email keys. saveUserPhoneRegistrationData later
        // overwrites only the alternate one.
        editor.putString(KEY_FBEMAIL_ALTERNATE, email)
        editor.putString(KEY_MOBILENUMBER, mobileNo)
        editor.putString(KEY_USERNAME, name)
        editor.commit()

    }

    fun setUserSignUpDate(signUpDate: String?) {
        editor.putString(KEY_SIGNUPDATE, signUpDate)
        editor.commit()
    }

    fun setUserAccountType(value: Int) {
        editor.putInt(KEY_USER_ACCOUNT_TYPE, value)
        editor.commit()
    }

    /**
     * Does not touch the alternate email or any login flag; only these three keys change.
     */
    fun setFacebookDetails(fbId: String?, fbEmail: String?, name: String?) {
        editor.putString(KEY_FBEMAIL, fbEmail)
        editor.putString(KEY_FBID, fbId)
        editor.putString(KEY_USERNAME, name)
        editor.commit()
    }

    /**
     * Sets the received marker to 1 in the same commit as the OTP. Nothing in this class resets it
     * to 0.
     */
    fun setSmsOtp(otp: Int) {
        editor.putInt(KEY_SMSOTP, otp)
        editor.putInt(KEY_SMSOTPRECEIVE, 1)
        editor.commit()
    }

    fun setIsPhoneNoGiven(value: Boolean) {
        editor.putBoolean(KEY_IS_PHONE_NO_GIVEN, value)
        editor.commit()
    }

    /**
     * Overwrites the mobile number and alternate email that createLoginSession stored. All seven
     * values are written in one commit.
     */
    fun saveUserPhoneRegistrationData(isNewUser: String, userPhnType: String, userPhnOprt: String, userAltEmail: String, userCity: String, userCityId: String, phoneNumber: String) {
        editor.putString(KEY_NEWUSER, isNewUser)
        editor.putString(KEY_SIMTYPE, userPhnType)
        editor.putString(KEY_OPERATOR, userPhnOprt)
        editor.putString(KEY_FBEMAIL_ALTERNATE, userAltEmail)
        editor.putString(KEY_USER_CURRENT_CITY, userCity)
        editor.putString(KEY_USER_CITY_ID, userCityId)
        editor.putString(KEY_MOBILENUMBER, phoneNumber)
        editor.commit()

    }

    fun setBillImageHashCode(hash: String) {
        editor.putString(KEY_IMAGE_HASHCODE, hash)
        editor.commit()
    }

    fun setAgentDetailsSubmitted(homeData: String?) {
        editor.putString(KEY_AGENT_DETAILS_SUBMITTED, homeData)
        editor.commit()
    }

    fun setOfflineAnswers(offlineAnswers: String?) {
        editor.putString(KEY_OFFLINE_ANSWERS_SUBMITTED, offlineAnswers)
        editor.commit()
    }

    fun setDownloadOfflineData(downloadOfflineData: String?) {
        editor.putString(KEY_DOWNLOAD_OFFLINE_DATA, downloadOfflineData)
        editor.commit()
    }

    fun setJsonTimestamps(timeStamps: String?) {
        editor.putString(KEY_JSON_UPDATE_TIMESTAMPS, timeStamps)
        editor.commit()
    }

    fun setCodeTimestamp(timeStamp: String?) {
        editor.putString(KEY_CODE_UPDATE_TIMESTAMP, timeStamp)
        editor.commit()
    }

    fun setSyncTimestamp(timeStamp: String?) {
        editor.putString(KEY_SYNC_TIMESTAMP, timeStamp)
        editor.commit()
    }

    fun setRecruiterAccessCode(accessCode: String?) {
        editor.putString(KEY_ACCESS_CODE, accessCode)
        editor.commit()
    }

    /**
     * Only the exact string "true" makes getIsRecruiter return true. A null value removes the key,
     * which also reads as false.
     */
    fun setIsRecruiter(isRecruiter: String?) {
        editor.putString(KEY_IS_RECRUITER, isRecruiter)
        editor.commit()
    }

    fun setCountriesList(countiresList: String?) {
        editor.putString(KEY_COUNTRIES_LIST, countiresList)
        editor.commit()
    }

    fun setFilterList(filterList: String?) {
        editor.putString(KEY_FILTER_LIST, filterList)
        editor.commit()
    }

    fun logoutUser(_context: Context) {
        // Clearing all data from Shared Preferences
        editor.clear()
        // After this commit, every key in the file is gone, not only the login keys.
        // isFirstTimeLaunch reads true again, deviceID reads "", appVersion reads 0 and
        // isAppOpenedOnce reads false.
        editor.commit()

        // After logout redirect user to Loing Activity
        val i = Intent(_context, LoginActivity::class.java)
        // Closing all the Activities
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        // FLAG_ACTIVITY_CLEAR_TASK takes effect only together with FLAG_ACTIVITY_NEW_TASK, so
        // LoginActivity becomes the root of a fresh task. _context must be a HomeActivity, because
        // the cast after this call throws ClassCastException for any other Context.
        _context.startActivity(i)
        (_context as HomeActivity).finish()
    }

    /**
     * Passing false ends the first-launch state. Clearing the file in logoutUser brings it back.
     */
    fun setFirstTimeLaunch(isFirstTime: Boolean) {
        editor.putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime)
        editor.commit()
    }

    fun saveCheckinEflyerList(data: String?) {
        editor.putString("CheckinEflyerList", data)
        editor.commit()
    }

    fun setEFlyData(data: String?) {
        editor.putString("eflyData", data)
        editor.commit()
    }

    fun setEFlytipBit(data: String?) {
        editor.putString("eflytipBit", data)
        editor.commit()
    }

    /**
     * The three eFly times are stored as Long values and read back as 0 when unset.
     */
    fun setEFlyHomeTime(data: Long) {
        editor.putLong("eflyHomeTime", data)
        editor.commit()
    }

    fun setEFlyWRTime(data: Long) {
        editor.putLong("eflyWRTime", data)
        editor.commit()
    }

    fun setEFlyTambolaTime(data: Long) {
        editor.putLong("eflyTambolaTime", data)
        editor.commit()
    }

}
