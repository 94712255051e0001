package raltevo.in.circlesettings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import org.robolectric.Robolectric;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's part, as a device would do it, shared by the tests and the start command: the backend
 * stand-in of stubs/ reachable on 127.0.0.1:443, the manifest's content providers created, and the
 * main looper idled while a request is in flight.
 */
public final class AppHost {

    /** Where the stand-in appends all it prints: each request and each code it "sends" (its SMS stand-in). */
    static final File BACKEND_LOG = new File("stubs/backend.log");

    private AppHost() {
    }

    /** Starts stubs/backend.py unless 127.0.0.1:443 is already served. */
    public static synchronized void ensureBackend() throws Exception {
        if (served()) {
            return;
        }
        Process process = new ProcessBuilder("python3", "stubs/backend.py")
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 100 && !served(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean served() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Creates every content provider the merged manifest declares (FirebaseInitProvider among them). */
    @SuppressWarnings("unchecked")
    public static void createProviders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
        if (info.providers == null) {
            return;
        }
        for (ProviderInfo provider : info.providers) {
            Robolectric.setupContentProvider(
                    (Class<? extends ContentProvider>) Class.forName(provider.name), provider.authority);
        }
    }

    /** Idles the main looper until the condition holds, while Volley's threads do the requests. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /**
     * Android hands a receiver that an activity registered the activity itself as its context;
     * Robolectric hands it the activity's base context. This makes the activity's receivers get the
     * activity, as on a device, for the next broadcast each receives.
     */
    public static void receiveAsAndroidDoes(Activity activity) {
        for (ShadowApplication.Wrapper record : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            BroadcastReceiver receiver = record.broadcastReceiver;
            if (record.context == activity.getBaseContext()) {
                record.broadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context sender, Intent intent) {
                        record.broadcastReceiver = receiver;
                        receiver.onReceive(activity, intent);
                    }
                };
            }
        }
    }

    /** The lines the stand-in has printed so far. */
    public static List<String> backendLog() throws Exception {
        return BACKEND_LOG.exists() ? Files.readAllLines(BACKEND_LOG.toPath()) : List.of();
    }

    /** The lines the stand-in has printed since the first {@code from} of them. */
    public static List<String> backendLogSince(int from) {
        try {
            List<String> log = backendLog();
            return log.subList(Math.min(from, log.size()), log.size());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The last code the stand-in "sent" to the number, or null. */
    public static String lastCode(String phoneNo) throws Exception {
        String code = null;
        Matcher m = Pattern.compile(Pattern.quote(phoneNo) + "\\D.*?(\\d{4})\\s*$").matcher("");
        for (String line : backendLog()) {
            if (m.reset(line).find()) {
                code = m.group(1);
            }
        }
        return code;
    }
}
