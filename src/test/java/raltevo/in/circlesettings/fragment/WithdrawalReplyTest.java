/*
 * Checks the earnings fragment's withdrawal callback. An empty reply shows no dialog and a
 * `responseCode` 1 reply shows one. After the fragment is removed, a reply plus five seconds of
 * main-looper time add none. Setup and teardown follow the circle tests: providers, a stopped
 * request queue and a plain activity, then every queued request cancelled and Firebase cleared.
 */
package raltevo.in.circlesettings.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import raltevo.in.circlesettings.AppHost;
import raltevo.in.circlesettings.kactivity.MyCircleApplication;

/**
 * My Earnings' withdrawal reply: the success dialog only for a reply, and nothing left to run for a
 * screen the user has left. The request queue is stopped: replies are handed to the fragment's own
 * callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class WithdrawalReplyTest {

    private AppCompatActivity activity;

    @Before
    public void host() throws Exception {
        AppHost.createProviders();
        // With the queue stopped, requests the fragment sends never run; only the replies handed
        // to its callbacks act.
        MyCircleApplication.Companion.getInstance().getRequestQueue().stop();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void clearFirebase() {
        // The filter accepts every request, so everything still queued is cancelled.
        MyCircleApplication.Companion.getInstance().getRequestQueue().cancelAll(request -> true);
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void successShowsOnlyForAReplyAndOnlyOnScreen() {
        EarningsFragment fragment = new EarningsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Earnings with 20 ready to withdraw are loaded before any withdrawal reply arrives.
        fragment.callbackEarningdata.callback("{\"responseCode\":1,\"result\":{\"total_earned\":\"20\",\"claimed_rewards\":\"0\","
                + "\"ready_to_withdraw\":\"20\",\"tasks_completed\":[{\"token\":\"ern-1\",\"type\":\"refer\",\"sub_type\":\"\","
                + "\"status\":1,\"is_withdraw\":true,\"mainHeading\":\"Ravi joined\",\"subHeading\":\"You earned Rs.20 successfully\"}]}}");
        // Dialogs already shown form the baseline, so the checks below compare against it rather
        // than zero.
        int shown = ShadowDialog.getShownDialogs().size();
        // An empty string is not a reply, so it must not count as a success.
        fragment.callbackWithdraw.callback("");
        assertEquals("no reply is no success", shown, ShadowDialog.getShownDialogs().size());
        fragment.callbackWithdraw.callback("{\"responseCode\":1}");
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());

        // The user leaves before the reply and the refetch 4 s later.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        fragment.callbackWithdraw.callback("{\"responseCode\":1}");
        // Idling five seconds runs anything posted with up to that delay, so a dialog shown by the
        // delayed refetch would be counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }
}
