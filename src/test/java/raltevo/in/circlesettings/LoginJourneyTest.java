/*
 * Drives the login screen through the steps a user takes, using Robolectric: opening it, picking a
 * region, verifying a number, giving an access code, receiving or typing the one-time code, and
 * reaching the home screen. Each test builds a LoginActivity, types into its fields and taps its
 * one button, then polls with AppHost.idleUntil until the screen, the session or the backend log
 * shows the expected result. The helpers build on each other: open waits for the default region,
 * toAccessCode adds a number that leads to the access-code field, and toCodeEntry grants the phone
 * permission, submits an access code and runs GoogleAccountDetailService. freshNumber gives each
 * test its own random phone number.
 */
package raltevo.in.circlesettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import raltevo.in.circlesettings.Activities.HomeActivity;
import raltevo.in.circlesettings.kactivity.LoginActivity;
import raltevo.in.circlesettings.models.CountiresModel;
import raltevo.in.circlesettings.services.GoogleAccountDetailService;
import raltevo.in.circlesettings.utils.SessionManager;

/** The login screen, started where a user starts it, against the backend stand-in. */
public class LoginJourneyTest extends HostedTest {

    /**
     * The backend treats this number as known: verifying it starts the device service straight
     * away and never shows the access-code field.
     */
    private static final String REGISTERED = "9876543210";
    /**
     * Unseeded, so the numbers freshNumber draws differ from run to run.
     */
    private static final Random RANDOM = new Random();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void openAppSelectsIndiaAndFillsPickedNumber() throws Exception {
        // Only log lines written after this size are checked, so requests from earlier tests are
        // ignored.
        int mark = AppHost.backendLog().size();
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Taken right after setup, so this is the progress dialog that onCreate shows, whether or
        // not it is still open.
        Dialog progress = ShadowDialog.getLatestDialog();   // shown by onCreate (may be gone already)
        assertNotNull(progress.findViewById(R.id.tv_progressText));
        // The region name only appears after the country list's reply arrives, so this polls
        // instead of reading it once.
        assertTrue(AppHost.idleUntil(() -> "India".equals(text(a, R.id.tv_country_name)), 10000));
        assertFalse(progress.isShowing());
        assertTrue(AppHost.backendLogSince(mark).contains("GET api.example/api/validation/getCountryList/"));
        assertEquals("+91", text(a, R.id.tv_extension));
        assertTrue(shown(a, R.id.iv_flag_img));
        // Polled again because the flag bitmap arrives after the name; flagSize stays null until
        // the image is a bitmap.
        assertTrue(AppHost.idleUntil(() -> "48x32".equals(flagSize(a)), 10000));   // flag_in.png, not the placeholder
        // Exactly one entry in the stored country list carries the selected flag.
        assertEquals(List.of("India"), selectedRegions());

        // the hint picker was launched; the host returns its pick on an Indian device
        // ("91 98765 43210" reads as 9876543210 only when formatted for India: 919876543210 elsewhere)
        ShadowActivity.IntentSenderRequest picker = shadowOf(a).getLastIntentSenderRequest();
        assertNotNull(picker);
        // This is set after the picker is launched but before its result arrives, because the
        // screen formats the picked number when it handles that result.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("in");
        Intent data = new Intent().putExtra(Credential.EXTRA_KEY, new Credential.Builder("91 98765 43210").build());
        // Replaying the picker's own requestCode routes the credential to the screen's hint
        // handler.
        shadowOf(a).callOnActivityResult(picker.requestCode, Activity.RESULT_OK, data);
        assertEquals(REGISTERED, text(a, R.id.et_phone_no));
        // A ten-digit number that fits India's rule turns the button's background to the gradient.
        assertEquals(R.drawable.login_new_gradient_background, background(a));
    }

    @Test
    public void chooseRegionAppliesItsNameExtensionAndRule() {
        LoginActivity a = open();
        // Each row holds a region name, its dialling extension, and a number that fits that
        // region's rule.
        String[][] regions = {{"United States", "+1", "2125550123"}, {"United Kingdom", "+44", "7123456789"}};
        for (String[] r : regions) {
            a.findViewById(R.id.country_layout).performClick();
            // Running the posted work opens the bottom-sheet dialog that the click requested.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog sheet = ShadowDialog.getLatestDialog();
            RecyclerView list = sheet.findViewById(R.id.recycler_view);
            List<String> names = new ArrayList<>();
            View row = null;
            // Only rows attached to the RecyclerView are visited. row keeps the one whose name
            // matches and stays null if none does, which would fail at the click below.
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                names.add(((TextView) child.findViewById(R.id.tv_country_name)).getText().toString());
                row = r[0].equals(names.get(i)) ? child : row;
            }
            assertEquals(List.of("India", "United States", "United Kingdom"), names);
            row.findViewById(R.id.ll_main).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Picking a row closes the sheet.
            assertFalse(sheet.isShowing());
            assertEquals(r[0], text(a, R.id.tv_country_name));
            assertEquals(r[1], text(a, R.id.tv_extension));
            // The selected mark moves to the new region instead of a second entry being marked.
            assertEquals(List.of(r[0]), selectedRegions());
            // Typing a number that fits the chosen region's rule enables the button.
            type(a, R.id.et_phone_no, r[2]);
            assertEquals(R.drawable.login_new_gradient_background, background(a));
        }
        // dragged down out of sight, the sheet closes
        a.findViewById(R.id.country_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dragged = ShadowDialog.getLatestDialog();
        // Setting the state to hidden acts as the user's drag-down.
        BottomSheetBehavior.from(dragged.findViewById(R.id.design_bottom_sheet)).setState(BottomSheetBehavior.STATE_HIDDEN);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dragged.isShowing());
        // an Indian number does not match the United Kingdom's rule: the button stays grey
        type(a, R.id.et_phone_no, REGISTERED);
        assertEquals(R.drawable.login_grey_background, background(a));
        assertTapDoesNothing(a);
    }

    @Test
    public void verifyRegisteredNumberStartsCodeRequestUnregisteredAsksForAccessCode() {
        // The permission is granted first; without it, verifying asks for READ_PHONE_STATE
        // instead, as refusedPhoneStateOffersGrantThenSettings shows.
        grantPhoneState();
        LoginActivity a = open();
        type(a, R.id.et_phone_no, REGISTERED);
        a.findViewById(R.id.btn_send_otp).performClick();
        // For a known number, success shows only as a start of the device service, not as a change
        // on the screen.
        assertTrue(AppHost.idleUntil(() -> nextDeviceService() != null, 10000));
        assertFalse(shown(a, R.id.ll_access_code));

        LoginActivity b = open();
        // A new number leads to the access-code field instead.
        type(b, R.id.et_phone_no, freshNumber());
        b.findViewById(R.id.btn_send_otp).performClick();
        assertTrue(AppHost.idleUntil(() -> shown(b, R.id.ll_access_code), 10000));
        assertEquals("SEND OTP", text(b, R.id.btn_send_otp));
        // Three characters are too short: the button stays grey and a tap is ignored. Four
        // characters enable it.
        type(b, R.id.et_access_code, "739");
        assertEquals(R.drawable.login_grey_background, background(b));
        assertTapDoesNothing(b);
        type(b, R.id.et_access_code, "7391");
        b.findViewById(R.id.btn_send_otp).performClick();
        // With four characters, the tap asks for the device service.
        assertDeviceServiceRequested();
    }

    @Test
    public void deviceServiceRegistersDeviceAndTriggersCodeRequest() throws Exception {
        grantPhoneState();
        String phone = freshNumber();
        LoginActivity a = toAccessCode(phone);
        type(a, R.id.et_access_code, "4826");
        a.findViewById(R.id.btn_send_otp).performClick();
        // The mark is taken after the tap, so the log checked below covers the device registration
        // and the code request.
        int mark = AppHost.backendLog().size();
        SessionManager session = new SessionManager(app);
        // A push token that HomeActivity saved in an earlier run: with none, Volley refuses the null gcmId.
        session.saveUserGCMKey("push-token-1");
        AppHost.receiveAsAndroidDoes(a);
        // The service is built from the intent the tap asked for, so it runs with what the screen
        // put into that intent.
        GoogleAccountDetailService service = Robolectric
                .buildService(GoogleAccountDetailService.class, assertDeviceServiceRequested()).create().get();
        // The limit here is 20 seconds because several requests run one after another. All three
        // conditions must hold at the same time.
        boolean done = AppHost.idleUntil(() -> code(phone) != null && session.isGCMUpdated()
                && "LOGIN".equals(text(a, R.id.btn_send_otp)), 20000);   // the code request's reply, not only its log line
        // The message prints each condition, so a timeout shows which one never came true.
        assertTrue("code " + code(phone) + ", push token updated " + session.isGCMUpdated() + ", button "
                + text(a, R.id.btn_send_otp) + ", toast " + ShadowToast.getTextOfLatestToast(), done);
        assertTrue(AppHost.backendLogSince(mark).containsAll(List.of("POST api.example/api/devices", "PUT api.example/api/devices",
                "POST api.example/api/users")));
        // Registering moves the stored registration status away from "0".
        assertFalse("0".equals(session.getRegistrationStatusId()));
        // The app broadcasts the device id it was given, here 1, under the action "deviceId".
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "deviceId".equals(i.getAction()) && i.getIntExtra("deviceId", 0) == 1));
        // The service stops itself once its work is done.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void sendCodeSwitchesToCodeEntryAfterWrongAccessCodeIsRefused() throws Exception {
        grantPhoneState();
        String phone = freshNumber();
        LoginActivity a = toAccessCode(phone);
        // This access code is refused: a "Login Error." toast, no code recorded for the phone, and
        // the button still reads SEND OTP.
        type(a, R.id.et_access_code, "0000");
        a.findViewById(R.id.btn_send_otp).performClick();
        runDeviceService(a);
        assertTrue(AppHost.idleUntil(() -> "Login Error.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertNull(AppHost.lastCode(phone));
        assertEquals("SEND OTP", text(a, R.id.btn_send_otp));

        // The second attempt on the same screen uses a code that is accepted.
        type(a, R.id.et_access_code, "RLTV");
        a.findViewById(R.id.btn_send_otp).performClick();
        runDeviceService(a);
        assertTrue(AppHost.idleUntil(() -> "LOGIN".equals(text(a, R.id.btn_send_otp)), 10000));
        assertTrue(AppHost.lastCode(phone).matches("\\d{4}"));
        assertTrue(shown(a, R.id.ll_enter_otp_text_views));
        assertEquals("+91" + phone, text(a, R.id.tv_phone_number));
        // The phone field is reused for typing the code, so it is cleared when code entry starts.
        assertEquals("", text(a, R.id.et_phone_no));
        assertTrue(shown(a, R.id.tv_otp_timer));
        // Reads the countdown's seconds, for example 58 from "00:58".
        int left = seconds(a);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The tolerance of 1 allows for a tick that falls on the boundary: from 58, a reading of
        // 48 or 47 both pass.
        assertEquals(left - 10, seconds(a), 1);
        // Resend stays hidden while the countdown is running.
        assertFalse(shown(a, R.id.btn_resend_otp));
    }

    @Test
    public void loginWithCodeOpensHomeAfterShortAndWrongCodes() throws Exception {
        String phone = freshNumber();
        LoginActivity a = toCodeEntry(phone, "7391");
        String code = AppHost.lastCode(phone);
        // Three digits are too short to submit.
        type(a, R.id.et_phone_no, code.substring(0, 3));
        assertTapDoesNothing(a);
        // A wrong code that still has four digits: it adds one and wraps, so "0420" becomes "0421"
        // and "9999" becomes "0000".
        type(a, R.id.et_phone_no, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        a.findViewById(R.id.btn_send_otp).performClick();
        assertTrue(AppHost.idleUntil(() -> "Invalid OTP.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // A wrong code keeps the user on the screen.
        assertFalse(a.isFinishing());

        type(a, R.id.et_phone_no, code);
        a.findViewById(R.id.btn_send_otp).performClick();
        assertLoggedIn(a, phone);
    }

    @Test
    public void afterCountdownResendCallAndEditWork() throws Exception {
        String phone = freshNumber();
        LoginActivity a = toCodeEntry(phone, "4826");
        // 61 seconds outlasts the 60-second countdown, which reveals both resend and call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(shown(a, R.id.btn_resend_otp) && shown(a, R.id.btn_call));
        // One mark covers both the resend and the call, so the SMS and CALL lines are both
        // searched from here.
        int mark = AppHost.backendLog().size();
        a.findViewById(R.id.btn_resend_otp).performClick();
        // The reply to the resend puts the code entry back with a fresh 60-second countdown.
        assertTrue(AppHost.idleUntil(() -> "00:60".equals(text(a, R.id.tv_otp_timer)), 10000));
        assertTrue(AppHost.backendLogSince(mark).stream().anyMatch(l -> l.startsWith("SMS to +91" + phone)));
        assertFalse(shown(a, R.id.btn_resend_otp));

        // Waits out the second countdown, so the call button is available again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        a.findViewById(R.id.btn_call).performClick();
        assertTrue(AppHost.idleUntil(() -> "You will receive call shortly.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(AppHost.backendLogSince(mark).stream().anyMatch(l -> l.startsWith("CALL to +91" + phone)));

        // Edit goes back to number entry with the country picker and the phone hint.
        a.findViewById(R.id.ic_edit).performClick();
        assertEquals("VERIFY", text(a, R.id.btn_send_otp));
        assertFalse(shown(a, R.id.ll_enter_otp_text_views));
        assertTrue(shown(a, R.id.country_layout));
        assertEquals("Enter phone number", ((EditText) a.findViewById(R.id.et_phone_no)).getHint().toString());
    }

    @Test
    public void codeFromSmsOfCrwnitSenderLogsIn() throws Exception {
        String phone = freshNumber();
        LoginActivity a = toCodeEntry(phone, "RLTV");
        String code = AppHost.lastCode(phone);
        // The code from any other sender is ignored.
        app.sendBroadcast(sms("AD-OTHERS", "Your code is " + code));
        // Waits until every reply has arrived, so a login caused by the first text would already
        // show before the check below.
        AppHost.idleUntil(this::settled, 10000);   // whatever the text made the app send has had its reply
        assertFalse(a.isFinishing());
        // The same code from the expected sender logs in.
        app.sendBroadcast(sms("AD-CRWNIT", "Your Raltevo login code is " + code + ". Do not share it."));
        assertLoggedIn(a, phone);
    }

    @Test
    public void refusedPhoneStateOffersGrantThenSettings() {
        LoginActivity a = open();
        type(a, R.id.et_phone_no, REGISTERED);
        a.findViewById(R.id.btn_send_otp).performClick();
        // Without the permission, verifying asks for READ_PHONE_STATE and nothing else.
        assertTrue(AppHost.idleUntil(() -> shadowOf(a).getLastRequestedPermission() != null, 10000));
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.READ_PHONE_STATE), List.of(asked.requestedPermissions));

        // While the system says a rationale should be shown, the refusal dialog offers to ask
        // again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        TextView action = refuse(a, asked);
        assertEquals("Grant Permission", action.getText().toString());
        action.performClick();
        // Granting again starts a new request object, and no device service is started in the
        // meantime.
        assertNotSame(asked, shadowOf(a).getLastRequestedPermission());
        assertNull(nextDeviceService());

        // Without a rationale the permission can no longer be requested, so the dialog sends the
        // user to the app's settings instead.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, false);
        action = refuse(a, shadowOf(a).getLastRequestedPermission());
        assertEquals("Open Settings", action.getText().toString());
        action.performClick();
        // The hint picker started on open comes first in the queue and is skipped.
        Intent settings = nextStarted(a, i -> i.getAction() != null && i.getAction().startsWith("android.settings."));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    // ---- the host's part and what the screen shows -------------------------------------------

    private LoginActivity open() {
        // Waits for the default region, so the country list is loaded before any test types a
        // number.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(AppHost.idleUntil(() -> "India".equals(text(a, R.id.tv_country_name)), 10000));
        return a;
    }

    private LoginActivity toAccessCode(String phone) {
        LoginActivity a = open();
        type(a, R.id.et_phone_no, phone);
        a.findViewById(R.id.btn_send_otp).performClick();
        // Reaches the access-code field only for a number the backend does not know, so callers
        // pass freshNumber.
        assertTrue(AppHost.idleUntil(() -> shown(a, R.id.ll_access_code), 10000));
        return a;
    }

    private LoginActivity toCodeEntry(String phone, String accessCode) {
        // Granting first means the tap leads to the device service instead of a permission prompt.
        grantPhoneState();
        LoginActivity a = toAccessCode(phone);
        type(a, R.id.et_access_code, accessCode);
        a.findViewById(R.id.btn_send_otp).performClick();
        // Robolectric records a service start without running it, so the service has to be built
        // here.
        runDeviceService(a);
        assertTrue(AppHost.idleUntil(() -> "LOGIN".equals(text(a, R.id.btn_send_otp)), 10000));
        return a;
    }

    /** The next start of GoogleAccountDetailService the app asked for, or null. */
    private Intent nextDeviceService() {
        // Each call takes entries off the started-service queue, so other services are dropped and
        // a later call only sees later starts.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (GoogleAccountDetailService.class.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    private Intent assertDeviceServiceRequested() {
        Intent intent = nextDeviceService();
        assertNotNull(intent);
        return intent;
    }

    private void runDeviceService(LoginActivity a) {
        AppHost.receiveAsAndroidDoes(a);
        // Only the service's creation step is driven; toCodeEntry's wait for LOGIN shows that this
        // is enough for the code request to go out.
        Robolectric.buildService(GoogleAccountDetailService.class, assertDeviceServiceRequested()).create();
    }

    private void assertLoggedIn(LoginActivity a, String phone) {
        // Login ends with the screen finishing itself.
        assertTrue(AppHost.idleUntil(a::isFinishing, 10000));
        assertNotNull(nextStarted(a, i -> i.getComponent() != null
                && HomeActivity.class.getName().equals(i.getComponent().getClassName())));
        assertTrue(a.isFinishing());
        SessionManager session = new SessionManager(app);
        assertEquals(phone, session.getUserPhoneNo());
        // The session id is 32 lowercase hex characters.
        assertTrue(session.getSessionId().matches("[0-9a-f]{32}"));
    }

    /** The next activity the screen started that matches, skipping others (the hint picker). */
    private static Intent nextStarted(Activity a, Predicate<Intent> match) {
        // Draws from the queue, so activities that do not match are lost for later calls.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (match.test(i)) {
                return i;
            }
        }
        return null;
    }

    private static String flagSize(Activity a) {
        Drawable d = ((ImageView) a.findViewById(R.id.iv_flag_img)).getDrawable();
        // Returns null for any drawable that is not a bitmap, which keeps the caller's poll
        // waiting.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() + "x"
                + ((BitmapDrawable) d).getBitmap().getHeight() : null;
    }

    private static int seconds(Activity a) {
        // The timer reads like "00:60", and substring(3) leaves "60".
        return Integer.parseInt(text(a, R.id.tv_otp_timer).substring(3));
    }

    /** The tap shows no progress, starts nothing and says nothing. */
    private void assertTapDoesNothing(Activity a) {
        // Dialogs are compared by identity: any new progress dialog would replace this latest one.
        Dialog before = ShadowDialog.getLatestDialog();
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        a.findViewById(R.id.btn_send_otp).performClick();
        shadowOf(Looper.getMainLooper()).idle();   // the tap's handler acts at once: a dialog before any request
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // This also takes any queued service starts off the queue.
        assertNull(nextDeviceService());
    }

    private void grantPhoneState() {
        // Gives the device a fixed ANDROID_ID along with the READ_PHONE_STATE permission.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /** The system's answer to a refused request; returns the dialog's action. */
    private TextView refuse(LoginActivity a, ShadowActivity.PermissionsRequest asked) {
        // Calls the screen's handler directly with a denial, which is how the system answers a
        // refusal.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's action button has the id tv_addto_calender.
        return dialog.findViewById(R.id.tv_addto_calender);
    }

    private List<String> selectedRegions() {
        // The session stores the country list as JSON. A null selected flag counts as not
        // selected.
        CountiresModel model = new Gson().fromJson(new SessionManager(app).getCountriesList(), CountiresModel.class);
        return model.getCountries().stream().filter(c -> Boolean.TRUE.equals(c.getSelected()))
                .map(CountiresModel.countryModel::getName).collect(Collectors.toList());
    }

    private static String freshNumber() {
        // "6" followed by nine zero-padded random digits: a draw of 42 gives "6000000042", ten
        // digits long like REGISTERED.
        return "6" + String.format("%09d", RANDOM.nextInt(1_000_000_000));
    }

    private static String code(String phone) {
        // lastCode can throw a checked exception, so it is wrapped here so that lambdas can call
        // it.
        try {
            return AppHost.lastCode(phone);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static int background(Activity a) {
        // Compares the resource the background was created from, not the drawable object itself.
        return shadowOf(a.findViewById(R.id.btn_send_otp).getBackground()).getCreatedFromResId();
    }

    /** An SMS_RECEIVED broadcast as the platform sends it: one GSM SMS-DELIVER PDU. */
    private static Intent sms(String sender, String body) {
        // The PDU is built one field after another in this order, because it is read by position.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                                    // no SMSC
        pdu.write(0x04);                                    // SMS-DELIVER
        // Packed septets expressed as semi-octets: a 9-character sender gives (63 + 3) / 4 = 16.
        pdu.write((sender.length() * 7 + 3) / 4);           // address length in semi-octets
        pdu.write(0xD0);                                    // alphanumeric sender
        pdu.writeBytes(septets(sender));
        pdu.writeBytes(new byte[] {0x00, 0x00, 0x42, 0x50, 0x12, 0x01, 0x00, 0x00, 0x00}); // PID, DCS, timestamp
        // The user-data length counts septets, which is one per character, not bytes.
        pdu.write(body.length());
        pdu.writeBytes(septets(body));
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp");
    }

    /** GSM 7-bit packing (letters, digits, space and .-: are the same as ASCII). */
    private static byte[] septets(String s) {
        // The size is rounded up to whole bytes: 9 characters take 63 bits, so (63 + 7) / 8 = 8
        // bytes.
        byte[] out = new byte[(s.length() * 7 + 7) / 8];
        for (int i = 0, bit = 0; i < s.length(); i++) {
            for (int b = 0; b < 7; b++, bit++) {
                // Character k starts at bit 7k and is packed least-significant bit first, so the
                // second character's low bit becomes the high bit of byte 0.
                if ((s.charAt(i) >> b & 1) != 0) {
                    out[bit / 8] |= 1 << (bit % 8);
                }
            }
        }
        return out;
    }
}
