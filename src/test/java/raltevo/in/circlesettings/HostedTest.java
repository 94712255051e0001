package raltevo.in.circlesettings;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part around every test that talks to the backend: the stand-in served, the
 * manifest's content providers created before each test, Firebase's app state dropped after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {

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
}
