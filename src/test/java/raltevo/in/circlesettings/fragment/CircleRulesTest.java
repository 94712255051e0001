/*
 * Checks the circle screen's rules under Robolectric: which members each saved filter keeps, the
 * WhatsApp, share, SMS and messenger intents a member row starts, reminder buttons that fill their
 * templates only while a step is unfinished, help and tips links taken from the last good details
 * reply, and the promotion slider. Each test works on a plain `AppCompatActivity` whose session
 * holds stored details. It hands JSON replies straight to the fragment's callbacks or to adapters
 * built from parsed replies. It then reads started intents and toasts from Robolectric shadows.
 */
package raltevo.in.circlesettings.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import raltevo.in.circlesettings.AppHost;
import raltevo.in.circlesettings.R;
import raltevo.in.circlesettings.adapters.AdapterTasks;
import raltevo.in.circlesettings.adapters.FilterListAdapter;
import raltevo.in.circlesettings.helpers.PromoClickHelper;
import raltevo.in.circlesettings.kactivity.MyCircleApplication;
import raltevo.in.circlesettings.models.FilterModel;
import raltevo.in.circlesettings.models.TablePromotions;
import raltevo.in.circlesettings.models.TasksModel;
import raltevo.in.circlesettings.utils.CommonFunctions;
import raltevo.in.circlesettings.utils.SessionManager;
import raltevo.in.circlesettings.utils.autoslider.AutoLoopLayout;

/**
 * My Circle's rules: the member filters as the filter list saves them and the fragment applies
 * them to a task reply, what a member row's share and reminder buttons send, the details behind
 * help and tips, and the banners. The request queue is stopped: replies are handed to the
 * fragment's own callback.
 */
@RunWith(RobolectricTestRunner.class)
public class CircleRulesTest {

    /**
     * Rebuilt before each test; the session over it is where fragments and adapters read stored
     * replies, filters and links.
     */
    private AppCompatActivity activity;
    private SessionManager session;

    @Before
    public void host() throws Exception {
        AppHost.createProviders();
        // With the queue stopped, requests the fragments send do not run, so only replies the
        // tests pass to the callbacks take effect.
        MyCircleApplication.Companion.getInstance().getRequestQueue().stop();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        session = new SessionManager(activity);
        // The stored details supply the sender name and the share template whose `<Username>`,
        // `<Name>` and `<link>` the share tests expect filled; later tests swap this value out and
        // back.
        session.setRaltevoData("{\"responseCode\":1,\"result\":{\"name\":\"Asha Verma\","
                + "\"share_text\":\"Hi<Username>, <Name> has a quick survey for you: <link>\"}}");
    }

    @After
    public void clearFirebase() {
        // replies still on their way would otherwise reach the next test's main looper
        MyCircleApplication.Companion.getInstance().getRequestQueue().cancelAll(request -> true);
        // Clears Firebase instances so the next test's setup can create them again.
        FirebaseApp.clearInstancesForTest();
    }

    /** name, status, push, daily, app installed. */
    private static String member(String name, String status, int push, int daily, int app) {
        // Builds one member's JSON. `user_id` is the name's `hashCode`. Status "1" gives an empty
        // reason, any other status the not-on-WhatsApp reason. The notification count is push
        // times 7, so push 1 reads 7/7. The daily count equals the daily flag, and referral copies
        // the app flag. The survey link ends with the name's first letter, so a name starting with
        // R gives `/s/R`.
        return "{\"name\":\"" + name + "\",\"user_id\":\"" + name.hashCode() + "\",\"phone_no\":\"9811122233\","
                + "\"status\":\"" + status + "\",\"reason\":\"" + ("1".equals(status) ? "" : "Number not on WhatsApp") + "\","
                + "\"push_notification_status\":" + push + ",\"push_notification_count\":" + (push * 7) + ","
                + "\"daily_activity_status\":" + daily + ",\"daily_activity_count\":" + daily + ","
                + "\"app_installation_status\":" + app + ",\"referral_status\":" + app + ","
                + "\"extra_text\":\"\",\"about_to_removed\":false,\"last_activity\":\"2024-05-20 09:15:00\","
                + "\"survey_link\":\"https://app.example/s/" + name.charAt(0) + "\"}";
    }

    private static String tasks(String... members) {
        // Wraps the members in a task reply whose `total_members` is the argument count; the
        // templates use `{#var1#}` for the member's name and `{#var2#}` for a link.
        return "{\"responseCode\":1,\"result\":{\"referralLink\":\"https://app.example/install?t={token}\","
                + "\"appInstall\":\"Hi {#var1#}, install the Raltevo app with my link and join my circle: {#var2#}\","
                + "\"notificationMessage\":\"Hi {#var1#}, please switch on Raltevo notifications.\","
                + "\"dailyTask\":\"Hi {#var1#}, today's Raltevo activity is waiting for you.{#var2#}\","
                + "\"total_members\":" + members.length + ",\"friends\":[" + String.join(",", members) + "]}}";
    }

    @Test
    public void eachFilterKeepsOnlyItsMembers() {
        MyCircleFragment fragment = new MyCircleFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The five members differ in status, notification and daily flags, so each filter below
        // keeps a different set.
        String reply = tasks(member("Anil", "1", 1, 1, 1), member("Bina", "1", 0, 0, 0),
                member("Chetan", "0", 1, 1, 0), member("Divya", "0", 0, 0, 0), member("Esha", "1", 1, 0, 1));
        // Index `i` matches the i-th saved filter. The notification and daily filters count only
        // status-1 members, so the third member, with both flags on but status 0, appears only
        // under All and Failed.
        String[] kept = {
                "Anil Bina Chetan Divya Esha", // 0 All
                "Anil Bina Esha",              // 1 In my Circle
                "Chetan Divya",                // 2 Failed to add to circle
                "Anil Esha",                   // 3 notification on (in circle)
                "Bina",                        // 4 notification off (in circle)
                "Anil",                        // 5 daily activity completed (in circle)
                "Bina Esha",                   // 6 daily activity not completed (in circle)
        };
        // The filters come from the session, so their stored order must line up with the indices
        // of `kept`.
        List<FilterModel.filterModel> filters = new Gson().fromJson(session.getFilterList(), FilterModel.class).getFilter();
        FilterListAdapter list = new FilterListAdapter(filters, activity, null);
        for (int i = 0; i < kept.length; i++) {
            // A new holder per filter; the `FrameLayout` only serves as the parent for inflation.
            FilterListAdapter.FilterListViewHolder row = list.onCreateViewHolder(new FrameLayout(activity), 0);
            list.onBindViewHolder(row, i);
            // The tap must leave exactly this filter selected in the session, so any earlier
            // selection has to be cleared when the filter is saved; it is re-read from the
            // session, not taken from the in-memory list.
            row.getLl_main().performClick();
            String name = filters.get(i).getName();
            List<String> selected = new ArrayList<>();
            for (FilterModel.filterModel f : new Gson().fromJson(session.getFilterList(), FilterModel.class).getFilter()) {
                if (Boolean.TRUE.equals(f.getSelected())) {
                    selected.add(f.getName());
                }
            }
            assertEquals("saved selection after tapping " + name, List.of(name), selected);

            // The same reply is fed after every tap, so the list shown depends only on the filter
            // now saved.
            fragment.callbackTaskdata.callback(reply);
            assertEquals("Filter - " + name, fragment.filter_selected.getText().toString());
            List<String> shown = new ArrayList<>();
            for (TasksModel.FriendDetails m : ((AdapterTasks) fragment.recyclerView.getAdapter()).tasksList) {
                shown.add(m.getName());
            }
            assertEquals(name, kept[i], String.join(" ", shown));
            assertEquals(View.VISIBLE, fragment.recyclerView.getVisibility());
        }
    }

    /**
     * Creates and binds a holder the way a `RecyclerView` would, so the click listeners set while
     * binding are live.
     */
    private AdapterTasks.MyViewHolder bind(AdapterTasks adapter, int position) {
        AdapterTasks.MyViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void whatsAppShareGoesToTheMembersIndianNumberWithTheFilledTemplate() {
        // The third member's number already carries +91 and spaces; the fourth has only five
        // digits.
        ArrayList<TasksModel.FriendDetails> members = new Gson().fromJson(tasks(member("Ravi Kumar", "1", 1, 1, 1), member("Kiran", "0", 0, 0, 0),
                member("Sita Rao", "1", 1, 1, 1).replace("9811122233", "+91 98111 22233"),
                member("Tara", "1", 1, 1, 1).replace("9811122233", "12345")), TasksModel.class).getResult().getFriends();
        AdapterTasks adapter = new AdapterTasks(activity, members);
        AdapterTasks.MyViewHolder ravi = bind(adapter, 0);
        assertEquals(View.VISIBLE, ravi.share_ll.getVisibility());

        // Without the WhatsApp package installed, the tap only shows a toast and starts nothing.
        ravi.whatsapp_iv.performClick();
        assertEquals("App not installed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        whatsApp.applicationInfo = new ApplicationInfo();
        whatsApp.applicationInfo.packageName = "com.whatsapp";
        // Registering the `PackageInfo` with the package manager shadow makes the package look
        // installed.
        shadowOf(activity.getPackageManager()).installPackage(whatsApp);
        ravi.whatsapp_iv.performClick();
        // The toast shows 9811122233 formatted as +91 98111 22233, while the jid is 91 followed by
        // the ten digits at the WhatsApp server suffix.
        assertEquals("+91 98111 22233", ShadowToast.getTextOfLatestToast());
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("919811122233@s.whatsapp.net", sent.getStringExtra("jid"));
        // The template reads `Hi<Username>` with no space, yet the result is "Hi Ravi,", so the
        // filled value carries a leading space and only the name's first word; `<Name>` is the
        // stored sender and `<link>` the member's survey link.
        assertEquals("Hi Ravi, Asha Verma has a quick survey for you: https://app.example/s/R",
                sent.getStringExtra(Intent.EXTRA_TEXT));

        // A member who could not be added shows the reason and has no WhatsApp share.
        AdapterTasks.MyViewHolder kiran = bind(adapter, 1);
        // A status-0 member's share row is `GONE` and the reason shows in place of the status.
        assertEquals(View.GONE, kiran.share_ll.getVisibility());
        assertEquals("Number not on WhatsApp", kiran.user_status.getText().toString());
        kiran.whatsapp_iv.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A number that already carries the country code gets it once; one too short has no chat.
        bind(adapter, 2).whatsapp_iv.performClick();
        // The number already written as +91 98111 22233 yields the same jid as the plain one, so
        // the country code is not doubled.
        assertEquals("919811122233@s.whatsapp.net", shadowOf(activity).getNextStartedActivity().getStringExtra("jid"));
        bind(adapter, 3).whatsapp_iv.performClick();
        // The five-digit number starts no chat and shows the generic error toast instead.
        assertEquals("Something went wrong please try again!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Share data stored after the list was made is read at the tap; with none, a tap shares nothing. */
    @Test
    public void shareButtonsReadShareDataStoredAfterTheListWasMade() {
        // The current details are kept for restoring below; stored as the text null, the details
        // parse to nothing, so each share tap starts no activity.
        String stored = session.getRaltevoData();
        session.setRaltevoData("null");
        AdapterTasks adapter = new AdapterTasks(activity,
                new Gson().fromJson(tasks(member("Ravi Kumar", "1", 1, 1, 1)), TasksModel.class).getResult().getFriends());
        AdapterTasks.MyViewHolder ravi = bind(adapter, 0);
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.facebook.orca";
        // The messenger package is installed first, so a tap that starts nothing points to the
        // missing details.
        shadowOf(activity.getPackageManager()).installPackage(messenger);
        for (View tap : new View[] {ravi.share, ravi.share_message, ravi.share_messenger}) {
            tap.performClick();
            assertNull(shadowOf(activity).getNextStartedActivity());
        }

        // The adapter and holder are not rebuilt, so the texts below prove each tap reads the
        // details at click time.
        session.setRaltevoData(stored);
        String text = "Hi Ravi, Asha Verma has a quick survey for you: https://app.example/s/R";
        ravi.share.performClick();
        assertEquals(text, chooserText());
        ravi.share_message.performClick();
        // The SMS intent carries its text in the `sms_body` extra rather than `EXTRA_TEXT`.
        assertEquals(text, shadowOf(activity).getNextStartedActivity().getStringExtra("sms_body"));
        ravi.share_messenger.performClick();
        assertEquals(text, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Returns the text of the intent wrapped in a chooser, or null when nothing was started; each
     * call consumes the next started activity, so calls must follow the taps in order.
     */
    private String chooserText() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return chooser == null ? null
                : ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void reminderButtonsFillTheirTemplatesOnlyWhileTheStepIsOpen() {
        String reply = tasks(member("Meena Iyer", "1", 0, 0, 0), member("Ravi Kumar", "1", 1, 1, 1));
        // The reminder templates and the invitation URL are read from the session when a button is
        // tapped.
        session.setTaskData(reply);
        session.setAppInvitationUrl("https://app.example/install?t=TOKEN");
        AdapterTasks adapter = new AdapterTasks(activity, new Gson().fromJson(reply, TasksModel.class).getResult().getFriends());

        AdapterTasks.MyViewHolder open = bind(adapter, 0);
        assertEquals("App not installed", open.raltevo_app_text.getText().toString());
        assertEquals("Notification inactive", open.notification_text.getText().toString());
        // Shown as `push_notification_count` over 7; the first member has 0 and the second 7, from
        // push times 7 in the builder.
        assertEquals("0/7", open.notification_count_tv.getText().toString());
        open.raltevo_app_send.performClick();
        // Here `{#var1#}` becomes the full name, unlike the share text, and `{#var2#}` the stored
        // invitation URL.
        assertEquals("Hi Meena Iyer, install the Raltevo app with my link and join my circle: https://app.example/install?t=TOKEN",
                chooserText());
        open.notification_send.performClick();
        assertEquals("Hi Meena Iyer, please switch on Raltevo notifications.", chooserText());
        open.daily_activity_send.performClick();
        // The `{#var2#}` that ends the daily template is filled with nothing.
        assertEquals("Hi Meena Iyer, today's Raltevo activity is waiting for you.", chooserText());

        // With every flag at 1 the steps are complete; one null check after three taps suffices,
        // since any started activity would be returned next.
        AdapterTasks.MyViewHolder done = bind(adapter, 1);
        assertEquals("App installed", done.raltevo_app_text.getText().toString());
        assertEquals("Notification active", done.notification_text.getText().toString());
        assertEquals("7/7", done.notification_count_tv.getText().toString());
        done.raltevo_app_send.performClick();
        done.notification_send.performClick();
        done.daily_activity_send.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With no invitation link and no referral data to make one, the invite still goes out.
        session.setAppInvitationUrl("");
        // An empty URL leaves `{#var2#}` blank, yet the invite still opens the chooser.
        open.raltevo_app_send.performClick();
        assertEquals("Hi Meena Iyer, install the Raltevo app with my link and join my circle: ", chooserText());
    }

    /** Help and tips open the links of the last details reply that had a result, and none before one. */
    @Test
    public void helpAndTipsUseTheLastDetailsWithAResult() {
        // With no usable details stored, help and tips start nothing.
        session.setRaltevoData("null");
        MyCircleFragment fragment = new MyCircleFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.help_ll.performClick();
        fragment.tips_tricks.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        String good = "{\"responseCode\":1,\"result\":{\"name\":\"Asha Verma\",\"share_link\":\"https://app.example/join\","
                + "\"user_detail\":[],\"help_link\":\"https://app.example/help\",\"tips_tricks_link\":\"https://app.example/tips\"}}";
        // A good reply followed by an error reply: the session keeps the good one, so a reply
        // without a result does not overwrite stored details.
        fragment.callbackCrownitdata.callback(good);
        fragment.callbackCrownitdata.callback("{\"responseCode\":0,\"errorMessage\":\"Try later\"}");
        assertEquals(good, session.getRaltevoData());
        fragment.help_ll.performClick();
        // The link travels in the `action_content` extra of the started activity.
        assertEquals("https://app.example/help", shadowOf(activity).getNextStartedActivity().getStringExtra("action_content"));
        fragment.tips_tricks.performClick();
        assertEquals("https://app.example/tips", shadowOf(activity).getNextStartedActivity().getStringExtra("action_content"));

        // A task reply that comes after the user left the screen is dropped.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        // The fragment is already removed; the test passes as long as this call does not throw.
        fragment.callbackTaskdata.callback(tasks(member("Anil", "1", 1, 1, 1)));
    }

    /** An animated thumbnail is Glide's alone; a tapped promotion without an action type does nothing. */
    @Test
    public void bannersLoadEachThumbnailOnceAndAPromotionWithoutActionDoesNothing() {
        // One promotion whose thumbnail and image are the same GIF, with no action type field.
        List<TablePromotions> promotions = new Gson().fromJson("[{\"id\":7,\"thumbnail\":\"https://images.example/a.gif\","
                + "\"image\":\"https://images.example/a.gif\",\"impressionType\":1,"
                + "\"impressionUrl\":\"https://node.circle.example/api/promotions/7/impression\"}]",
                new TypeToken<List<TablePromotions>>() { }.getType());
        AutoLoopLayout slider = new AutoLoopLayout(activity, null);
        CommonFunctions.setPromotionalSlider(activity, slider, promotions, "Explore", 3, true);
        // Right after the slider is set up, the first slide's image has no drawable, so no still
        // image sits under the GIF.
        assertNull("no still placeholder over the GIF", ((ImageView) slider.getChildAt(0).findViewById(R.id.promo_image)).getDrawable());

        // Constructing the helper handles the tap; with no action type it starts no activity.
        new PromoClickHelper(activity, promotions.get(0), "Explore", false);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
