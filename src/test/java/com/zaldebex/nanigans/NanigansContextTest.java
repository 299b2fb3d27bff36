/*
 * Tests the extension's context under Robolectric against a loopback endpoint. Before each test,
 * nanigans.url points at the endpoint, the extension is initialized, and a context is created with
 * a fresh activity. After each test, context, extension and endpoint are closed and the property
 * cleared. Tests call the context either through its function map, as ActionScript would, or
 * through trackNanigansEvent directly. That method's Future yields the sent URL or null. Queries
 * recorded by the endpoint are decoded into maps for the assertions.
 */
package com.zaldebex.nanigans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import endpoint.NanigansEndpoint;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NanigansContextTest {
    private NanigansEndpoint endpoint;
    private NanigansExtension extension;
    private NanigansContext context;
    /**
     * Replaced by each startContext call.
     */
    private Activity activity;

    @Before
    public void startHost() throws Exception {
        endpoint = new NanigansEndpoint();
        System.setProperty("nanigans.url", endpoint.url());
        extension = new NanigansExtension();
        extension.initialize();
        context = (NanigansContext) startContext();
    }

    /**
     * Follows the host's order: create, set the activity, then call getFunctions once; its map is
     * discarded.
     */
    private FREContext startContext() {
        FREContext created = extension.createContext("");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        created.setActivity(activity);
        created.getFunctions();
        return created;
    }

    @After
    public void disposeHost() {
        context.dispose();
        extension.dispose();
        endpoint.close();
        System.clearProperty("nanigans.url");
    }

    /**
     * An unknown function name makes the map lookup return null and the call throw.
     */
    private FREObject call(String function, String... args) {
        FREObject[] objects = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            objects[i] = FREObject.newObject(args[i]);
        }
        return context.getFunctions().get(function).call(context, objects);
    }

    /**
     * Waits up to 10 s for count queries, then asserts exactly count arrived; a query arriving
     * after the return goes unseen.
     */
    private List<String> awaitQueries(int count) throws Exception {
        List<String> queries = endpoint.await(count, 10000);
        assertEquals(count, queries.size());
        return queries;
    }

    /**
     * Splits at the first '=' only and URL-decodes the value, so "name=coins+pack" gives name =
     * "coins pack". A pair without '=' throws, and a repeated name keeps its last value.
     */
    private static Map<String, String> params(String query) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(nameValue[0], URLDecoder.decode(nameValue[1], "UTF-8"));
        }
        return params;
    }

    /**
     * Blocks until the send finishes; a null result, as for blank events, would throw here.
     */
    private static Map<String, String> sent(Future<String> result) throws Exception {
        String url = result.get();
        return params(url.substring(url.indexOf('?') + 1));
    }

    /**
     * Sends for user u1 with name launch, varying only the type.
     */
    private Map<String, String> send(String type) throws Exception {
        return sent(context.trackNanigansEvent("u1", type, "launch"));
    }

    @Test
    public void loadOffersTheFunctionsAndKeepsTheApplicationContextUntilDispose() {
        assertEquals(new HashSet<>(Arrays.asList("setFbAppId", "trackNanigansEvent", "trackNanigansEventWithValue")),
                context.getFunctions().keySet());
        // After both disposals appContext is null. Yet a context created from the disposed
        // extension, without initialize(), sets extensionContext and appContext again; this test
        // reassigns context so that @After disposes the new one.
        assertSame(activity.getApplicationContext(), NanigansExtension.appContext);

        context.dispose();
        extension.dispose();
        assertNull(NanigansExtension.appContext);

        context = (NanigansContext) startContext();
        assertSame(context, NanigansExtension.extensionContext);
        assertNotNull(NanigansExtension.appContext);
    }

    @Test
    public void trackNanigansEventSendsTheEventWithTheAppIdSet() throws Exception {
        // setFbAppId answers null, and its id rides on later events as fb_app_id.
        assertNull(call("setFbAppId", "fb-123"));
        assertNull(call("trackNanigansEvent", "user42", "purchase", "coins pack"));

        Map<String, String> sent = params(awaitQueries(1).get(0));
        assertEquals("purchase", sent.get("type"));
        assertEquals("coins pack", sent.get("name"));
        assertEquals("user42", sent.get("user_id"));
        assertEquals("fb-123", sent.get("fb_app_id"));
        // Without a caller-given unique, 32 lowercase hex characters are sent.
        assertTrue(sent.get("unique").matches("[0-9a-f]{32}"));
        assertNotNull(sent.get("nan_hash"));
        assertNotNull(sent.get("nan_tz"));
        assertEquals("35", sent.get("nan_os"));
        assertEquals("and", sent.get("nan_dt"));
        assertEquals("1.0", sent.get("avers"));
        assertFalse(sent.containsKey("value"));
    }

    @Test
    public void trackNanigansEventWithValueSendsTheValue() throws Exception {
        // The value string passes through unchanged, 4.99 in, 4.99 out.
        call("trackNanigansEventWithValue", "user42", "purchase", "coins", "4.99");

        Map<String, String> sent = params(awaitQueries(1).get(0));
        assertEquals("coins", sent.get("name"));
        assertEquals("4.99", sent.get("value"));
    }

    @Test
    public void javaCallerGetsTheUrlWithIndexedValuesAndItsOwnUnique() throws Exception {
        // A two-value parameter becomes tag[0] and tag[1]. A caller's unique replaces the
        // generated one, and the trailing null parameter is skipped. The Future's URL equals the
        // endpoint URL plus the received query, so it is exactly what was sent.
        Future<String> result = context.trackNanigansEvent("user42", "purchase", "coins",
                context.new NanigansEventParameter("tag", "gold", "silver"),
                context.new NanigansEventParameter("unique", "order-9"),
                null);

        String url = result.get();
        assertEquals(endpoint.url() + awaitQueries(1).get(0), url);
        assertTrue(url.contains("?tag[0]=gold&tag[1]=silver&unique=order-9&"));
        assertEquals("order-9", sent(result).get("unique"));
    }

    @Test
    public void blankTypeOrNameSendsNothingYetTheHashIsStoredAndReused() throws Exception {
        // A whitespace type or a null name sends nothing and yields null. Even so, nan_hash is
        // already stored in nanTrackingPrefs, and both later sends carry that same value.
        assertNull(context.trackNanigansEvent("u1", " ", "launch").get());
        assertNull(context.trackNanigansEvent("u1", "visit", null).get());
        assertTrue(endpoint.queries().isEmpty());

        String stored = activity.getSharedPreferences("nanTrackingPrefs", Context.MODE_PRIVATE)
                .getString("nan_hash", null);
        assertNotNull(stored);
        assertEquals(stored, send("visit").get("nan_hash"));
        assertEquals(stored, send("visit").get("nan_hash"));
    }

    @Test
    public void concurrentFirstEventsShareOneHash() throws Exception {
        // All three sends start before any finishes, so the check fails if concurrent first events
        // create separate hashes.
        Future<String> first = context.trackNanigansEvent("u1", "install", "launch");
        Future<String> second = context.trackNanigansEvent("u1", "visit", "lobby");
        Future<String> third = context.trackNanigansEvent("u1", "purchase", "coins");
        String hash = sent(first).get("nan_hash");
        assertEquals(hash, sent(second).get("nan_hash"));
        assertEquals(hash, sent(third).get("nan_hash"));
    }

    @Test
    public void attributionIdGoesWithInstallAndVisitOnlyWhenTheProviderAnswers() throws Exception {
        // With no provider registered, fb_attr_id is omitted. Once the provider answers, it goes
        // with install and visit in any letter case, never with purchase.
        assertFalse(send("install").containsKey("fb_attr_id"));

        Robolectric.setupContentProvider(AttributionProvider.class, "com.facebook.katana.provider.AttributionIdProvider");
        assertEquals("attr-7", send("INSTALL").get("fb_attr_id"));
        assertEquals("attr-7", send("Visit").get("fb_attr_id"));
        assertFalse(send("purchase").containsKey("fb_attr_id"));
    }

    @Test
    public void deviceIdGoesOnlyWhenReadPhoneStateIsGranted() throws Exception {
        Application application = (Application) NanigansExtension.appContext;
        // The device id is set but is sent as nan_did only after READ_PHONE_STATE is granted.
        shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("imei-1");
        assertFalse(send("purchase").containsKey("nan_did"));

        shadowOf(application).grantPermissions("android.permission.READ_PHONE_STATE");
        assertEquals("imei-1", send("purchase").get("nan_did"));
    }

    @Test
    public void functionsWithTooFewArgumentsReturnNullAndSendNothing() throws Exception {
        call("setFbAppId", "fb-1");
        // Calls short of arguments return null and change nothing: the app id stays fb-1, and the
        // single query counted is the send below.
        assertNull(call("setFbAppId"));
        assertNull(call("trackNanigansEvent", "user42", "purchase"));
        assertNull(call("trackNanigansEventWithValue", "user42", "purchase", "coins"));

        assertEquals("fb-1", send("purchase").get("fb_app_id"));
        assertEquals(1, endpoint.queries().size());
    }

    /**
     * Answers any query with one row whose aid column holds attr-7; the other operations do
     * nothing.
     */
    public static class AttributionProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"aid"});
            cursor.addRow(new Object[]{"attr-7"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
