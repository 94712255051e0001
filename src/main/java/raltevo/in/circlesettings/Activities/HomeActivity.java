/*
 * Builds the home screen as a two-tab pager ("My Circle" and "My Earnings") with a matching tab
 * strip, stores the app version code in the session, logs an app-open analytics event and checks
 * the push token. checkFCMToken compares the current token with the saved one and, if it changed
 * or none is saved, stores it, broadcasts it locally and posts it to the registration API with the
 * user id, version code, a mac address and a rooted flag; callbackMethod only logs the reply.
 * Choosing a filter reruns the My Circle fragment's onResume and clears the static
 * bottomSheetClicked flag. eflyerData parses a promotion reply and shows an interstitial dialog
 * when it holds promotions.
 */
package raltevo.in.circlesettings.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import raltevo.in.circlesettings.R;
import raltevo.in.circlesettings.adapters.FilterListAdapter;
import raltevo.in.circlesettings.apis.RegistrationApis;
import raltevo.in.circlesettings.fragment.CheckinInterstitialEFlyerDialogFragment;
import raltevo.in.circlesettings.fragment.EarningsFragment;
import raltevo.in.circlesettings.fragment.MyCircleFragment;
import raltevo.in.circlesettings.helpers.GetHeadersHelperRaltevo;
import raltevo.in.circlesettings.interfaces.NetworkInterface;
import raltevo.in.circlesettings.models.ApiPromotionModel;
import raltevo.in.circlesettings.utils.SessionManager;
import raltevo.in.circlesettings.utils.StaticData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomeActivity extends AppCompatActivity implements FilterListAdapter.OnFilterSelectedListener {

    /**
     * Log tag used by callbackMethod when it reports the registration reply.
     */
    private final String TAG = HomeActivity.class.getSimpleName();
    NestedScrollView explore_scroll;
    SessionManager sessionManager;
    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /* Promotion (Home Page) */
    private String mOutletID = "None";
    private String outletName = "None";
    private String categoryId = "None";
    private String screenName = "None";
    MyCircleFragment myCircleFragment;
    EarningsFragment earningsFragment;

    /**
     * Receives the reply of the token registration call. A null result and the literal text "null"
     * are both logged as null, and nothing beyond logging is done with either.
     */
    NetworkInterface callbackMethod = new NetworkInterface() {
        @Override
        public void callback(String result) {

            if (result != null && !result.equals("null")) {
                Log.e(TAG, "Result: " + result);

            } else {
                Log.e(TAG, "Result: is null");
            }
        }
    };

    /**
     * Static, so one value is shared by every instance of this activity; onFilterSelected and
     * setBottomSheetClicked both only ever set it to false.
     */
    public static boolean bottomSheetClicked = false;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below.
        setContentView(R.layout.activity_home);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        explore_scroll=(NestedScrollView) findViewById(R.id.explore_scroll);

        /*Set Viewpager*/
        setupViewPager(viewPager);
        // Created after setupViewPager, which does not need it, but before setAppVersionCode and
        // checkFCMToken, which both read or write it.
        sessionManager = new SessionManager(this);
        // Must run before checkFCMToken, because sendRegistrationToServer reads this stored
        // version back into the "appVerCode" field.
        setAppVersionCode();
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Runs after the adapter is set, so the tabs take their labels from
        // ViewPagerAdapter.getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        /*Token Refresh*/
        checkFCMToken();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        // The event carries the session's user id so opens can be grouped per user.
        bundle.putString("user_id", sessionManager.getRaltevoUserId());
        mFirebaseAnalytics.logEvent("NUM_APP_OPENS", bundle);

    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        // Reuses the fragment instances held by this activity; the adapter points
        // myCircleFragment at the one the pager shows.
        if (myCircleFragment == null) {
            myCircleFragment = new MyCircleFragment();
        }

        if (earningsFragment == null) {
            earningsFragment = new EarningsFragment();
        }

        adapter.addFragment(myCircleFragment, "My Circle");
        adapter.addFragment(earningsFragment, "My Earnings");
        // Adding order fixes the tab order: position 0 is My Circle and position 1 is My Earnings.
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onFilterSelected() {
        // Calls the fragment's onResume directly so it reloads with the chosen filter; the flag is
        // cleared only when the fragment exists.
        if (myCircleFragment != null) {
            myCircleFragment.onResume();
            bottomSheetClicked = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen returns to the foreground, the explore area scrolls back to the
        // top. The null check covers a layout that has no such view.
        if(explore_scroll!=null){
            explore_scroll.smoothScrollTo(0,0);
        }

    }

    /**
     * Compares the current FCM token with the saved key; when they differ, or nothing is saved
     * yet, it stores the token, broadcasts "registrationComplete" and registers with the server.
     * While getToken() has no token yet, a saved key is kept as it is.
     */
    public void checkFCMToken() {
        // The value read here is the one sent to the server, while the value read again inside
        // each branch is the one stored and broadcast.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (sessionManager.getSavedUserGCMKey() != null) {
            if (token != null && !token.equals(sessionManager.getSavedUserGCMKey())) {
                try {
                    String refreshedToken = FirebaseInstanceId.getInstance().getToken();
                    Log.d("GCM_UPDATE", "" + refreshedToken);

                    /*Writing GCM ID to My Preferences*/
                    storeRegIdInPref(refreshedToken);

                    /*Sending Token to server*/
                    Intent registrationComplete = new Intent(StaticData.REGISTRATION_COMPLETE);
                    registrationComplete.putExtra("token", refreshedToken);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
                    sendRegistrationToServer(token, "advertId");

                } catch (Exception ex) {
                    Log.e("test", "Failed to complete token refresh", ex);
                }
            }
        } else {
            // With no saved key this branch runs even when token is null, so null is stored,
            // broadcast and sent.
            try {

                String refreshedToken = FirebaseInstanceId.getInstance().getToken();
                Log.d("GCM_UPDATE", "" + refreshedToken);

                /*Writing GCM ID to My Preferences*/
                storeRegIdInPref(refreshedToken);

                /*Sending Token to server*/
                Intent registrationComplete = new Intent(StaticData.REGISTRATION_COMPLETE);
                registrationComplete.putExtra("token", refreshedToken);
                LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
                sendRegistrationToServer(token, "advertId");

            } catch (Exception ex) {
                Log.e("test", "Failed to complete token refresh", ex);
            }
        }
    }

    /*Store GCM ID in prefrences*/
    private void storeRegIdInPref(String token) {
        // Uses a fresh SessionManager on the application context rather than the sessionManager
        // field.
        SessionManager prefs = new SessionManager(getApplicationContext());
        prefs.saveUserGCMKey(token);
    }

    /* Send GCM ID to server */
    private void sendRegistrationToServer(String refreshedToken, String advertId) {
        // Replaces the field with a new SessionManager before reading the user id, version and mac
        // address.
        sessionManager = new SessionManager(this);
        try {
            HashMap<String, String> hashMap = new HashMap<>();
            // Concatenating with a string turns the id into text whatever type getUserId returns.
            hashMap.put("userId", "" + sessionManager.getUserId());
            hashMap.put("gcmId", refreshedToken);
            hashMap.put("appVerCode", String.valueOf(sessionManager.getAppVersion()));
            hashMap.put("adsId", advertId);

            hashMap.put("mac_address",sessionManager.getMacAddress());

            // The server receives "1" when isRooted reports root access and "0" otherwise.
            if (isRooted(this)){
                hashMap.put("isRooted","1");
            }else {
                hashMap.put("isRooted","0");
            }
            GetHeadersHelperRaltevo helper = new GetHeadersHelperRaltevo(this);
            HashMap<String,String> headers = helper.getApiHeaders();

            RegistrationApis api = new RegistrationApis(hashMap,headers);
            api.execute(RegistrationApis.UPDATE_GCM, callbackMethod);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void setAppVersionCode() {
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            // Any failure is swallowed, which leaves whatever version was stored before.
            sessionManager.setAppVersion(info.versionCode);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the text "null" rather than a null reference when the package lookup fails.
     */
    private String getAppVersionCode() {
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            return String.valueOf(info.versionCode);

        } catch (Exception e) {
            return "null";
        }
    }

    //Check if device is rooted or not

    public static boolean isRooted(Context context) {
        // get from build info
        boolean emulator = isEmulator(context);
        // Test-keys in the build tags count as root only on a device that isEmulator does not
        // flag.
        String buildTags = android.os.Build.TAGS;
        if (!emulator && buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }
        // check if /system/app/Superuser.apk is present
        if (new File("/system/app/Superuser.apk").exists()) {
            return true;
        }
        // check if the su binary is present
        File file = new File("/system/xbin/su");
        // The su binary counts only on a non-emulator. For example, an emulator with
        // /system/xbin/su present but no Superuser.apk returns false.
        return !emulator && file.exists();
    }


    public static boolean isEmulator(Context context) {
        // A device counts as an emulator when its product is "sdk" or "google_sdk" or when it has
        // no ANDROID_ID.
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return "sdk".equals(Build.PRODUCT) || "google_sdk".equals(Build.PRODUCT)
                || android_id == null;
    }

    public void eflyerData(String result) {

        try
        {

            Log.d("eflyer", "" + result);

            // A null reply shows nothing. Any exception from parsing or from reading the model is
            // caught below and only printed, so no dialog appears.
            if (result  != null )
            {

                ApiPromotionModel.HomePromotions promotionModel = new Gson().fromJson(result, ApiPromotionModel.HomePromotions.class);

                // The dialog opens only when the response code is 1 and at least one promotion is
                // listed.
                if (promotionModel.getResponseCode() == 1 && promotionModel.getPromotions().size() > 0)
                {


                    CheckinInterstitialEFlyerDialogFragment dialogFragment = new CheckinInterstitialEFlyerDialogFragment();

                    Bundle bundle = new Bundle();
                    bundle.putString("OutletID", mOutletID);
                    bundle.putString("outletName", outletName);
                    bundle.putString("categoryId", categoryId);
                    bundle.putString("screen", screenName);
                    // The raw JSON reply is passed along with the outlet fields.
                    bundle.putString("result",result);

                    dialogFragment.setArguments(bundle);
                    // Shown under a fixed tag on the activity's fragment manager.
                    dialogFragment.show(getSupportFragmentManager(), "CheckinInterstitialEFlyerDialogFragment");
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    public void setBottomSheetClicked() {
        // Writes the static field through the instance, so every HomeActivity sees the change.
        this.bottomSheetClicked = false;
    }


    /**
     * Keeps two parallel lists, fragments and titles, that share one index per tab.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {

            // Index straight into the list. A position that addFragment did not fill throws
            // IndexOutOfBoundsException.
            return mFragmentList.get(position);
        }


        @Override
        public int getCount() {
            // The tab count is exactly the number of addFragment calls.
            return mFragmentList.size();
        }

        /**
         * Appends to both lists together so a fragment and its title always stay at the same
         * index.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        /**
         * After a restore the pager shows the restored fragment, not the one added here, so that
         * one is the MyCircleFragment that onFilterSelected reloads.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);
            if (fragment instanceof MyCircleFragment) {
                myCircleFragment = (MyCircleFragment) fragment;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Reads the title at the same index as the fragment that getItem returns.
            return mFragmentTitleList.get(position);
        }
    }

}
