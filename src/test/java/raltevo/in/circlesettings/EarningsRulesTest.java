/*
 * Checks how AdapterEarnings binds an earnings row, using rows that Gson parses from JSON built
 * inside the test, and reads the bound views directly without a RecyclerView. Each test makes a
 * holder with onCreateViewHolder, binds positions into it with onBindViewHolder, and compares
 * texts and visibilities. The adapter's withdraw callback appends the clicked item to a list the
 * test can inspect. Content providers are created before each test and the FirebaseApp instances
 * are cleared after it, so the next test's providers start with no FirebaseApp.
 */
package raltevo.in.circlesettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import raltevo.in.circlesettings.Activities.WebActionActivity;
import raltevo.in.circlesettings.adapters.AdapterEarnings;
import raltevo.in.circlesettings.models.EarningsModel;

/** My Earnings rows: what each status and type shows, and when the withdraw button stands in for the status text. */
@RunWith(RobolectricTestRunner.class)
public class EarningsRulesTest {

    private AppCompatActivity activity;
    /**
     * Filled through withdrawn::add, the callback every adapter here gets, with the item whose
     * withdraw button was clicked; it stays empty until a withdraw button is clicked.
     */
    private final List<EarningsModel.TasksCompleted> withdrawn = new ArrayList<>();

    @Before
    public void host() throws Exception {
        AppHost.createProviders();
        // A bare AppCompatActivity taken through setup() serves as the adapter's context, and its
        // shadow records the intents that the info icon starts.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void clearFirebase() {
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * Builds one tasks_completed entry as JSON. Only type, sub_type, status, is_withdraw and
     * subHeading vary; the name, heading, date and deep link are fixed so that the assertions can
     * expect them. Values are joined in without escaping, so callers pass text with no quotes.
     */
    private static String row(String type, String subType, int status, boolean withdraw, String subHeading) {
        return "{\"type\":\"" + type + "\",\"sub_type\":\"" + subType + "\",\"child_name\":\"Ravi Kumar\","
                + "\"status\":" + status + ",\"is_withdraw\":" + withdraw + ",\"mainHeading\":\"Survey by Ravi\","
                + "\"subHeading\":\"" + subHeading + "\",\"date\":\"2024-05-20\","
                + "\"deepLink\":{\"actionContent\":\"https://app.example/help/quality-check\"}}";
    }

    private AdapterEarnings adapter(String... rows) {
        // Wraps the rows in the shape EarningsModel reads, responseCode plus
        // result.tasks_completed, so the adapter gets the same list type the app parses.
        String json = "{\"responseCode\":1,\"result\":{\"tasks_completed\":[" + String.join(",", rows) + "]}}";
        ArrayList<EarningsModel.TasksCompleted> items = new Gson().fromJson(json, EarningsModel.class).getResult().getTasks_completed();
        return new AdapterEarnings(activity, items, withdrawn::add);
    }

    /**
     * One letter per view, V when VISIBLE and - otherwise (INVISIBLE and GONE alike), so a set of
     * visibilities is checked in one assertion; for example, visible, visible, hidden, visible
     * gives "VV-V".
     */
    private static String shown(View... views) {
        StringBuilder out = new StringBuilder();
        for (View v : views) {
            out.append(v.getVisibility() == View.VISIBLE ? "V" : "-");
        }
        return out.toString();
    }

    /** All rows go through one recycled holder, so each status must set every view it owns. */
    @Test
    public void statusPicksTheMessageAndTheAmountViews() {
        AdapterEarnings adapter = adapter(
                row("survey", "", 1, false, "You earned Rs.50 successfully"),
                row("survey", "", 2, false, "Rs.50 is on its way"),
                row("survey", "", -1, false, "Not eligible"),
                row("survey", "", 0, false, "Under review"));
        // One holder for all four positions, as a RecyclerView would recycle it. A status that
        // left a view untouched would keep the previous row's state and fail the next check.
        AdapterEarnings.MyViewHolder h = adapter.onCreateViewHolder(new FrameLayout(activity), 0);

        adapter.onBindViewHolder(h, 0);
        assertEquals("Reward already claimed. \nMoney deposited in paytm.", h.tv_withdraw_status.getText().toString());
        assertEquals("You earned", h.you_earned_tv.getText().toString());
        assertEquals("50", h.tv_sub_title.getText().toString());
        // Status 1 splits the subheading into "You earned" and the amount 50, taken from "Rs.50",
        // and shows both icons without the info icon.
        assertEquals("rs, paytm, amount, info", "VVV-", shown(h.rs_iv, h.paytm_iv, h.tv_sub_title, h.info_iv));

        adapter.onBindViewHolder(h, 1);
        assertEquals("Rs.50 is on its way", h.you_earned_tv.getText().toString());
        // Status 2 shows the subheading whole and must hide all four views that status 1 had
        // shown.
        assertEquals("----", shown(h.rs_iv, h.paytm_iv, h.tv_sub_title, h.info_iv));

        adapter.onBindViewHolder(h, 2);
        assertEquals("Sorry!!! This response is marked as ineligible under quality check.", h.tv_withdraw_status.getText().toString());
        assertEquals("Not eligible", h.you_earned_tv.getText().toString());
        assertEquals("---V", shown(h.rs_iv, h.paytm_iv, h.tv_sub_title, h.info_iv));
        // Only the ineligible status shows the info icon; clicking it must start WebActionActivity
        // with the row's deepLink actionContent under the "action_content" extra.
        h.info_iv.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActionActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://app.example/help/quality-check", opened.getStringExtra("action_content"));

        // Status 0 hides the info icon again, after the ineligible row showed it in the same
        // holder.
        adapter.onBindViewHolder(h, 3);
        assertEquals("This process of quality check is under progress, your earning will be visible soon.",
                h.tv_withdraw_status.getText().toString());
        assertEquals("Under review", h.you_earned_tv.getText().toString());
        assertEquals("----", shown(h.rs_iv, h.paytm_iv, h.tv_sub_title, h.info_iv));
    }

    @Test
    public void withdrawableRowShowsTheButtonInsteadOfTheStatusAndReportsItsItem() {
        // Same status and type, differing only in is_withdraw, so any change comes from that flag
        // alone.
        AdapterEarnings adapter = adapter(
                row("refer", "", 1, true, "You earned Rs.20 successfully"),
                row("refer", "", 1, false, "You earned Rs.20 successfully"));
        AdapterEarnings.MyViewHolder h = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(h, 0);
        // A withdrawable row shows the button in place of the status text, so exactly one of the
        // two is visible.
        assertEquals("withdraw, status", "V-", shown(h.tv_withdraw, h.tv_withdraw_status));
        h.tv_withdraw.performClick();
        assertEquals(1, withdrawn.size());
        // assertSame, not equals: the callback must receive the adapter's own list element.
        assertSame(adapter.tasksList.get(0), withdrawn.get(0));

        adapter.onBindViewHolder(h, 1);
        // Rebinding the same holder with is_withdraw false must swap back to the status text.
        assertEquals("withdraw, status", "-V", shown(h.tv_withdraw, h.tv_withdraw_status));
    }

    @Test
    public void typeAndSubTypeNameTheEntry() {
        // Each case gives type, sub_type, the expected title and the expected type label. The
        // survey and refer types keep mainHeading as the title, reward_campaign has a fixed title,
        // and the other manual sub-types use child_name.
        String[][] cases = {
                {"survey", "", "Survey by Ravi", "Survey filled"},
                {"refer", "", "Survey by Ravi", "Added new child"},
                {"manual", "reward_campaign", "Campaign Reward", "completed a task."},
                {"manual", "referral_reward", "Ravi Kumar", "Raltevo app installed"},
                {"manual", "push_reward", "Ravi Kumar", "Raltevo notifications enabled for 7 days"},
                {"manual", "app_open", "Ravi Kumar", "Raltevo Daily activity completed for 7 days"},
        };
        String[] rows = new String[cases.length];
        for (int i = 0; i < cases.length; i++) {
            // Status 0 and subheading "x" for all cases, since only the title, type label and date
            // are under test here.
            rows[i] = row(cases[i][0], cases[i][1], 0, false, "x");
        }
        AdapterEarnings adapter = adapter(rows);
        for (int i = 0; i < cases.length; i++) {
            // A fresh holder per case, so that no case depends on what an earlier binding left
            // behind.
            AdapterEarnings.MyViewHolder h = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
            adapter.onBindViewHolder(h, i);
            String what = cases[i][0] + "/" + cases[i][1];
            assertEquals(what, cases[i][2], h.tv_title.getText().toString());
            assertEquals(what, cases[i][3], h.tv_type.getText().toString());
            // The date comes from the row's date field with a "Date: " prefix, the same for every
            // type.
            assertEquals(what, "Date: 2024-05-20", h.tv_date.getText().toString());
        }
    }
}
