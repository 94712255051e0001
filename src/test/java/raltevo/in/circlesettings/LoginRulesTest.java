/*
 * Exercises the login screen and its helpers under Robolectric by driving the real activity,
 * receiver and service and reading back their state. Most tests open the activity through
 * openWithIndia, which waits until the region list has loaded and India is shown before touching
 * the phone, access-code and action-button fields. assertButton checks the click flag and the
 * background resource together, so a button that looks enabled but is not enabled fails. The
 * static retry-button flags in StaticData are shared between tests, which is why clear resets them
 * after each one. The SMS test builds its own PDU bytes with sms and septets, and otpBroadcasts
 * filters the application's sent broadcasts by action.
 */
package raltevo.in.circlesettings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import raltevo.in.circlesettings.adapters.CountriesListAdapter;
import raltevo.in.circlesettings.helpers.NewRegistrationFlowHelper;
import raltevo.in.circlesettings.helpers.PermissionCheckHelper;
import raltevo.in.circlesettings.interfaces.NetworkInterface;
import raltevo.in.circlesettings.kactivity.LoginActivity;
import raltevo.in.circlesettings.kactivity.MyCircleApplication;
import raltevo.in.circlesettings.receiver.AutoCheckOTPMessage;
import raltevo.in.circlesettings.services.GoogleAccountDetailService;
import raltevo.in.circlesettings.utils.SessionManager;
import raltevo.in.circlesettings.utils.StaticData;

/**
 * The login screen's rules: which input enables the action button in each mode (the button's
 * state is btn_click_flag plus its background), the re-check on a region change, the code
 * countdown, the code SMS receiver, the call request's reply, the permission ids and the device
 * service's reply. The region list comes from the backend stand-in.
 */
public class LoginRulesTest extends HostedTest {

    /**
     * Background resource of an enabled button; OFF is the disabled one. A third grey background
     * appears only when the access code is cleared.
     */
    private static final int ON = R.drawable.login_new_gradient_background;
    private static final int OFF = R.drawable.login_grey_background;

    /**
     * Set by openWithIndia; tests that do not call it, such as the SMS and permission tests, leave
     * these fields null.
     */
    private LoginActivity activity;
    private EditText phone;
    private EditText accessCode;
    private Button button;

    /**
     * StaticData holds static state that outlives a single test. Without this reset, the countdown
     * test's showSmsOtpBtn = 1 would change which retry buttons later tests see.
     */
    @After
    public void clear() {
        StaticData.Companion.setShowCallOtpBtn(0);
        StaticData.showSmsOtpBtn = 0;
    }

    /**
     * The region label is filled after setup, once the region list arrives, so the test polls with
     * a 10000 limit until it reads India. The views are looked up only after that, so every test
     * starts with India's number rule in force.
     */
    private void openWithIndia() {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView region = activity.findViewById(R.id.tv_country_name);
        assertTrue(AppHost.idleUntil(() -> "India".equals(region.getText().toString()), 10000));
        phone = activity.findViewById(R.id.et_phone_no);
        accessCode = activity.findViewById(R.id.et_access_code);
        button = activity.findViewById(R.id.btn_send_otp);
    }

    /**
     * The flag and the drawable are checked together because either one could change without the
     * other. getCreatedFromResId tells which resource the current background drawable was inflated
     * from.
     */
    private void assertButton(String when, boolean enabled, int background) {
        assertEquals(when, enabled, activity.getBtn_click_flag());
        assertEquals(when, background, shadowOf(button.getBackground()).getCreatedFromResId());
    }

    /** Before the phone check the number alone decides, and a region change re-checks a typed number. */
    @Test
    public void regionPatternDecidesAndIsRecheckedOnRegionChange() {
        // Each number fails India's rule in a different way: too short, a leading 5, and eleven
        // digits.
        openWithIndia();
        for (String number : new String[] {"98765", "5876543210", "98765432101"}) {
            phone.setText(number);
            assertButton(number, false, OFF);
        }
        phone.setText("9876543210");
        assertButton("9876543210", true, ON);

        // The typed number stays in the field when the region changes. Switching to United Kingdom
        // must re-run the check and disable the button, and switching back must enable it again
        // without any retyping.
        pickRegion("United Kingdom");
        assertButton("Indian number kept under United Kingdom", false, OFF);
        pickRegion("India");
        assertButton("Indian number kept under India again", true, ON);
    }

    /**
     * Opens the region bottom sheet, finds the row whose item name equals name, and clicks it. If
     * more than one item has that name, each one is clicked in turn. The final assertion fails if
     * no row matched, because the label then keeps its old text.
     */
    private void pickRegion(String name) {
        activity.findViewById(R.id.country_layout).performClick();
        // Lets the bottom sheet's show transaction run, so getBottomSheetDialogFragment has a list
        // to read.
        shadowOf(Looper.getMainLooper()).idle();
        CountriesListAdapter adapter = (CountriesListAdapter) activity.getBottomSheetDialogFragment().getRv_main_list().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (name.equals(adapter.getItems().get(i).getName())) {
                // A view holder is created and bound directly, because the sheet's RecyclerView is
                // not laid out under the test. The throwaway FrameLayout only serves as the parent
                // for inflation.
                CountriesListAdapter.CountriesListViewHolder row = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
                adapter.onBindViewHolder(row, i);
                row.getLl_main().performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(name, ((TextView) activity.findViewById(R.id.tv_country_name)).getText().toString());
    }

    @Test
    public void afterThePhoneCheckAnUnregisteredNumberNeedsAnAccessCode() {
        openWithIndia();
        phone.setText("9123456780");
        // The reply marks the number as valid but not registered, which switches the screen into
        // access-code mode: the code row appears and both fields now decide the button.
        activity.userCheckPhoneResponse(1, "{\"responseCode\":1,\"status\":1,\"isRegisteredUser\":false}");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_access_code).getVisibility());
        assertButton("verified, no code yet", false, OFF);

        accessCode.setText("RLTV");
        assertButton("code RLTV", true, ON);
        accessCode.setText("");
        // Emptying the code gives round_corner_grey_background rather than OFF. The button is
        // still disabled, but it is drawn with a different grey.
        assertButton("code cleared", false, R.drawable.round_corner_grey_background);
        accessCode.setText("RLTV");
        assertButton("code RLTV", true, ON);
        phone.setText("912345678");
        assertButton("number no longer matches", false, OFF);
        phone.setText("9123456780");
        assertButton("number matches again with a 4-character code", true, ON);
        // Setting a 3-character code first and then a fresh matching number shows that the phone
        // field's re-check also looks at the code length.
        accessCode.setText("RLT");
        phone.setText("9123456789");
        assertButton("a matching number with a 3-character code", false, OFF);
    }

    @Test
    public void codeModeEnablesTheButtonOnExactlyFourCharacters() {
        openWithIndia();
        phone.setText("9876543210");
        // A successful registration reply with an empty body moves the screen into code mode. The
        // button reads LOGIN, and the phone field is cleared so it can be reused for the code.
        activity.registerPhoneNoResponse(1, "");
        assertEquals("LOGIN", button.getText().toString());
        assertEquals("", phone.getText().toString());
        assertButton("code field emptied", false, OFF);
        phone.setText("482");
        assertButton("482", false, OFF);
        phone.setText("4821");
        assertButton("4821", true, ON);
        // In code mode only the phone field's own length decides: "4821" enables the button, while
        // 3 or 5 characters disable it, whatever the access-code field holds.
        accessCode.setText("");
        assertButton("the access-code field does not act in code mode", true, ON);
        phone.setText("48215");
        assertButton("48215", false, OFF);
    }

    /** At the end of the countdown only the retry buttons the backend allowed show. */
    @Test
    public void countdownEndsWithTheAllowedRetryButtons() {
        // The SMS retry is allowed and the call retry is not, so at the end only the resend button
        // may show. clear resets both flags afterwards.
        StaticData.showSmsOtpBtn = 1;
        StaticData.Companion.setShowCallOtpBtn(0);
        openWithIndia();
        phone.setText("9876543210");
        activity.registerPhoneNoResponse(1, "");
        View resend = activity.findViewById(R.id.btn_resend_otp);
        View call = activity.findViewById(R.id.btn_call);
        TextView timer = activity.findViewById(R.id.tv_otp_timer);

        // After 50 seconds the label reads 00:09 or 00:10; the two values allow for where the
        // one-second tick falls. The retry buttons stay hidden and getTimerFlag stays false while
        // the countdown runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertTrue(timer.getText().toString().matches("00:(09|10)"));
        assertEquals(View.GONE, resend.getVisibility());
        assertEquals(View.GONE, call.getVisibility());
        assertFalse(activity.getTimerFlag());
        // A tap before the end must not restart the countdown (checked by the end time below).
        call.performClick();

        // Eleven more seconds take the label to 00:00. If the earlier tap had restarted the
        // countdown, the label would not have reached 00:00 by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("00:00", timer.getText().toString());
        assertTrue(activity.getTimerFlag());
        assertEquals(View.VISIBLE, resend.getVisibility());
        assertEquals(View.GONE, call.getVisibility());

    }

    /** The first number of a CRWNIT sender's text is passed on as typed (leading zero kept) and stored. */
    @Test
    public void codeSmsPassesOnTheFirstNumberOfACrwnitText() {
        Context context = RuntimeEnvironment.getApplication();
        SessionManager session = new SessionManager(context);
        // The sender JM-CRWNITX has extra text after CRWNIT, and no otpCheck broadcast follows
        // from it.
        new AutoCheckOTPMessage().onReceive(context, sms("JM-CRWNITX", "Use 0482 as your code."));
        assertEquals(0, otpBroadcasts().size());

        // The digits are passed on as the string "0482" with the leading zero kept. The session
        // stores the number 482, and the intent is limited to this package.
        new AutoCheckOTPMessage().onReceive(context, sms("JM-CRWNIT", "Use 0482 as your code, valid for 10 minutes."));
        List<Intent> sent = otpBroadcasts();
        assertEquals(1, sent.size());
        assertEquals("0482", sent.get(0).getStringExtra("otp"));
        assertEquals(1, sent.get(0).getIntExtra("otpCheck", 0));
        assertEquals(482, session.getSmsOtp());
        assertEquals("the code stays in the app", context.getPackageName(), sent.get(0).getPackage());
    }

    @Test
    public void phoneNumberModeEnablesTheButtonOnAMatchingNumber() {
        openWithIndia();
        // Switches directly into phone-number mode. The button reads SEND OTP, and only the number
        // rule for India decides the button.
        activity.updateUIToPhoneNo();
        assertEquals("SEND OTP", button.getText().toString());
        phone.setText("98765");
        assertButton("98765", false, OFF);
        phone.setText("9876543210");
        assertButton("9876543210", true, ON);
    }

    /** The call request's reply confirms the call; no reply is a failure, not a confirmation. */
    @Test
    public void callRequestWithoutReplyIsAFailure() {
        openWithIndia();
        // An empty reply must show the error toast. A reply with responseCode 1 shows the
        // confirmation toast.
        new NewRegistrationFlowHelper(activity).getCallBackOtpByCal().callback("");
        assertEquals("Login Error.", ShadowToast.getTextOfLatestToast());
        new NewRegistrationFlowHelper(activity).getCallBackOtpByCal().callback("{\"responseCode\":1}");
        assertEquals("You will receive call shortly.", ShadowToast.getTextOfLatestToast());
    }

    /** Each id is checked under its own name, the C2DM one too, never with the previous id's result. */
    @Test
    public void eachPermissionIdIsCheckedByItsOwnName() {
        Application app = RuntimeEnvironment.getApplication();
        String c2dm = "com.google.android.c2dm.permission.RECEIVE";
        // One permission is granted and the other is denied. A check that reused the previous id's
        // result would report the C2DM permission as granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app).denyPermissions(c2dm);
        assertTrue(PermissionCheckHelper.CheckPermission(PermissionCheckHelper.PHONE_STATE, app));
        assertFalse(PermissionCheckHelper.CheckPermission(PermissionCheckHelper.C2DM, app));
        // CheckMultiplePermission returns only the names that are not granted. Here that is the
        // C2DM name alone, in an array.
        assertArrayEquals(new String[] {c2dm}, PermissionCheckHelper.CheckMultiplePermission(
                List.of(PermissionCheckHelper.PHONE_STATE, PermissionCheckHelper.C2DM), app));
    }

    /** The device service stops whatever its registration gets back: a page that is no JSON, or no reply. */
    @Test
    public void deviceServiceStopsOnAnyRegistrationReply() throws Exception {
        // Stopping the shared queue keeps the service's own request from being sent. The test then
        // hands the reply to the service itself.
        MyCircleApplication.Companion.getInstance().getRequestQueue().stop();   // the replies come from the test
        for (String reply : new String[] {"<html>Bad gateway</html>", ""}) {
            GoogleAccountDetailService service = Robolectric.buildService(GoogleAccountDetailService.class).create().get();
            // The reply handler is a private field, so it is read by reflection and called
            // directly with each reply, standing in for the network.
            Field callback = GoogleAccountDetailService.class.getDeclaredField("callbackAddDeviceinfo");
            callback.setAccessible(true);
            ((NetworkInterface) callback.get(service)).callback(reply);
            assertTrue("reply " + reply, shadowOf(service).isStoppedBySelf());
            List<Intent> sent = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
            // The latest broadcast must carry deviceId 0. The -1 default makes the check fail if
            // the extra is missing.
            assertEquals(0, sent.get(sent.size() - 1).getIntExtra("deviceId", -1));
        }
    }

    /**
     * Keeps only the broadcasts whose action is otpCheck, in the order they were sent. Other
     * broadcasts sent during the test are ignored.
     */
    private static List<Intent> otpBroadcasts() {
        List<Intent> out = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("otpCheck".equals(intent.getAction())) {
                out.add(intent);
            }
        }
        return out;
    }

    /** An SMS_RECEIVED intent holding one GSM deliver PDU with an alphanumeric sender. */
    private static Intent sms(String sender, String body) {
        // The bytes follow the GSM SMS-DELIVER layout field by field, so the platform's SMS parser
        // can read back both the sender and the body.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);                              // no service centre
        pdu.write(0x04);                           // SMS-DELIVER
        byte[] address = septets(sender);
        // The length counts 4-bit digits of the packed sender. For JM-CRWNIT: 9 characters × 7
        // bits = 63 bits, (63 + 3) / 4 = 16 semi-octets, which matches the 8 bytes septets
        // returns.
        pdu.write((sender.length() * 7 + 3) / 4);  // address length in semi-octets
        pdu.write(0xD0);                           // alphanumeric address
        pdu.write(address, 0, address.length);
        pdu.write(0);                              // protocol id
        pdu.write(0);                              // 7-bit default alphabet
        for (int i = 0; i < 7; i++) {
            pdu.write(0x42);                       // time stamp
        }
        byte[] text = septets(body);
        // For the default 7-bit alphabet, the user-data length counts characters (septets), not
        // bytes.
        pdu.write(body.length());
        pdu.write(text, 0, text.length);
        Bundle extras = new Bundle();
        extras.putSerializable("pdus", new Object[] {pdu.toByteArray()});
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtras(extras);
    }

    /**
     * Packs each character's low 7 bits one after another, starting from the least significant
     * bit; the array holds ceil(7n / 8) bytes. For example, the second character starts at bit 7:
     * its lowest bit becomes bit 7 of byte 0 and its other six bits go into byte 1. A character
     * spills into the next byte only when its start offset within a byte is 2 or more, because at
     * offset 0 or 1 all 7 bits fit.
     */
    private static byte[] septets(String text) {
        byte[] out = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0, bit = 0; i < text.length(); i++, bit += 7) {
            int value = text.charAt(i) & 0x7f;
            out[bit / 8] |= (byte) (value << (bit % 8));
            if (bit % 8 > 1) {
                out[bit / 8 + 1] |= (byte) (value >> (8 - bit % 8));
            }
        }
        return out;
    }
}
