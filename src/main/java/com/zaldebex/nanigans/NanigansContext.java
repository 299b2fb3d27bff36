/*
 * Exposes three functions to an AIR native extension that record named events by sending an HTTP
 * GET to a tracking endpoint. getFunctions maps the function names to inner FREFunction classes
 * and stores the application context in NanigansExtension.appContext, which every request later
 * uses. SetFBId stores an app id in a static field. The two tracking functions convert their AIR
 * arguments to strings and call trackNanigansEvent, which submits a callable to a shared thread
 * pool. The callable gathers device identifiers, a persisted hash and optional attribution data,
 * checks type and name, builds the query string and reads the response, yielding the request URL
 * or null through the returned Future.
 */
package com.zaldebex.nanigans;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class NanigansContext extends FREContext {

    /**
     * Shared by all contexts: SetFBId writes it and each request reads it when its callable runs,
     * so events sent before setFbAppId is called carry the initial value.
     */
    private static String FB_APP_ID="";
    /**
     * A cached pool reuses an idle thread or starts a new one for each submit, so several requests
     * can run at once, which is why the hash creation below is locked.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * Sent as the avers parameter; Double.toString renders it as 1.0.
     */
    private static final double CLIENT_VERSION = 1.0;

    @Override
    public void dispose() {
    }

    @Override
    public Map<String, FREFunction> getFunctions() {
        Map<String, FREFunction> functionMap=null;

        // If any step throws, the error is logged and the map built so far (or null) is returned.
        try{
            Log.d(NanigansExtension.TAG, "NativeWarningsContext GetFunctions()");

            functionMap = new HashMap<String, FREFunction>();
            functionMap.put("setFbAppId", new SetFBId());
            functionMap.put("trackNanigansEvent", new TrackNanigansEvent());
            functionMap.put("trackNanigansEventWithValue", new TrackNanigansEventWithValue());

            // Set the static appcontext for the extension
            if(NanigansExtension.appContext == null) {
                // Only the first context to fetch its functions sets this; trackNanigansEvent
                // hands this value to each request, so tracking depends on getFunctions having
                // run.
                NanigansExtension.appContext = this.getActivity().getApplicationContext();
            }

        }catch(Exception e){
            Log.e(NanigansExtension.TAG, e.getMessage());
        }

        return functionMap;
    }


    /**
     * Wraps one string as a parameter named value; a null value becomes a one-element array
     * holding null, which the filter in call() drops, so the event is sent without it.
     */
    public Future<String> trackNanigansEvent(String uid, String type, String name, String value) {
        return trackNanigansEvent(uid, type, name, new NanigansEventParameter("value", value ));
    }

    /**
     * Sends the event to Nanigans on a background thread.
     */
    public Future<String> trackNanigansEvent(final String uid, final String type, final String name, final NanigansEventParameter... eventParameter) {

        // Runs on a pool thread and returns the full request URL once the response is read, or
        // null when type or name is blank or any request step throws.
        class RequestCallable implements Callable<String> {
            /**
             * The application context captured at submit time; used for the content resolver, the
             * permission check, the telephony service and the preferences.
             */
            private final Context context;

            RequestCallable(Context context) {
                this.context = context;
            }
            public String call() throws Exception {

                String androidId = null;
                try {
                    // A failure leaves androidId null, so nan_aid is omitted instead of stopping
                    // the event.
                    androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
                } catch (Exception e) { e.printStackTrace(); }

                String imei = null;
                try {
                    // The device ID is read only when READ_PHONE_STATE is granted, otherwise
                    // nan_did is left out.
                    if(context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                        TelephonyManager tp = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        imei =  tp.getDeviceId();
                    }
                } catch (Exception e) { }

                String timeZone = null;
                try {
                    // Short name of the default zone in standard time, with daylight saving not
                    // applied; on failure it stays null and nan_tz is omitted.
                    timeZone = Calendar.getInstance().getTimeZone().getDisplayName(false, TimeZone.SHORT);
                } catch (Exception e) {}

                // nan_hash is created once and then reused across launches; commit() writes
                // synchronously on this background thread, under a lock so that concurrent first
                // events share one hash.
                String nanHash;
                synchronized (NanigansContext.class) {
                    SharedPreferences trackSharedPref = context.getSharedPreferences("nanTrackingPrefs", Context.MODE_PRIVATE);
                    nanHash = trackSharedPref.getString("nan_hash", null);
                    if(nanHash == null) {
                        // generate and persist a new device hash
                        nanHash = UUID.randomUUID().toString().replaceAll("-", "");

                        SharedPreferences.Editor editor = trackSharedPref.edit();
                        editor.putString("nan_hash", nanHash);
                        editor.commit();
                    }
                }

                // Whitespace counts as missing: "  ".trim() has length 0, so the callable returns
                // null without sending anything, though the hash above already exists by then.
                if(type == null || type.trim().length() == 0) {
                    System.out.println("TRACK EVENT ERROR: type required");
                    return null;
                }

                if(name == null || name.trim().length() == 0) {
                    System.out.println("TRACK EVENT ERROR: name required");
                    return null;
                }


                String attribution=null;

                // Attribution is looked up only for install and visit events, compared ignoring
                // case, so "Install" also qualifies.
                if(type.equalsIgnoreCase("install") || type.equalsIgnoreCase("visit")) {
                    Cursor fbQueryCursor = null;
                    try {
                        fbQueryCursor = NanigansExtension.appContext.getContentResolver().query(Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider"),
                                new String[]{"aid"}, null, null, null);

                        // Only the aid column of the first row is read; a missing provider, an
                        // empty cursor or an exception leaves attribution null, so fb_attr_id is
                        // omitted.
                        if ((fbQueryCursor != null) && (fbQueryCursor.moveToFirst())) {
                            attribution = fbQueryCursor.getString(fbQueryCursor.getColumnIndex("aid"));
                            // An empty aid is only logged; because it is non-null it is still sent
                            // as fb_attr_id.
                            if(attribution==null || attribution.trim().length() == 0) {
                                System.out.println("TRACK EVENT : attribution is null/empty?!");
                            }
                        } else {
                            System.out.println("TRACK EVENT ERROR: attribution id could not be found?!");
                        }
                    } catch(Exception e) {
                        System.out.println("Error getting FB attribution id!");
                        e.printStackTrace();
                    } finally {
                        if (fbQueryCursor != null) { fbQueryCursor.close(); }
                    }
                }

                // The initial capacity is a sizing hint only; the list grows past it as the fixed
                // parameters are added.
                List<NanigansEventParameter> allParams = new ArrayList<NanigansEventParameter>(6+(eventParameter == null ? 0: eventParameter.length));

                boolean hasUnique = false;

                // verify the user-supplied stuff
                if(eventParameter != null) {
                    for (NanigansEventParameter param : eventParameter) {
                        // A parameter is skipped whole if its name or value array is null or any
                        // element is null, e.g. values {"a", null}; Arrays.asList views the array
                        // so contains(null) checks each element.
                        if (param != null && param.name != null && param.value != null && !Arrays.asList(param.value).contains(null)) {
                            allParams.add(param);

                            if(!hasUnique) {
                                hasUnique = param.name.equals("unique");
                            }

                        }
                    }
                }

                // A caller-supplied unique suppresses the generated one; otherwise each event gets
                // a fresh 32-character value.
                if(!hasUnique) {
                    allParams.add(new NanigansEventParameter("unique", UUID.randomUUID().toString().replaceAll("-", "")));
                }

                // auto-supplied stuff
                if (androidId != null) { allParams.add(new NanigansEventParameter("nan_aid", androidId)); }
                if (imei != null) { allParams.add(new NanigansEventParameter("nan_did", imei)); }
                if (timeZone != null) { allParams.add(new NanigansEventParameter("nan_tz", timeZone)); }
                // Caller parameters come first and these fixed ones follow in this order, which is
                // also their order in the query string; nan_os is the numeric SDK level.
                allParams.add(new NanigansEventParameter("nan_os", Integer.toString(Build.VERSION.SDK_INT)));
                allParams.add(new NanigansEventParameter("nan_dt", "and"));
                allParams.add(new NanigansEventParameter("type", type));
                allParams.add(new NanigansEventParameter("fb_app_id", NanigansContext.FB_APP_ID));
                if(attribution != null) {
                    allParams.add(new NanigansEventParameter("fb_attr_id", attribution));
                }
                // uid is optional; a null uid omits user_id.
                if(uid != null) {
                    allParams.add(new NanigansEventParameter("user_id", uid));
                }
                allParams.add(new NanigansEventParameter("name", name));
                allParams.add(new NanigansEventParameter("nan_hash", nanHash));
                allParams.add(new NanigansEventParameter("avers", Double.toString(CLIENT_VERSION)));

                InputStream is = null;
                ByteArrayOutputStream baos = null;

                try {

                    StringBuilder url = null;

                    for (NanigansEventParameter param : allParams) {
                        if (param != null && param.name != null && param.value != null) {

                            if (url == null) {
                                // The base comes from the nanigans.url system property when set,
                                // otherwise the default, which ends in ? so the first pair follows
                                // it directly; each later parameter is preceded by &.
                                url = new StringBuilder(System.getProperty("nanigans.url", "https://api.nanigans.com/mobile.php?"));
                            } else {
                                url.append("&");
                            }

                            // One value gives name=value, while several are indexed, e.g. tags
                            // with {"a","b"} gives tags[0]=a&tags[1]=b; values are URL-encoded as
                            // UTF-8 but names are appended as they are.
                            if (param.value.length == 1) {
                                url.append(param.name).append("=").append(URLEncoder.encode(param.value[0], "UTF-8"));
                            } else {
                                for (int i = 0; i < param.value.length; i++) {

                                    if (i != 0) { url.append("&"); }

                                    url.append(param.name).append("[").append(i).append("]=").append(
                                            URLEncoder.encode(param.value[i], "UTF-8")
                                    );
                                }
                            }
                        }
                    }

                    is = new URL(url.toString()).openStream();
                    // The body is buffered in 1 KB reads only so it can be logged; the result is
                    // the request URL, not the body.
                    baos = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int read;
                    while ((read = is.read(buf)) != -1) {
                        baos.write(buf, 0, read);
                    }

                    System.out.println("TRACK EVENT REQUEST " + url.toString() + ",RESPONSE: " + baos.toString("UTF-8"));

                    return url.toString();

                } catch (Exception err) {
                    // Any network or encoding failure is printed and falls through to return null.
                    err.printStackTrace();
                } finally {
                    // Streams are closed quietly, so a close failure does not change the result.
                    if (is != null) { try { is.close(); } catch (Exception err) { } }
                    if (baos != null) { try { baos.close(); } catch (Exception err) { } }
                }

                return null;
            }
        }

        // The Future lets callers wait for the URL, though the AIR functions below discard it and
        // return at once.
        return executorService.submit(new RequestCallable(NanigansExtension.appContext));
    }


    /**
     * Non-static inner class, so each instance needs an enclosing NanigansContext, which reads the
     * private fields directly; value keeps the varargs array, so one string yields a one-element
     * array.
     */
    public class NanigansEventParameter {
        private final String name;
        private final String[] value;

        public NanigansEventParameter(String name, String... value) {
            this.name = name;
            this.value = value;
        }

    }


    /**
     * Stores the first argument as the app id; a failure such as a missing argument is logged and
     * null is returned to AIR.
     */
    public class SetFBId implements FREFunction{
        @Override
        public FREObject call(FREContext context, FREObject[] args) {
            try{
                Log.d(NanigansExtension.TAG, "SetFBId");
                NanigansContext.FB_APP_ID = args[0].getAsString();
            }catch(Exception e){
                Log.d(NanigansExtension.TAG, e.getMessage());
            }
            return null;
        }
    }

    /**
     * Expects uid, type and name; no extra parameters are passed, so only the generated unique and
     * the fixed fields are sent.
     */
    public class TrackNanigansEvent implements FREFunction{
        @Override
        public FREObject call(FREContext context, FREObject[] args) {
            try {
                Log.d(NanigansExtension.TAG, "TrackNanigansEvent");
                String uid = args[0].getAsString();
                String type =   args[1].getAsString();
                String name =   args[2].getAsString();

                trackNanigansEvent(uid, type, name);

            }catch(Exception e){
                Log.d(NanigansExtension.TAG, e.getMessage());
            }
            return null;
        }
    }

    /**
     * Like TrackNanigansEvent, with a fourth argument sent as the value parameter.
     */
    public class TrackNanigansEventWithValue implements FREFunction{
        @Override
        public FREObject call(FREContext context, FREObject[] args) {
            try {
                Log.d(NanigansExtension.TAG, "TrackNanigansEventWithValue");
                String uid = args[0].getAsString();
                String type =   args[1].getAsString();
                String name =   args[2].getAsString();
                String value =   args[3].getAsString();

                trackNanigansEvent(uid, type, name, value);

            }catch(Exception e){
                Log.d(NanigansExtension.TAG, e.getMessage());
            }
            return null;
        }
    }
}
