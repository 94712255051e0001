package raltevo.in.circlesettings;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import raltevo.in.circlesettings.kactivity.MyCircleApplication;

/**
 * The host's part around every test that talks to the backend: the stand-in served, the
 * manifest's content providers created before each test, Firebase's app state dropped after it.
 * The main looper outlives the test, so replies still on their way at its end are dropped rather
 * than handed to the next test's looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {

    /** The requests the app has queued whose reply (or error) it has not been handed yet. */
    private final Set<Request<?>> pending = ConcurrentHashMap.newKeySet();

    @BeforeClass
    public static void backend() throws Exception {
        AppHost.ensureBackend();
    }

    @Before
    public void providers() throws Exception {
        AppHost.createProviders();
        MyCircleApplication.Companion.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                pending.add(request);
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                pending.remove(request);
            }
        });
    }

    /** True once the app has been handed the reply to every request it sent. */
    protected boolean settled() {
        return pending.isEmpty();
    }

    @After
    public void clearFirebase() {
        MyCircleApplication.Companion.getInstance().getRequestQueue().cancelAll(request -> true);
        FirebaseApp.clearInstancesForTest();
    }
}
