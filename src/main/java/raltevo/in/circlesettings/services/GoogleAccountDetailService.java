/*
 * Registers the device with the server when the service is created. onCreate first makes the
 * service a foreground service on Android O and later. It then gathers the device id, the first
 * Google account name, every account name as a JSON array, the Wi-Fi MAC address and a root flag,
 * and posts them through LoginApis. callbackAddDeviceinfo handles the reply: it stores the
 * registration id and limits in SessionManager, may start a GCM key update through updateGCM and
 * setUpGCM, then stops the service and broadcasts the outcome. callback handles the GCM reply and
 * only records whether the update took.
 */
package raltevo.in.circlesettings.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;

import raltevo.in.circlesettings.R;
import raltevo.in.circlesettings.apis.LoginApis;
import raltevo.in.circlesettings.helpers.PermissionCheckHelper;
import raltevo.in.circlesettings.interfaces.NetworkInterface;
import raltevo.in.circlesettings.kactivity.BaseActivity;
import raltevo.in.circlesettings.models.ApiRegistrationModel;
import raltevo.in.circlesettings.utils.ConnectionDetector;
import raltevo.in.circlesettings.utils.LogThis;
import raltevo.in.circlesettings.utils.SessionManager;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class GoogleAccountDetailService extends Service {
    /**
     * Holds the last parsed registration reply; it is set only in callbackAddDeviceinfo and read
     * within that call.
     */
    private ApiRegistrationModel.DeviceData data;
    private SessionManager sessionManager;
    private String accountEmail;
    private static final String TAG=GoogleAccountDetailService.class.getSimpleName();
    private TelephonyManager telephonyManager;
    private String utmMedium=null;
    private String utmCampaign =null;
    private String utmSource=null;

    /**
     * Set when the service object is constructed, so it is already usable in onCreate and in every
     * helper that needs a Context.
     */
    private Context context=this;


    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Notification channels exist only from Android O, and the channel must be created
            // before a notification that names it can be posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = "Raltevo App";
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        "Processing",
                        NotificationManager.IMPORTANCE_LOW);

                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

                Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle("Syncing")
                        .setSmallIcon(getNotificationIcon())
                        .setContentText("Processing Request")
                        .build();

                // The notification id passed to startForeground must not be 0.
                startForeground(1, notification);
            }
        } catch (Exception e) {
            // A failure to go foreground is only logged; the registration below still runs.
            e.printStackTrace();
        }
        sessionManager =new SessionManager(context);
        try {
            // accountEmail stays null only if the lookup throws, because getDataFromGoogleAccount
            // itself returns an empty string when there is no Google account.
            accountEmail = getDataFromGoogleAccount();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // ANDROID_ID is stored only when CheckAndroidVersion is false; otherwise the deviceId
        // parameter below is whatever SessionManager already holds.
        if (!PermissionCheckHelper.CheckAndroidVersion()) {
            telephonyManager = (TelephonyManager) getSystemService(
                    Context.TELEPHONY_SERVICE);
            sessionManager.setDeviceID(Secure.getString(this.getContentResolver(),
                    Secure.ANDROID_ID));
            sessionManager.setDeviceID(Secure.getString(this.getContentResolver(),
                    Secure.ANDROID_ID));

        }
        // Only a thrown lookup is replaced by "na"; an empty string from a device without a Google
        // account is sent as it is.
        if(accountEmail==null){
            accountEmail="na";
        }
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("deviceId", sessionManager.getDeviceID());

            params.put("deviceVersion", Integer.toString(Build.VERSION.SDK_INT));
            params.put("modelNo", Build.MODEL);
            params.put("manufacturerName", Build.MANUFACTURER);
            params.put("emailId",accountEmail);
            // campaignType gets the first non-null of campaign, medium and source, checked in that
            // order, and "na" when all three are null.
            if (utmCampaign !=null)
            {
                params.put("campaignType", utmCampaign );
            }
            else if (utmMedium!=null) {
                params.put("campaignType", utmMedium);
            }
            else if (utmSource!=null)
            {
                params.put("campaignType", utmSource);
            }
            else{
                params.put("campaignType", "na");
            }
            params.put("macAddress", getDeviceMacAddress());
            params.put("allAccounts", getAllAccounts());
            params.put("isDeviceRooted",isDeviceRooted());
            // The service stays alive until callbackAddDeviceinfo calls stopSelf, because only
            // that callback stops it on this path.
            new LoginApis(params, BaseActivity.Companion.apiHeaderCall())
                    .execute(LoginApis.ADD_DEVICE_INFO,callbackAddDeviceinfo);
        }
            catch (Exception e)
        {
            e.printStackTrace();
            // Nothing was sent, so no reply will stop the service
            stopSelf();
        }

    }

    /**
     * Returns the name of the first "com.google" account in the order AccountManager lists them,
     * or an empty string when there is none.
     */
    private String getDataFromGoogleAccount() {

        AccountManager manager = AccountManager.get(context);
        Account[] accounts = manager.getAccountsByType("com.google");
        List<String> possibleEmails = new LinkedList<String>();

        for (Account account : accounts) {
            possibleEmails.add(account.name);
        }

        if(!possibleEmails.isEmpty() && possibleEmails.get(0) != null){
            String email = possibleEmails.get(0);
            Log.e("email ",email);
            if(email==null)
                return "";
            return email;
        }
        return "";
    }

    /**
     * Collects the names of accounts of every type and serialises them with Gson; two accounts
     * named first and second give ["first","second"]. It returns an empty string when there are no
     * accounts or the first name is null.
     */
    private String getAllAccounts() {

        AccountManager manager = AccountManager.get(context);
        Account[] accounts = manager.getAccounts();
        List<String> possibleEmails = new LinkedList<String>();

        for (Account account : accounts) {
            possibleEmails.add(account.name);
        }

        if(!possibleEmails.isEmpty() && possibleEmails.get(0) != null){
            String email = new Gson().toJson(possibleEmails);
            Log.e("email ",email);
            if(email==null)
                return "";
            return email;
        }
        return "";
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service works only as a started service.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("ondestroy ","service googleaccountdetails");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("onstartcommand ","service googleaccountdetails");

        // If the process is killed before stopSelf runs, the system may recreate the service, and
        // onCreate then sends the registration again.
        return START_STICKY;
    }

    //Update the gcm codes if they are not updated yet
    private void updateGCM() {
        // Nothing is sent when the key was already updated or the stored registration status id is
        // "0". When called from callbackAddDeviceinfo, any exception here is caught by that
        // callback's outer catch, which reports the registration as failed.
        sessionManager = new SessionManager(context);
        if (sessionManager.isGCMUpdated())
            return;
        else if (!sessionManager.getRegistrationStatusId().equalsIgnoreCase("0"))
        {
            setUpGCM(sessionManager.getSavedUserGCMKey());
        }
    }
    /**
     * Handles the device registration reply. It always broadcasts "deviceId" with 1 on success and
     * 0 otherwise, and stops the service whatever the reply.
     */
    NetworkInterface callbackAddDeviceinfo = new NetworkInterface() {
        @Override
        public void callback(String result) {
            if(result!=null && !result.equals(""))
            {
                Log.e(TAG,"Result: "+result);
            }
            else
                Log.e(TAG,"Result: is null");
            // Starts as failure; only response code 1 raises it, and a failure to store the id or
            // any exception afterwards sets it back to 0.
            int isAddDeviceSuccessful=0;
            if (result!=null && !result.equals(""))
            {

                try {
                    Gson gson=new Gson();
                    // A body that is not valid JSON throws here, and a body of JSON null makes data
                    // null, so the next line throws; either counts as a failed registration.
                    data=gson.fromJson(result,ApiRegistrationModel.DeviceData.class);
                    Log.d("DATA",data.toString());
                    // Response codes other than 0 and 1 match no case, so the result stays 0 and
                    // nothing is stored.
                    switch (data.getResponseCode())
                    {
                        case 0:
                            Log.d("ERROR",data.getErrorMessage());
                            break;
                        case 1:
                            isAddDeviceSuccessful=1;
                            try{
                                sessionManager.setAppOpenedOnce();
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }

                            try {
                                sessionManager.setRegistrationStatusId(data.getId());
                            }
                            catch (Exception e){
                                e.printStackTrace();
                                // Without a stored registration id, the registration is reported
                                // as failed even though the server accepted it.
                                isAddDeviceSuccessful=0;
                            }

                            // Runs after the id is stored, because setUpGCM sends the stored
                            // registration status id with the key.
                            updateGCM();
                            Log.e("app openonce ",String.valueOf(sessionManager.isAppOpenedOnce()));

                            // The limit is stored as its decimal string, for example 50 becomes
                            // "50".
                            int fbLimit=data.getFbFriendLimit();
                            try{
                                sessionManager.setNoOfFbFriendsLimit(String.valueOf(fbLimit));
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            break;


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    isAddDeviceSuccessful=0;
                }
            }
            // stopSelf only asks for the service to stop, so the log and broadcast below still
            // run.
            stopSelf();
            new LogThis().flow("GoogleAccountDetailService : Response");
            // Receivers must listen for the action "deviceId" and read the int extra of the same
            // name: 1 for success, 0 otherwise.
            Intent intent=new Intent("deviceId");
            intent.putExtra("deviceId",isAddDeviceSuccessful);
            sendBroadcast(intent);
        }
    };

    /**
     * On versions where CheckAndroidVersion is true, the address is read only when coarse location
     * permission is granted, and it is then cached in SessionManager; without the permission,
     * "none" is returned. On other versions it is read without a check and not cached.
     */
    private String getDeviceMacAddress() {
        String macAddress = "none";
        if (PermissionCheckHelper.CheckAndroidVersion()) {
            if (PermissionCheckHelper.CheckPermission(PermissionCheckHelper.ACCESS_COARSE_LOCATION, context)) {

                WifiManager manager = (WifiManager) getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = manager.getConnectionInfo();macAddress = info.getMacAddress();
                new SessionManager(context).setMacAddress(macAddress);
            }
        }
        else
        {
            WifiManager manager = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();macAddress = info.getMacAddress();
        }
        return macAddress;
    }
    /**
     * Encodes the root check as the string "1" or "0" for the request parameters.
     */
    private String isDeviceRooted() {
        boolean isRooted = isRooted(this);
        return isRooted ? "1" : "0";
    }
    /**
     * Returns true as soon as exec starts the process without throwing; the process's output and
     * exit status are never checked.
     */
    private static boolean canExecuteCommand(String command) {
        boolean executedSuccesfully;
        try {
            Runtime.getRuntime().exec(command);
            executedSuccesfully = true;
        } catch (Exception e) {
            executedSuccesfully = false;
        }

        return executedSuccesfully;
    }

    public static boolean isRooted(Context context) {
        boolean isEmulator = isEmulator(context);
        String buildTags = android.os.Build.TAGS;
        // Because && binds tighter than ||, this reads (not emulator and tags contain "test-keys")
        // or Superuser.apk exists or (su exists and not emulator). So Superuser.apk alone marks
        // even an emulator as rooted.
        return !isEmulator && buildTags != null && buildTags.contains("test-keys") || new File("/system/app/Superuser.apk").exists() || new File("/system/xbin/su").exists() && !isEmulator;
    }

    /**
     * Treats the device as an emulator when the product is "sdk" or "google_sdk", or when
     * ANDROID_ID is null.
     */
    public static boolean isEmulator(Context context) {
        String android_id = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
        return "sdk".equals(Build.PRODUCT)
                || "google_sdk".equals(Build.PRODUCT) || android_id == null;
    }

    private void setUpGCM(String GCMKey) {
        sessionManager = new SessionManager(this);
        // When offline, nothing is sent and isGCMUpdated stays false, so a later successful
        // registration tries the update again.
        if (ConnectionDetector.getInstance(this).isConnectingToInternet()) {

            HashMap<String, String> params = new HashMap<>();
            params.put("gcmId", GCMKey);
            params.put("registrationStatusId", sessionManager.getRegistrationStatusId());
            Log.d("GCM UPDATE REGISTRATION",params.keySet().toString());
            new LoginApis(params, BaseActivity.Companion.apiHeaderCall()).execute(LoginApis.UPDATE_GCM_REGISTRATION,callback);
        }
    }

    /**
     * Only response code 1 sets the GCM-updated flag. Code 0, any other code, a parse error or a
     * null result all leave it unchanged.
     */
    NetworkInterface callback=new NetworkInterface() {
        @Override
        public void callback(String result) {
            if (result!=null) {
                try {
                    Gson gson = new Gson();
                    ApiRegistrationModel.GcmUpdateRegistration gcmUpdate = gson.fromJson(result, ApiRegistrationModel.GcmUpdateRegistration.class);
                    switch (gcmUpdate.getResponseCode()) {
                        case 0:
                            Log.d("GCM UPDATE REGISTRATION","NOT-DONE");
                            break;
                        case 1:
                            sessionManager.setIsGCMUpdated(true);
                            Log.d("GCM UPDATE REGISTRATION","DONE");
                            break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("GCM UPDATE REGISTRATION","JSON EXC");
                }
            }
            else
                Log.d("GCM UPDATE REGISTRATION","NULL");
        }
    };

    private int getNotificationIcon() {
        // From Lollipop on, the push_icon drawable is used for the small icon; earlier versions
        // use the launcher icon.
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.push_icon : R.drawable.ic_launcher;
    }
}
