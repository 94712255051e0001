/*
 * Drives HomeActivity end to end under Robolectric after a login through LoginActivity, with
 * requests going to the local backend that AppHost runs and its printed log read back to check
 * what was sent. Each test starts from logIn, which types the number, runs
 * GoogleAccountDetailService by hand, reads the sent code from the log and returns the intent that
 * opens home; openHomeController then waits until the first replies are shown. The helpers build
 * list rows through the adapters, tap views and capture the intent each tap starts, then open
 * WebActionActivity to read the address it loaded. The backend keeps state between runs, so log
 * checks count only lines written after a remembered size.
 */
package raltevo.in.circlesettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import raltevo.in.circlesettings.Activities.HomeActivity;
import raltevo.in.circlesettings.Activities.WebActionActivity;
import raltevo.in.circlesettings.adapters.AdapterEarnings;
import raltevo.in.circlesettings.fragment.CheckinInterstitialEFlyerDialogFragment;
import raltevo.in.circlesettings.fragment.EarningsFragment;
import raltevo.in.circlesettings.fragment.FilterBottomSheetFragment;
import raltevo.in.circlesettings.fragment.MyCircleFragment;
import raltevo.in.circlesettings.kactivity.LoginActivity;
import raltevo.in.circlesettings.models.CheckinEflyerModel;
import raltevo.in.circlesettings.models.EarningsModel;
import raltevo.in.circlesettings.models.FilterModel;
import raltevo.in.circlesettings.services.GoogleAccountDetailService;
import raltevo.in.circlesettings.utils.SessionManager;

/** The home screen of the registered user, logged in through the app, against the backend stand-in. */
public class HomeJourneyTest extends HostedTest {

    /**
     * The number typed at login; AppHost.lastCode looks for it in the backend log to find the code
     * sent to it.
     */
    private static final String PHONE = "9876543210";
    /** The user's invite token as the app builds it: Base64 of "userId:referralCode". */
    private static final String TOKEN = Base64.encodeToString("1001:ASHA1001".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

    /**
     * Clears the cached FirebaseInstanceId instances after each test, so a token that
     * givePushToken wrote is read afresh in the next test rather than taken from an instance built
     * earlier.
     */
    @After
    public void clearInstanceId() {
        FirebaseInstanceId.clearInstancesForTest();
    }

    @Test
    public void homeShowsBothTabsAndSendsThePushToken() throws Exception {
        Intent home = logIn();
        // Firebase has no token yet: the one saved in an earlier run stays.
        new SessionManager(app()).saveUserGCMKey("push-earlier");
        // This first HomeActivity only shows that the earlier key survives; the second start,
        // after givePushToken, must send the new token.
        Robolectric.buildActivity(HomeActivity.class, home).setup();
        assertEquals("push-earlier", new SessionManager(app()).getSavedUserGCMKey());
        String token = "push-" + System.nanoTime();
        givePushToken(token);
        // Log size before the second start, so only the requests that this start causes are
        // searched.
        int from = AppHost.backendLog().size();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("My Circle", tabs.getTabAt(0).getText().toString());
        assertEquals("My Earnings", tabs.getTabAt(1).getText().toString());
        // The wait also idles the main looper, which is where the reply to the PUT is delivered.
        assertTrue(AppHost.idleUntil(() -> AppHost.backendLogSince(from).contains("PUT api.service.example/api/users/1001/gcm"), 15000));
        // The sent token then replaces the earlier key in the session.
        assertEquals(token, new SessionManager(activity).getSavedUserGCMKey());
    }

    @Test
    public void myCircleShowsMembersTotalsBannersAndInviteLink() throws Exception {
        HomeActivity activity = openHome();
        View circle = page(activity, MyCircleFragment.class);
        RecyclerView list = circle.findViewById(R.id.recycler_view);
        // Seven members come back for this user, and the totals agree with them: 7 in all, 5 of
        // them active.
        assertEquals(7, list.getAdapter().getItemCount());
        assertTrue(text(circle, R.id.share_link).startsWith("https://app.example/join?t="));
        assertEquals("7", text(circle, R.id.total_members_tv));
        assertEquals("5", text(circle, R.id.current_active_members_tv));
        // Two promotions give two slider children, since AutoLoopLayout adds one item view per
        // entry.
        assertEquals(2, ((ViewGroup) circle.findViewById(R.id.mAutoLoopLayout)).getChildCount());
        // The invitation URL carries TOKEN, the Base64 of user id and referral code; trim() drops
        // any trailing whitespace the app adds.
        assertEquals("https://app.example/install?t=" + TOKEN, new SessionManager(activity).getAppInvitationUrl().trim());
        // Each member looked up below stands for one state: full counts with both statuses on,
        // notifications off with an inactivity notice and a remove option, the app not installed,
        // a member of another circle with no share row, and an invitation that expired.
        View ravi = member(list, "Ravi Kumar");
        assertEquals("7/7", text(ravi, R.id.notification_count_tv));
        assertEquals("6/7", text(ravi, R.id.daily_activity_count_tv));
        assertEquals("App installed", text(ravi, R.id.raltevo_app_text));
        assertEquals("Notification active", text(ravi, R.id.notification_text));
        assertTrue(shown(ravi, R.id.share_ll));
        View priya = member(list, "Priya Nair");
        assertEquals("Notification inactive", text(priya, R.id.notification_text));
        assertEquals("No activity for 9 days", text(priya, R.id.user_inactivity_tv));
        assertTrue(shown(priya, R.id.about_removed));
        assertEquals("App not installed", text(member(list, "Meena Iyer"), R.id.raltevo_app_text));
        View sunil = member(list, "Sunil Yadav");
        assertFalse(shown(sunil, R.id.share_ll));
        assertEquals("Already a member of another circle", text(sunil, R.id.user_status));
        assertEquals("Invitation expired before it was accepted", text(member(list, "Kavya Reddy"), R.id.user_status));

        // Log size before the pull, so the three reload requests are looked for only among later
        // lines.
        int from = AppHost.backendLog().size();
        // A reload installs a new adapter, so the old one is kept to tell when the reload has
        // finished.
        RecyclerView.Adapter<?> shown = list.getAdapter();
        SwipeRefreshLayout pull = circle.findViewById(R.id.pullToRefreshTask);
        pullDown(pull);
        // The new adapter, the spinner stopped and settled() must all hold before the log is read.
        assertTrue(AppHost.idleUntil(() -> list.getAdapter() != shown && !pull.isRefreshing() && settled(), 15000));
        assertTrue(AppHost.backendLogSince(from).containsAll(List.of("POST node.circle.example/myCircle/getRaltevoInfo",
                "POST node.circle.example/myCircle/getTasks", "GET node.circle.example/api/promotions?type=mycircle_task")));
        assertEquals(7, list.getAdapter().getItemCount());

        // Reaching the bottom shows the loader while the next page (all 7 here) is put in.
        NestedScrollView scroll = circle.findViewById(R.id.explore_scroll);
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Scrolls until the viewport's bottom meets the content's end: the child's height minus
        // the viewport's, so a 2400 px child in a 1800 px view gives scrollY 600.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one more dialog, the loader, was shown, and by the time the looper is idle it is
        // closed again.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(7, list.getAdapter().getItemCount());
    }

    @Test
    public void filterSheetSavesTheChoiceAndReloadsTheListFiltered() throws Exception {
        // The controller is kept so that the activity can be recreated later in the test.
        ActivityController<HomeActivity> home = openHomeController();
        HomeActivity activity = home.get();
        View circle = page(activity, MyCircleFragment.class);
        RecyclerView list = circle.findViewById(R.id.recycler_view);
        assertEquals(7, list.getAdapter().getItemCount());
        circle.findViewById(R.id.filter_ll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sheet is a fragment of the activity's manager and is found by its type.
        FilterBottomSheetFragment sheet = fragment(activity, FilterBottomSheetFragment.class);
        assertTrue(sheet.getDialog().isShowing());
        RecyclerView filters = sheet.getDialog().findViewById(R.id.recycler_view);
        // Seven filters with "All" first; the second, "In my Circle", is the one tapped next.
        assertEquals(7, filters.getAdapter().getItemCount());
        assertEquals("All", text(row(filters, 0), R.id.tv_filter_name));
        View inCircle = row(filters, 1);
        assertEquals("In my Circle", text(inCircle, R.id.tv_filter_name));
        inCircle.findViewById(R.id.ll_main).performClick();
        // The tap reloads the list with the filter, and five members qualify, each still offering
        // the share row.
        assertTrue(AppHost.idleUntil(() -> list.getAdapter().getItemCount() == 5, 15000));
        assertEquals("Filter - In my Circle", text(circle, R.id.filter_selected));
        for (String name : new String[] {"Ravi Kumar", "Priya Nair", "Imran Shaikh", "Meena Iyer", "Arjun Mehta"}) {
            assertTrue(shown(member(list, name), R.id.share_ll));
        }
        // The stored filter list marks only the chosen filter as selected and every other one as
        // not selected.
        for (FilterModel.filterModel filter : new Gson().fromJson(new SessionManager(activity).getFilterList(), FilterModel.class).getFilter()) {
            assertEquals(filter.getName().equals("In my Circle"), filter.getSelected());
        }
        // Choosing a filter also closes the sheet, so the fragment is no longer added.
        assertFalse(sheet.isAdded());

        // dragged down out of sight, the sheet closes
        circle.findViewById(R.id.filter_ll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FilterBottomSheetFragment dragged = fragment(activity, FilterBottomSheetFragment.class);
        // Setting STATE_HIDDEN on the sheet's behaviour is what dragging it out of sight does, and
        // it must remove the fragment as well.
        BottomSheetBehavior.from(dragged.getDialog().findViewById(R.id.design_bottom_sheet)).setState(BottomSheetBehavior.STATE_HIDDEN);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dragged.isAdded());

        // After a rotation the choice reloads the page the pager restored.
        home.recreate();
        // After recreate the pager restores its pages, so the page is looked up again in the new
        // activity; the views from before the rotation are no longer shown.
        View restored = page(home.get(), MyCircleFragment.class);
        RecyclerView shown = restored.findViewById(R.id.recycler_view);
        // Waits for the restored page to load its seven members before the sheet is opened from
        // it.
        assertTrue(AppHost.idleUntil(() -> shown.getAdapter() != null && shown.getAdapter().getItemCount() == 7, 15000));
        restored.findViewById(R.id.filter_ll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView choices = fragment(home.get(), FilterBottomSheetFragment.class).getDialog().findViewById(R.id.recycler_view);
        // The third choice must reload this restored page, not the one from before the rotation,
        // so its count drops to 2.
        row(choices, 2).findViewById(R.id.ll_main).performClick();
        assertTrue(AppHost.idleUntil(() -> shown.getAdapter().getItemCount() == 2, 15000));
        assertEquals("Filter - Failed to add to circle", text(restored, R.id.filter_selected));
    }

    @Test
    public void invitesAndSharesCarryTheTemplatesFilledIn() throws Exception {
        HomeActivity activity = openHome();
        View circle = page(activity, MyCircleFragment.class);
        RecyclerView list = circle.findViewById(R.id.recycler_view);
        // The join template filled with the user's name. The add-new button appends TOKEN to it,
        // while the plain share is compared only by this prefix.
        String join = "Asha Verma wants you in their circle on Raltevo. Join here: https://app.example/join?t=";
        assertEquals(join + TOKEN, sharedText(started(activity, circle.findViewById(R.id.add_new))).trim());
        // The plain share button fills name and link; the code leaves the link's {token} to add member.
        assertTrue(sharedText(started(activity, circle.findViewById(R.id.share))).startsWith(join));

        View ravi = member(list, "Ravi Kumar");
        // The member's survey message, with first name, user name and survey link filled in; the
        // share button and the copy label must share the same text.
        String survey = "Hi Ravi, Asha Verma has a quick survey for you: https://app.example/s/2001?by=1001";
        assertEquals(survey, sharedText(started(activity, ravi.findViewById(R.id.share))));
        assertEquals(survey, sharedText(started(activity, ravi.findViewById(R.id.tv_copy))));
        // The SMS button opens an sms: URI to the member's number and carries the message in
        // "sms_body".
        Intent sms = started(activity, ravi.findViewById(R.id.share_message));
        assertEquals("sms:9811122233", sms.getDataString());
        assertEquals(survey, sms.getStringExtra("sms_body"));
        ShadowToast.reset();
        // With neither messaging app installed, the tap starts nothing and shows the "App not
        // installed" toast instead.
        assertEquals(null, started(activity, ravi.findViewById(R.id.share_messenger)));
        assertEquals("App not installed", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        assertEquals(null, started(activity, ravi.findViewById(R.id.whatsapp_iv)));
        assertEquals("App not installed", ShadowToast.getTextOfLatestToast());
        // Installing a package under that chat app's name makes the same tap start an intent aimed
        // at that package, with the number prefixed with 91 in the "jid" extra.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(activity.getPackageManager()).installPackage(whatsApp);
        Intent chat = started(activity, ravi.findViewById(R.id.whatsapp_iv));
        assertEquals("com.whatsapp", chat.getPackage());
        assertEquals("919811122233@s.whatsapp.net", chat.getStringExtra("jid"));
        assertEquals(survey, chat.getStringExtra(Intent.EXTRA_TEXT));

        // Each reminder button shares its own template with the member's full name; the install
        // reminder also carries the invitation URL, which is why it is trimmed.
        assertEquals("Hi Priya Nair, please switch on Raltevo notifications so you don't miss new tasks.",
                sharedText(started(activity, member(list, "Priya Nair").findViewById(R.id.notification_send))));
        assertEquals("Hi Meena Iyer, install the Raltevo app with my link and join my circle: https://app.example/install?t=" + TOKEN,
                sharedText(started(activity, member(list, "Meena Iyer").findViewById(R.id.raltevo_app_send))).trim());
        assertEquals("Hi Imran Shaikh, today's Raltevo activity is waiting for you.",
                sharedText(started(activity, member(list, "Imran Shaikh").findViewById(R.id.daily_activity_send))));
        // This member's notifications are already on, so the notification button starts nothing.
        assertEquals(null, started(activity, ravi.findViewById(R.id.notification_send)));
    }

    @Test
    public void helpTipsAndAnEarningsInfoIconOpenTheirLinks() throws Exception {
        HomeActivity activity = openHome();
        View circle = page(activity, MyCircleFragment.class);
        // Help and tips both open WebActionActivity, which must load the address passed to it.
        assertEquals("https://app.example/help", webShown(started(activity, circle.findViewById(R.id.help_ll))));
        assertEquals("https://app.example/tips", webShown(started(activity, circle.findViewById(R.id.tips_tricks))));
        RecyclerView earnings = earningsTab(activity);
        // Row 0 of the earnings list is the ineligible entry, so its info icon is shown and opens
        // the quality-check help.
        View ineligible = row(earnings, 0);
        assertEquals("Survey by Meena Iyer", text(ineligible, R.id.tv_title));
        assertTrue(shown(ineligible, R.id.info_iv));
        assertEquals("https://app.example/help/quality-check", webShown(started(activity, ineligible.findViewById(R.id.info_iv))));
    }

    @Test
    public void homeFlyerShowsOncePerFrequencyAndBannersTrackAndOpen() throws Exception {
        // Taken before home opens, as the lower bound for the flyer's next show time.
        long before = System.currentTimeMillis();
        HomeActivity activity = openHome();
        SessionManager session = new SessionManager(activity);
        // Only the home flyer is shown at this point; the check-in flyer is not.
        assertTrue(AppHost.idleUntil(() -> flyers().size() == 1, 15000));
        Dialog flyer = flyers().get(0);
        ImageView image = flyer.findViewById(R.id.iv_add_img);
        TextView countdown = flyer.findViewById(R.id.tv_contdown_timer);
        // The image must load, and the countdown must show a single digit from 0 to 5 while the
        // dialog runs.
        assertTrue(AppHost.idleUntil(() -> image.getDrawable() != null && countdown.getText().toString().matches("[0-5]"), 15000));
        assertTrue(AppHost.idleUntil(() -> !flyer.isShowing(), 15000));
        // The next show is set one day ahead, so it lies between before + day and now + day; with
        // before at 1000 ms, it is at least 86,401,000 ms.
        long day = 24L * 60 * 60 * 1000;
        assertTrue(session.getEFlyHomeTime() >= before + day && session.getEFlyHomeTime() <= System.currentTimeMillis() + day);
        // The tip flag is saved once the flyer is done, which may be a little after the dialog
        // closes.
        assertTrue(AppHost.idleUntil(() -> session.getEFlytipBit() != null, 15000));

        View circle = page(activity, MyCircleFragment.class);
        ViewGroup slider = circle.findViewById(R.id.mAutoLoopLayout);
        assertEquals(2, slider.getChildCount());
        // Log size before the banner taps, so only the impressions that follow are searched.
        int from = AppHost.backendLog().size();
        assertEquals("https://app.example/offers/invite",
                webShown(started(activity, slider.getChildAt(0).findViewById(R.id.promo_image))));
        assertEquals("https://app.example/offers/streak",
                webShown(started(activity, slider.getChildAt(1).findViewById(R.id.promo_image))));
        // Each banner reports an impression for its own promotion, ids 11 and 12.
        assertTrue(AppHost.idleUntil(() -> AppHost.backendLogSince(from).stream().anyMatch(l -> l.startsWith("IMPRESSION promotion 11:"))
                && AppHost.backendLogSince(from).stream().anyMatch(l -> l.startsWith("IMPRESSION promotion 12:")), 15000));

        // The first child is kept so that the reload can be seen to replace the slider's views
        // rather than keep them.
        View first = slider.getChildAt(0);
        pullDown(circle.findViewById(R.id.pullToRefreshTask));
        assertTrue(AppHost.idleUntil(() -> slider.getChildCount() == 2 && slider.getChildAt(0) != first, 15000));
        // Still one flyer: the reload must not show the home flyer a second time.
        assertEquals(1, flyers().size());
    }

    @Test
    public void checkInFlyerShowsTheFirstPromotionAndSavesItsNextTime() throws Exception {
        HomeActivity activity = openHome();
        SessionManager session = new SessionManager(activity);
        // Waits until the flyer data is saved in the session and the home flyer has been shown.
        assertTrue(AppHost.idleUntil(() -> session.getEFlyData() != null && flyers().size() == 1, 15000));
        long before = System.currentTimeMillis();
        // The saved data is passed straight to eflyerData, and the looper is idled so that the
        // dialog fragment gets added.
        activity.eflyerData(session.getEFlyData());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fragmentOrNull(activity, CheckinInterstitialEFlyerDialogFragment.class));
        // A second flyer dialog, the check-in one, now follows the home flyer.
        assertEquals(2, flyers().size());
        Dialog flyer = flyers().get(1);
        assertTrue(shown(flyer.getWindow().getDecorView(), R.id.iv_add_img));
        CheckinEflyerModel saved = new Gson().fromJson(session.getCheckinEflyerList(), CheckinEflyerModel.class);
        // One EflyerTimeModel is saved for the promotion shown, and its time lies between the call
        // and now.
        assertEquals(1, saved.getTimeModelList().size());
        long next = saved.getTimeModelList().get(0).getTime();
        assertTrue(next >= before && next <= System.currentTimeMillis());
        // Tapping the flyer image opens the first promotion's link in WebActionActivity.
        assertEquals("https://app.example/offers/invite", webShown(started(activity, flyer.findViewById(R.id.iv_add_img))));
    }

    @Test
    public void earningsShowTotalsAndStatusesAndAWithdrawalClaimsTheEarning() throws Exception {
        HomeActivity activity = openHome();
        RecyclerView list = earningsTab(activity);
        View page = page(activity, EarningsFragment.class);
        // Eight earnings totalling 205; claimed plus ready to withdraw must add up to that total.
        assertEquals(8, list.getAdapter().getItemCount());
        assertEquals("205", text(page, R.id.tv_earning));
        assertEquals(205, Integer.parseInt(text(page, R.id.tv_claimed_rewards)) + Integer.parseInt(text(page, R.id.tv_ready_to_withdraw)));
        // Row 1 is a manual app-open earning still under quality check; row 6 is a claimed
        // referral worth 10.
        View checking = row(list, 1);
        assertEquals("Arjun Mehta", text(checking, R.id.tv_title));
        assertEquals("Raltevo Daily activity completed for 7 days", text(checking, R.id.tv_type));
        assertEquals("This process of quality check is under progress, your earning will be visible soon.", text(checking, R.id.tv_withdraw_status));
        View refer = row(list, 6);
        assertEquals("Arjun Mehta joined your circle", text(refer, R.id.tv_title));
        assertEquals("Added new child", text(refer, R.id.tv_type));
        assertEquals("10", text(refer, R.id.tv_sub_title));
        assertEquals("Reward already claimed. \nMoney deposited in paytm.", text(refer, R.id.tv_withdraw_status));

        // Finds the first row that can still be withdrawn; the backend keeps withdrawals between
        // runs, so which row this is can change from run to run.
        List<EarningsModel.TasksCompleted> items = ((AdapterEarnings) list.getAdapter()).tasksList;
        int ready = -1;
        // Stops at the first index whose is_withdraw is TRUE; null counts as false, which leaves
        // ready at -1.
        for (int i = 0; i < items.size() && ready < 0; i++) {
            ready = Boolean.TRUE.equals(items.get(i).is_withdraw()) ? i : -1;
        }
        assertTrue("no earning left to withdraw at the stand-in (it keeps withdrawals until restarted)", ready >= 0);
        // The token is kept so that the same earning can be followed after the list reloads.
        String token = items.get(ready).getToken();
        View row = row(list, ready);
        assertTrue(shown(row, R.id.tv_withdraw));
        row.findViewById(R.id.tv_withdraw).performClick();
        // Success shows an AlertDialog with the submitted message, once the reply is back.
        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 15000));
        assertEquals("Withdraw Request has been submitted successfully.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The backend logs the withdrawal under user 1001 with this earning's token.
        assertTrue(AppHost.backendLog().stream().anyMatch(l -> l.startsWith("WITHDRAW user 1001: " + token + " ")));
        RecyclerView.Adapter<?> old = list.getAdapter();
        // Advances the looper's clock by 4 s, so delayed work posted after the dialog can run
        // before the test waits for the list to be replaced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(AppHost.idleUntil(() -> list.getAdapter() != old, 15000));
        View claimed = row(list, ready);
        // The same token at the same position shows that the row is the same earning, now claimed
        // and without its button.
        assertEquals(token, ((AdapterEarnings) list.getAdapter()).tasksList.get(ready).getToken());
        assertFalse(shown(claimed, R.id.tv_withdraw));
        assertEquals("Reward already claimed. \nMoney deposited in paytm.", text(claimed, R.id.tv_withdraw_status));
    }

    @Test
    public void anExpiredSessionLogsTheUserOut() throws Exception {
        Intent home = logIn();
        SessionManager session = new SessionManager(app());
        // A session id the backend does not accept, so the first request from home is answered
        // with an expiry.
        session.setSessionId("5e55100000000000000000000000dead");
        int from = AppHost.backendLog().size();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        // Home must finish itself once the expiry arrives.
        assertTrue(AppHost.idleUntil(activity::isFinishing, 15000));
        // The referrals request met the expired session, as both backend log lines show.
        assertTrue(AppHost.backendLogSince(from).contains("GET api.circle.example/api/referrals-data"));
        assertTrue(AppHost.backendLogSince(from).contains("  -> Session expired (user '1001')"));
        assertEquals("Session Expired!! Login Again.", ShadowToast.getTextOfLatestToast());
        // Logging out clears both the session id and the user id.
        assertEquals(null, session.getSessionId());
        assertEquals(null, session.getUserId());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), className(next));
        // Login is started with FLAG_ACTIVITY_CLEAR_TASK, so home does not stay under it in the
        // back stack.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    // ---- host's part -------------------------------------------------------------------------

    private static Application app() {
        // Robolectric's application, used as the context wherever no activity is at hand.
        return RuntimeEnvironment.getApplication();
    }

    private static HomeActivity openHome() throws Exception {
        return openHomeController().get();
    }

    private static ActivityController<HomeActivity> openHomeController() throws Exception {
        // Each call logs in again, so every test opens home with a fresh session.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, logIn()).setup();
        HomeActivity activity = home.get();
        View circle = page(activity, MyCircleFragment.class);
        RecyclerView list = circle.findViewById(R.id.recycler_view);
        // Waits up to 20 s for all first-load replies: members, the share link, the invitation URL
        // in the session, and the home flyer both shown and closed. Every test therefore starts
        // after the flyer is gone.
        assertTrue(AppHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && text(circle, R.id.share_link).length() > 0
                && new SessionManager(activity).getAppInvitationUrl().length() > 0
                // the promotions' reply: banners and the home flyer, shown and closed (its 6 s bar moves the clock)
                && flyers().size() == 1 && !flyers().get(0).isShowing(), 20000));
        return home;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragmentOrNull(HomeActivity activity, Class<T> type) {
        // Only the activity's own fragment manager is searched, not child managers; the first
        // fragment of the type wins.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
        }
        return null;
    }

    private static <T extends Fragment> T fragment(HomeActivity activity, Class<T> type) {
        T fragment = fragmentOrNull(activity, type);
        assertNotNull("no " + type.getSimpleName(), fragment);
        return fragment;
    }

    private static View page(HomeActivity activity, Class<? extends Fragment> type) {
        // The fragment's root view; fails through fragment() when no fragment of that type is
        // added.
        return fragment(activity, type).getView();
    }

    /** Opens the My Earnings tab; returns its list once it holds the stand-in's earnings. */
    private static RecyclerView earningsTab(HomeActivity activity) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        // Idling lets the pager move to the selected tab before the current page is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        RecyclerView list = page(activity, EarningsFragment.class).findViewById(R.id.recycler_view);
        assertTrue(AppHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 15000));
        return list;
    }

    /** The full-screen flyer dialogs shown so far (the e-flyer layout, with its countdown). */
    private static List<Dialog> flyers() {
        List<Dialog> flyers = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs that hold tv_contdown_timer count as flyers, which sets them apart from
            // loaders and alerts.
            if (dialog.findViewById(R.id.tv_contdown_timer) != null) {
                flyers.add(dialog);
            }
        }
        return flyers;
    }

    /** Taps the view and returns the intent the tap started, or null. */
    private static Intent started(Activity activity, View view) {
        // Drains the queue so that the intent returned is the one caused by this tap, not one left
        // from an earlier step.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop what earlier steps started
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the tap started nothing, for example a button for an app that is not
        // installed.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The text of a share sheet ("Message" chooser) around an ACTION_SEND. */
    private static String sharedText(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share sheet wraps the real send intent, which is read back from EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Opens WebActionActivity with the intent and returns the address its WebView loaded. */
    private static String webShown(Intent intent) {
        assertEquals(WebActionActivity.class.getName(), className(intent));
        // The activity is built with the same intent, so it reads the same "action_content" extra.
        WebActionActivity web = Robolectric.buildActivity(WebActionActivity.class, intent).setup().get();
        // WebActionActivity sets a bare WebView as its content, so it is the content frame's only
        // child.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        // The address loaded must be exactly the extra that was passed in.
        assertEquals(intent.getStringExtra("action_content"), shadowOf(view).getLastLoadedUrl());
        return shadowOf(view).getLastLoadedUrl();
    }

    /** Row {@code position} of a list, made and bound by the list's own adapter. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Builds a fresh holder instead of taking a laid-out child, so rows that are off screen
        // can be checked too; the view type comes from the adapter for that position.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static View member(RecyclerView list, String name) {
        // Linear search by the tv_name text; when no row matches, it throws an AssertionError
        // naming the member.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            if (name.equals(text(row, R.id.tv_name))) {
                return row;
            }
        }
        throw new AssertionError("no member " + name);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * A finger pulling the list down from its top, then the end of the spinner's settle animation,
     * which Android reports from its drawing pass (Robolectric does not draw).
     */
    private static void pullDown(SwipeRefreshLayout pull) throws Exception {
        // All events share the down time t. Moves in 40 px steps from y = 40 to y = 1200, thirty
        // of them, drag well past the distance a refresh needs, and UP at 1200 starts the refresh.
        long t = SystemClock.uptimeMillis();
        float x = pull.getWidth() / 2f;
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int y = 40; y <= 1200; y += 40) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, x, 1200, 0));
        assertTrue(pull.isRefreshing());
        // onAnimationEnd is protected on View, hence the reflection. It is called on each
        // ImageView child, which is the spinner's circle, to end its settle animation.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < pull.getChildCount(); i++) {
            if (pull.getChildAt(i) instanceof ImageView) {
                animationEnd.invoke(pull.getChildAt(i));
            }
        }
    }

    /**
     * What firebase-iid keeps once its server has given the app a token: the entry of its store
     * for the default sender ("|T|<sender>|*") and the marker file of a store that was not restored.
     */
    private static void givePushToken(String token) throws Exception {
        // The entry records the installed versionCode and the current time beside the token, so it
        // matches the running build.
        int version = app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionCode;
        // Creates the marker file in the no-backup directory; createNewFile leaves an existing
        // file as it is.
        new File(ContextCompat.getNoBackupFilesDir(app()), "com.google.android.gms.appid-no-backup").createNewFile();
        // commit() writes synchronously, so the entry is stored before the next HomeActivity
        // starts.
        app().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|" + app().getString(R.string.gcm_defaultSenderId) + "|*",
                        "{\"token\":\"" + token + "\",\"appVersion\":\"" + version + "\",\"timestamp\":"
                                + System.currentTimeMillis() + "}")
                .commit();
    }

    /**
     * Logs the registered user in through the login screen, as a user does: number, VERIFY, the
     * code the stand-in "sent", LOGIN. Returns the intent the login screen started HomeActivity with.
     */
    private static Intent logIn() throws Exception {
        // A device has an ANDROID_ID, and the user grants the phone-state permission when asked.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Granted before the login screen asks for the permission, so no permission dialog holds
        // up the flow.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Up to three attempts, since a code asked for or used by another run for the same number
        // makes an attempt fail.
        for (int attempt = 0; attempt < 3; attempt++) {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            TextView country = login.findViewById(R.id.tv_country_name);
            // The country name is filled in by the time the screen is ready for the number.
            assertTrue(AppHost.idleUntil(() -> "India".equals(country.getText().toString()), 15000));
            EditText field = login.findViewById(R.id.et_phone_no);
            TextView button = login.findViewById(R.id.btn_send_otp);
            field.setText(PHONE);
            button.performClick();
            // The system's part: run the device-registration service the login screen started.
            Intent[] service = new Intent[1];
            // The one-slot array carries the found intent out of the lambda; startedService drains
            // the queue as it searches.
            assertTrue(AppHost.idleUntil(() -> (service[0] = startedService(GoogleAccountDetailService.class)) != null, 15000));
            // Done before the service runs, so its broadcast reaches the login screen with the
            // activity as the receiver's context.
            AppHost.receiveAsAndroidDoes(login);
            // Creates the service and delivers its intent with flags 0 and startId 1.
            Robolectric.buildService(GoogleAccountDetailService.class, service[0]).create().startCommand(0, 1);
            // The button reads LOGIN once the code has been sent, and only then is the code in the
            // log.
            assertTrue(AppHost.idleUntil(() -> "LOGIN".equals(button.getText().toString()), 15000));
            // The last four-digit code logged for this number, so a code from an earlier attempt
            // is not used.
            field.setText(AppHost.lastCode(PHONE));
            button.performClick();
            if (AppHost.idleUntil(login::isFinishing, 15000)) {
                Intent home = null;
                // Drains every intent the login screen started and keeps the last one that targets
                // HomeActivity.
                for (Intent next; (next = shadowOf(login).getNextStartedActivity()) != null; ) {
                    if (HomeActivity.class.getName().equals(className(next))) {
                        home = next;
                    }
                }
                assertNotNull(home);
                // A saved session id shows that the login itself succeeded, not only that the
                // screen closed.
                assertNotNull(new SessionManager(app()).getSessionId());
                return home;
            }
            // Another run asked for or used a code for the same number in between: ask again.
        }
        // Reached only when all three attempts end without the login screen finishing.
        throw new AssertionError("login did not complete");
    }

    private static String className(Intent intent) {
        // Null for implicit intents, which have no component, so callers can compare it without a
        // null check.
        return intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    private static Intent startedService(Class<?> service) {
        // Discards intents for other services while searching, so each call consumes the queue up
        // to the match.
        for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null; ) {
            if (service.getName().equals(className(next))) {
                return next;
            }
        }
        return null;
    }
}
