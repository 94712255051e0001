/*
 * Checks which URL and HTTP method each API wrapper chooses for each request type, and what the
 * two network helpers put in their headers and bodies. Before each test, captureQueue stops the
 * app's shared Volley queue and records every request queued on it, so the requests can be
 * inspected without being sent. last returns the newest recorded request, assertRequest compares
 * its method and URL, and body decodes its form-encoded parameters. After each test, dropQueued
 * cancels whatever is left on the queue.
 */
package raltevo.in.circlesettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import raltevo.in.circlesettings.apis.LoginApis;
import raltevo.in.circlesettings.apis.RegistrationApis;
import raltevo.in.circlesettings.apis.UserApis;
import raltevo.in.circlesettings.helpers.NetworkHelper;
import raltevo.in.circlesettings.helpers.NetworkHelperRaltevo;
import raltevo.in.circlesettings.helpers.NewRegistrationFlowHelper;
import raltevo.in.circlesettings.interfaces.NetworkInterface;
import raltevo.in.circlesettings.kactivity.MyCircleApplication;
import raltevo.in.circlesettings.utils.ButtonIdDigestHelper;
import raltevo.in.circlesettings.utils.GetHeadersHelper;
import raltevo.in.circlesettings.utils.SessionManager;

/**
 * What each request type sends (URL, method, helper) and the headers the two network helpers
 * sign it with, read off the Volley requests that reach the app's queue. The queue is stopped,
 * so nothing leaves the test.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {

    /**
     * A reply handler that discards its result. The requests here are never answered anyway,
     * because the queue is stopped.
     */
    private static final NetworkInterface IGNORE = result -> { };
    /**
     * A new list for each test instance. It is filled only by the listener added in captureQueue,
     * in the order the requests were queued.
     */
    private final List<Request<?>> queued = new ArrayList<>();
    private Context context;

    @Before
    public void captureQueue() {
        context = RuntimeEnvironment.getApplication();
        RequestQueue queue = MyCircleApplication.Companion.getInstance().getRequestQueue();
        // With the queue stopped, queued requests are recorded but not dispatched. The listener
        // sees the REQUEST_QUEUED event as each request is added.
        queue.stop();
        queue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                queued.add(request);
            }
        });
    }

    @After
    public void dropQueued() {
        // replies still on their way would otherwise reach the next test's main looper
        MyCircleApplication.Companion.getInstance().getRequestQueue().cancelAll(request -> true);
    }

    @Test
    public void loginApisPickUrlAndMethodPerType() throws Exception {
        // Each row is a request type, then the expected method, then the expected URL. The userId
        // of 42 appears in the URL path for the types that need it.
        String[][] expected = {
                {"4", "POST", "https://api.example/api/users"},
                {"1", "POST", "https://api.example/api/devices"},
                {"2", "PUT", "https://api.example/api/devices"},
                {"3", "PUT", "https://api.example/api/users/42/otp"},
                {"5", "GET", "https://api.example/api/users/42/otp?type=call"},
                {"6", "GET", "https://api.example/api/validation/getCountryList/"},
                {"7", "POST", "https://api.example/misc/user_check_phone"},
        };
        for (String[] row : expected) {
            // A new wrapper is built for each type. The check assumes each execute queues exactly
            // one request, so last() is that type's request.
            new LoginApis(map("userId", "42"), new HashMap<>()).execute(Integer.parseInt(row[0]), IGNORE);
            assertRequest("LoginApis type " + row[0], row[1], row[2], last());
        }
    }

    @Test
    public void registrationApisPickUrlAndMethodPerType() throws Exception {
        String[][] expected = {
                {"1", "POST", "https://api.service.example/api/users"},
                {"2", "PUT", "https://api.service.example/api/users/42/otp"},
                {"3", "GET", "https://api.service.example/api/users/phone-no/9876543210"},
                {"4", "POST", "https://api.service.example/api/referrer"},
                {"5", "POST", "https://api.service.example/api/devices"},
                {"6", "PUT", "https://api.service.example/api/devices/42/fb-login"},
                {"7", "PUT", "https://api.service.example/api/users/42/gcm"},
                {"8", "GET", "https://api.service.example/api/users/guest/3"},
                {"9", "PUT", "https://api.service.example/api/devices"},
        };
        for (String[] row : expected) {
            // The OTP 5713 and the password s3cr3t are distinctive values, so they can be searched
            // for in the log afterwards.
            HashMap<String, String> params = map("userId", "42", "phoneNo", "9876543210", "registrationStatusId", "3", "otp", "5713");
            new RegistrationApis(params, map("Password", "s3cr3t")).execute(Integer.parseInt(row[0]), IGNORE);
            assertRequest("RegistrationApis type " + row[0], row[1], row[2], last());
        }
        // Scans every line Robolectric's ShadowLog captured during the test. Neither the code nor
        // the password may appear in any of them.
        for (ShadowLog.LogItem line : ShadowLog.getLogs()) {
            String msg = String.valueOf(line.msg);
            assertFalse("code or credential in the log: " + msg, msg.contains("5713") || msg.contains("s3cr3t"));
        }
    }

    /** Which helper sent it shows in Api-Version: NetworkHelper signs with 170, NetworkHelperRaltevo with 70. */
    @Test
    public void userApisPickUrlMethodAndHelperPerType() throws Exception {
        String[][] expected = {
                {"1", "POST", "https://node.circle.example/myCircle/getRaltevoInfo", "170"},
                {"2", "POST", "https://node.circle.example/myCircle/getTasks", "170"},
                {"3", "POST", "https://node.circle.example/myCircle/getEarnings", "170"},
                {"4", "GET", "https://node.circle.example/api/promotions?type=mycircle_task", "70"},
                {"5", "POST", "https://node.circle.example/api/promotions/21/impression", "70"},
                {"6", "POST", "https://node.circle.example/myCircle/withdrawReward", "170"},
                {"7", "GET", "https://api.circle.example/api/referrals-data", "170"},
        };
        for (String[] row : expected) {
            // The url parameter supplies the impression endpoint, which type 5 uses as its whole
            // URL.
            HashMap<String, String> params = map("user_id", "1001", "type", "mycircle_task",
                    "url", "https://node.circle.example/api/promotions/21/impression");
            new UserApis(params, map("Username", "1001", "Password", "s1")).execute(Integer.parseInt(row[0]), IGNORE);
            Request<?> request = last();
            assertRequest("UserApis type " + row[0], row[1], row[2], request);
            // The Api-Version header shows which helper sent the request, so this also checks that
            // each type goes through the helper it should.
            assertEquals("UserApis type " + row[0], row[3], request.getHeaders().get("Api-Version"));
        }
        // Impressions are the one call queued behind the others.
        assertEquals(Request.Priority.LOW, queued.get(4).getPriority());

        // Built from a JSON object, the request carries its entries.
        new UserApis(new JSONObject("{\"user_id\":\"1001\"}"), map("Username", "1001", "Password", "s1")).execute(2, IGNORE);
        // The request must send the entries of the JSON object as its body parameters, the same
        // way as the map-based constructor.
        assertEquals("1001", body(last()).get("user_id"));
    }

    @Test
    public void networkHelperSignsSortedParamsForPostAndTheUrlForGet() throws Exception {
        String url = "https://node.circle.example/myCircle/getTasks";
        // b is inserted before a, so the insertion order differs from the sorted order. The value
        // x/y checks that slashes are dropped from the signed text.
        Map<String, String> ba = new LinkedHashMap<>();
        ba.put("b", "2");
        ba.put("a", "x/y");
        Map<String, String> sent = post(new NetworkHelper(), url, ba, map("Username", "1001", "Password", "s1"));
        String session = sent.get("session");
        // The session is 64 lowercase hex characters and equals ButtonIdDigestHelper's digest of
        // the canonical text. For example, {b:2, a:x/y} becomes {"a":"xy","b":"2"} before it is
        // digested.
        assertTrue(session.matches("[0-9a-f]{64}"));
        // Keys sorted, values quoted, "/" dropped: the app's own digest of that text.
        assertEquals(new ButtonIdDigestHelper().getSession("{\"a\":\"xy\",\"b\":\"2\"}"), session);
        Map<String, String> ab = new LinkedHashMap<>();
        ab.put("a", "x/y");
        ab.put("b", "2");
        ab.put("imageCaption1", "left out");
        // The same pairs in a different insertion order, plus an imageCaption1 entry, give the
        // same session. So imageCaption1 is left out of the signed text, and order does not
        // matter.
        assertEquals(session, post(new NetworkHelper(), url, ab, new HashMap<>()).get("session"));
        ab.put("b", "3");
        assertNotEquals(session, post(new NetworkHelper(), url, ab, new HashMap<>()).get("session"));
        // With no parameters, the signed text is the empty string.
        assertEquals(new ButtonIdDigestHelper().getSession(""),
                post(new NetworkHelper(), url, new HashMap<>(), new HashMap<>()).get("session"));

        // GET signs the URL whatever the params.
        new NetworkHelper().stringRequest("t", Request.Method.GET, url, ba, new HashMap<>(), Request.Priority.HIGH, false, "t", IGNORE);
        // For GET the session is the digest of the URL itself, even though ba was passed as the
        // parameters.
        assertEquals(new ButtonIdDigestHelper().getSession(url), last().getHeaders().get("session"));

        // Basic credentials from Username/Password unless the caller gave Authorization.
        String basic = "Basic " + Base64.encodeToString("1001:s1".getBytes(), Base64.NO_WRAP);
        assertEquals(basic, sent.get("Authorization"));
        assertEquals("170", sent.get("Api-Version"));
        assertEquals("mycircle", sent.get("App-Type"));
        // An Authorization value given by the caller replaces the Basic header built from Username
        // and Password.
        assertEquals("Bearer t", post(new NetworkHelper(), url, ba,
                map("Username", "1001", "Password", "s1", "Authorization", "Bearer t")).get("Authorization"));
        new NetworkHelper().jsonObjectRequest(Request.Method.POST, url, new JSONObject(), Request.Priority.HIGH, false, "t", IGNORE,
                map("Username", "1001", "Password", "s1"));
        assertEquals(basic, last().getHeaders().get("Authorization"));
        // Logged out, the query string's credentials have empty ids.
        assertTrue(new GetHeadersHelper(context).getQueryString().startsWith("token="));
    }

    @Test
    public void raltevoHelperSignsParamsWithSlashesAndOnlyGetPostPut() throws Exception {
        // Unlike NetworkHelper, this helper keeps slashes in values and signs with Api-Version 70.
        String url = "https://node.circle.example/api/promotions?type=home";
        Map<String, String> params = new LinkedHashMap<>();
        params.put("url", "https://x.example/a");
        params.put("id", "21");
        Map<String, String> sent = post(new NetworkHelperRaltevo(), url, params, map("Username", "1001", "Password", "s1"));
        assertEquals(new ButtonIdDigestHelper().getSession("{\"id\":\"21\",\"url\":\"https://x.example/a\"}"), sent.get("session"));
        assertEquals("70", sent.get("Api-Version"));
        assertEquals("Basic " + Base64.encodeToString("1001:s1".getBytes(), Base64.NO_WRAP), sent.get("Authorization"));

        new NetworkHelperRaltevo().stringRequest("t", Request.Method.PUT, url, params, new HashMap<>(), Request.Priority.HIGH, false, "t", IGNORE);
        // PUT signs the parameters exactly as POST does, so the session matches the POST one.
        assertEquals(sent.get("session"), last().getHeaders().get("session"));
        new NetworkHelperRaltevo().stringRequest("t", Request.Method.GET, url, params, new HashMap<>(), Request.Priority.HIGH, false, "t", IGNORE);
        assertEquals(new ButtonIdDigestHelper().getSession(url), last().getHeaders().get("session"));
        new NetworkHelperRaltevo().stringRequest("t", Request.Method.DELETE, url, params, new HashMap<>(), Request.Priority.HIGH, false, "t", IGNORE);
        // DELETE gets no session header at all: only GET, POST and PUT are signed.
        assertFalse(last().getHeaders().containsKey("session"));
        new NetworkHelperRaltevo().cancelRequestAll();
        assertTrue(last().isCanceled());
    }

    /** getIsRecruiter: only the text "true" makes the stored access code stand in for the typed OTP. */
    @Test
    public void otpCheckSendsTheAccessCodeOnlyForRecruiters() throws Exception {
        SessionManager session = new SessionManager(context);
        session.setTempUserId("555");
        session.setRecruiterAccessCode("RLTV");
        // Each case is the stored isRecruiter text and the OTP expected in the request body.
        // "TRUE" in capitals counts as not a recruiter, so only the exact text "true" sends the
        // access code RLTV.
        String[][] cases = {{null, "4821"}, {"false", "4821"}, {"TRUE", "4821"}, {"true", "RLTV"}};
        for (String[] c : cases) {
            session.setIsRecruiter(c[0]);
            new NewRegistrationFlowHelper(context).verifyOTPApiHit("4821", 0);
            Request<?> request = last();
            assertRequest("isRecruiter " + c[0], "PUT", "https://api.example/api/users/555/otp", request);
            Map<String, String> body = body(request);
            assertEquals("isRecruiter " + c[0], c[1], body.get("otp"));
            assertEquals("0", body.get("otpAutoDetect"));
            // Unset session values go out as their defaults.
            assertEquals("0", body.get("registrationStatusId"));
            assertEquals("", body.get("deviceId"));
        }
        int before = queued.size();
        // A 3-character code is rejected before any request is built, so the number of recorded
        // requests stays the same.
        new NewRegistrationFlowHelper(context).verifyOTPApiHit("482", 0);
        assertEquals("a code under 4 characters is not sent", before, queued.size());
    }

    @Test
    public void codeRequestCarriesTheSelectedRegion() throws Exception {
        SessionManager session = new SessionManager(context);
        // The selected entry decides the region fields. Here that is United Kingdom, whose
        // extension is sent without its leading plus sign.
        session.setCountriesList("{\"responseCode\":1,\"countries\":["
                + "{\"id\":1,\"name\":\"India\",\"country_code\":\"IN\",\"extension\":\"+91\",\"selected\":false},"
                + "{\"id\":3,\"name\":\"United Kingdom\",\"country_code\":\"GB\",\"extension\":\"+44\",\"selected\":true}]}");
        session.setIsRecruiter("false");
        session.setRecruiterAccessCode("");
        new NewRegistrationFlowHelper(context).generateOTPApiHit("7912345678", "");
        Request<?> request = last();
        assertRequest("code request", "POST", "https://api.example/api/users", request);
        Map<String, String> body = body(request);
        assertEquals("7912345678", body.get("phoneNo"));
        assertEquals("3", body.get("countryId"));
        assertEquals("GB", body.get("countryCode"));
        assertEquals("44", body.get("countryExt"));
        assertEquals("false", body.get("isRecruiter"));
    }

    /**
     * Dispatches to whichever of the two helper types was passed in and sends a POST with the
     * given parameters and headers. It returns the headers of the request that was just queued.
     */
    private Map<String, String> post(Object helper, String url, Map<String, String> params, Map<String, String> headers) throws Exception {
        if (helper instanceof NetworkHelper) {
            ((NetworkHelper) helper).stringRequest("t", Request.Method.POST, url, params, headers, Request.Priority.HIGH, false, "t", IGNORE);
        } else {
            ((NetworkHelperRaltevo) helper).stringRequest("t", Request.Method.POST, url, params, headers, Request.Priority.HIGH, false, "t", IGNORE);
        }
        return last().getHeaders();
    }

    /**
     * Fails with a clear message when nothing was queued, instead of an index error.
     */
    private Request<?> last() {
        assertFalse("no request queued", queued.isEmpty());
        return queued.get(queued.size() - 1);
    }

    private static void assertRequest(String what, String method, String url, Request<?> request) {
        String[] methods = {"GET", "POST", "PUT", "DELETE"};
        // Volley's method constants are GET 0, POST 1, PUT 2 and DELETE 3, so they index the names
        // array directly.
        assertEquals(what, method + " " + url, methods[request.getMethod()] + " " + request.getUrl());
    }

    /**
     * Decodes the request's form-encoded body into a map. Splitting each pair at the first = keeps
     * any = inside a value, and a key with no = maps to the empty string.
     */
    private static Map<String, String> body(Request<?> request) throws Exception {
        Map<String, String> out = new HashMap<>();
        for (String pair : new String(request.getBody(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return out;
    }

    /**
     * Reads the arguments as key-value pairs. An odd count fails with an index error on the last
     * key.
     */
    private static HashMap<String, String> map(String... kv) {
        HashMap<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }
}
