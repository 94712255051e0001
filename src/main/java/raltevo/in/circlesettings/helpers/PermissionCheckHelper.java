/*
 * Maps small integer ids to Android permission names and checks them against the given Context.
 * CheckPermission records the chosen name and its result in static fields. CheckMultiplePermission
 * reads that name straight after each check to collect the ones not granted, so the two calls must
 * run on one thread in that order. PermissionDialogMaker logs the names and results handed back
 * from a permission request.
 */
package raltevo.in.circlesettings.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PermissionCheckHelper {

    /**
     * Ids are keys for CheckPermission's switch, which turns each one into a full permission
     * string. C2DM maps to a name outside the android.permission namespace.
     */
    public static final int WRITE_EXTERNAL_STORAGE = 0;
    public static final int WAKE_LOCK = 1;
    public static final int GET_ACCOUNT = 2;
    public static final int INTERNET = 3;
    public static final int PHONE_STATE = 4;
    public static final int CONTACTS = 5;
    public static final int CALL_LOGS = 9;
    public static final int VIBRATE = 10;
    public static final int C2DM = 11;
    public static final int ACCESS_NETWORK_STATE = 12;
    public static final int ACCESS_WIFI_STATE = 13;
    public static final int CAMERA = 14;
    public static final int READ_EXTERNAL_STORAGE = 15;
    public static final int ACCESS_COARSE_LOCATION = 16;
    public static final int ACCESS_FINE_LOCATION = 17;
    public static final int READ_CALENDAR = 18;
    public static final int WRITE_CALENDAR = 19;
    public static final int CALL_PHONE = 20;
    /**
     * Result of the most recent CheckPermission call; it starts false and is left unchanged when
     * the id has no mapping.
     */
    public static boolean mFlag;
    /**
     * Name chosen by the most recent CheckPermission call, or null for an unmapped id.
     * CheckMultiplePermission reads it to learn which name was just checked.
     */
    public static String permission;

    /**
     * True on API 23 (M) and later, where runtime permissions exist and
     * Context.checkSelfPermission is available.
     */
    public static Boolean CheckAndroidVersion() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Writes the static fields permission and mFlag on every call, so concurrent use shares them.
     * Ids without a case (6–8 and unknown values) set permission to null and return whatever
     * mFlag held from the previous call.
     */
    public static Boolean CheckPermission(int permissionID, Context context) {

        switch (permissionID) {

            case WRITE_EXTERNAL_STORAGE:
                permission = "android.permission.WRITE_EXTERNAL_STORAGE";
                break;
            case WAKE_LOCK:
                permission = "android.permission.WAKE_LOCK";
                break;
            case GET_ACCOUNT:
                permission = "android.permission.GET_ACCOUNTS";
                break;
            case INTERNET:
                permission = "android.permission.INTERNET";
                break;
            case PHONE_STATE:
                permission = "android.permission.READ_PHONE_STATE";
                break;
            case CONTACTS:
                permission = "android.permission.READ_CONTACTS";
                break;
            case CALL_LOGS:
                permission = "android.permission.READ_CALL_LOG";
                break;

            case VIBRATE:
                permission = "android.permission.VIBRATE";
                break;
            case C2DM:
                permission = "com.google.android.c2dm.permission.RECEIVE";
                break;

            case ACCESS_NETWORK_STATE:
                permission = "android.permission.ACCESS_NETWORK_STATE";
                break;
            case ACCESS_WIFI_STATE:
                permission = "android.permission.ACCESS_WIFI_STATE";
                break;
            case CAMERA:
                permission = "android.permission.CAMERA";
                break;
            case READ_EXTERNAL_STORAGE:
                permission = "android.permission.READ_EXTERNAL_STORAGE";
                break;
            case ACCESS_COARSE_LOCATION:
                permission = "android.permission.ACCESS_COARSE_LOCATION";
                break;
            case ACCESS_FINE_LOCATION:
                permission = "android.permission.ACCESS_FINE_LOCATION";
                break;
            case READ_CALENDAR:
                permission = "android.permission.READ_CALENDAR";
                break;
            case WRITE_CALENDAR:
                permission = "android.permission.WRITE_CALENDAR";
                break;
            case CALL_PHONE:
                permission = "android.permission.CALL_PHONE";
                break;
            default:
                permission = null;
                break;
        }

        if (permission != null) {

            // checkSelfPermission is an API 23 method, so callers on older versions need
            // CheckAndroidVersion first. Install-time permissions such as INTERNET report granted
            // when they are declared in the manifest.
            if (context.checkSelfPermission(permission)
                    != PackageManager.PERMISSION_GRANTED) {

                mFlag = false;
            } else {

                mFlag = true;
            }

        }

        return mFlag;
    }

    /**
     * Returns the names not granted in input order, repeating a name if its id repeats; an empty
     * list gives an empty array. An unmapped id adds a null entry whenever the stored mFlag is
     * false, for example when it is the first check in the process.
     */
    public static String[] CheckMultiplePermission(List<Integer> permissionIdsToCheck, Context context) {

        List<String> permissionsList = new ArrayList<String>();

        for (int permissionId : permissionIdsToCheck) {

            Boolean flag = CheckPermission(permissionId, context);

            if (!flag) {
                permissionsList.add(permission);
            }

        }

        String[] missingPermissions = new String[permissionsList.size()];
        // toArray fills the presized array, so the result length equals the number of names
        // collected.
        missingPermissions = permissionsList.toArray(missingPermissions);

        return missingPermissions;
    }



    /**
     * Takes the arrays from a permission result. grantResults drives the loop, so permissions must
     * have at least as many entries. Each name and its result code (0 granted, -1 denied) is
     * logged at error level.
     */
    public static void PermissionDialogMaker(Context context, String permissions[], int[] grantResults) {


        for (int i = 0; i < grantResults.length; i++) {

            Log.e("Permission ", permissions[i]);
            Log.e("Permission ", String.valueOf(grantResults[i]));

            int flag = grantResults[i];

            switch (flag) {

                case PackageManager.PERMISSION_GRANTED:

                    break;

                case PackageManager.PERMISSION_DENIED:

                    break;

                default:
                    break;
            }
        }

    }
}
