package raltevo.in.circlesettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import raltevo.in.circlesettings.kactivity.LoginActivity;

/** J1–J9: the login screen, started where a user starts it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJourneyTest {

    @BeforeClass
    public static void backend() throws Exception {
        AppHost.ensureBackend();
    }

    @Before
    public void providers() throws Exception {
        AppHost.createProviders();
    }

    @After
    public void clearFirebase() {
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void openAppSelectsIndia() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView name = activity.findViewById(R.id.tv_country_name);
        assertTrue(AppHost.idleUntil(() -> "India".equals(name.getText().toString()), 10000));
        assertEquals("+91", ((TextView) activity.findViewById(R.id.tv_extension)).getText().toString());
    }
}
