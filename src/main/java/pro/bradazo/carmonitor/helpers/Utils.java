/*
 * Gathers static helpers used across the app: lenient number parsing that falls back to zero,
 * conversion between hex-led fault codes and their letter-prefixed readable form, bitmap effects,
 * sharing and store intents, keyboard and view helpers, and phone number checks. The connection
 * helpers form a chain. sendConnectionIntentByReason asks getOptimalFrequency and
 * getOptimalDuration for values, built from the last stored activity type in preferences and from
 * learned connection counts in the app config. It then packs them into a START_CONNECTION_ATTEMPT
 * intent and emits it through the local broadcast manager. Stopping uses the same broadcast
 * channel, but delivers synchronously.
 */
package pro.bradazo.carmonitor.helpers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Pattern;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.connection.ConnectionManager;
import pro.bradazo.carmonitor.helpers.log.Log;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();
    private static char[] hexChar = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * True for any non-null string with at least one character, so a whitespace-only string also
     * counts as valid.
     */
    public static boolean checkIsValidString(String string) {
        return string != null && !string.isEmpty();
    }

    /**
     * Any non-Number, including null, gives 0; intValue truncates toward zero, so 3.9 gives 3 and
     * -3.9 gives -3.
     */
    public static int numberToInt(Object o) {
        return o instanceof Number ? ((Number) o).intValue() : 0;
    }

    public static double numberToDouble(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : 0.0d;
    }

    /**
     * Null, empty and unparsable input all collapse to 0, so a caller cannot tell a real zero from
     * a failure.
     */
    public static float parseFloat(String s) {
        if (s == null || s.equals("")) {
            return 0.0f;
        }
        // A comma becomes a dot so locale-formatted input like "3,5" parses as 3.5; "1,234,5"
        // turns into "1.234.5", which fails and returns 0.
        s = s.replace(',', '.');
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException e) {
            Log.e(TAG, "parseFloat(): ", e);
            return 0.0f;
        }
    }

    /**
     * Same rules as parseFloat at double precision, including the comma-to-dot replacement.
     */
    public static double parseDouble(String s) {
        if (s == null || s.equals("")) {
            return 0.0d;
        }
        s = s.replace(',', '.');
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            Log.e(TAG, "parseDouble(): ", e);
            return 0.0d;
        }
    }

    /**
     * No comma replacement here, so "1,000" fails and returns 0; values beyond the long range also
     * throw and give 0 instead of being clamped.
     */
    public static long parseLong(String s) {
        if (s == null || s.equals("")) {
            return 0;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            Log.e(TAG, "parseLong(): ", e);
            return 0;
        }
    }

    /**
     * Integer.parseInt does not trim, so " 12" or "12.0" is rejected and yields 0, as does any
     * value beyond the int range.
     */
    public static int parseInt(String s) {
        if (s == null || s.equals("")) {
            return 0;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            Log.e(TAG, "parseInt(): ", e);
            return 0;
        }
    }

    /**
     * Heap figures come from Runtime and native heap from Debug, each divided by 1024*1024 and
     * printed with two decimals; alloc is total minus free, so 48 MB total with 16 MB free shows
     * alloc 32.00Mb.
     */
    public static void logMemory() {
        final double MB = 1024.0 * 1024.0;
        double total = Runtime.getRuntime().totalMemory() / MB;
        double alloc = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / MB;
        double limit = Runtime.getRuntime().maxMemory() / MB;
        double ntv = (Debug.getNativeHeapAllocatedSize()) / MB;

        Log.d(Constants.TAG, "Memory usage:\n"
                + "\talloc: " + String.format("%.2f", alloc) + "Mb" + "\n"
                + "\ttotal: " + String.format("%.2f", total) + "Mb" + "\n"
                + "\tlimit: " + String.format("%.2f", limit) + "Mb" + "\n"
                + "\tnative: " + String.format("%.2f", ntv) + "Mb" + "\n");
    }

    /**
     * Scans the running services reported by ActivityManager for one whose class name equals the
     * given class's fully qualified name; Integer.MAX_VALUE puts no cap on the list length.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Names a DetectedActivity type for logs; any unlisted code, including ON_BICYCLE and the -1
     * used when no activity is stored, gives "NO_TYPE".
     */
    public static String detectedActivityToString(int activity) {
        return activity == DetectedActivity.IN_VEHICLE ? "IN_VEHICLE"
                : activity == DetectedActivity.ON_FOOT ? "ON_FOOT"
                : activity == DetectedActivity.STILL ? "STILL"
                : activity == DetectedActivity.UNKNOWN ? "UNKNOWN"
                : activity == DetectedActivity.TILTING ? "TILTING"
                : activity == DetectedActivity.WALKING ? "WALKING"
                : activity == DetectedActivity.RUNNING ? "RUNNING"
                : "NO_TYPE";
    }

    /**
     * Each run of four hex digits selects P, C, B or U in that order, and the position within the
     * run gives 0 to 3, so '5' is the second of the C run and gives "C1"; lowercase letters and
     * any other character give "X3".
     */
    private static String getCategorizedPrefix(char firstSymbol) {
        return firstSymbol == '0' ? "P0" :
                firstSymbol == '1' ? "P1" :
                        firstSymbol == '2' ? "P2" :
                                firstSymbol == '3' ? "P3" :

                                        firstSymbol == '4' ? "C0" :

                                                firstSymbol == '5' ? "C1" :

                                                        firstSymbol == '6' ? "C2" :

                                                                firstSymbol == '7' ? "C3" :

                                                                        firstSymbol == '8' ? "B0" :

                                                                                firstSymbol == '9' ? "B1" :

                                                                                        firstSymbol == 'A' ? "B2" :

                                                                                                firstSymbol == 'B' ? "B3" :

                                                                                                        firstSymbol == 'C' ? "U0" :

                                                                                                                firstSymbol == 'D' ? "U1" :

                                                                                                                        firstSymbol == 'E' ? "U2" :

                                                                                                                                firstSymbol == 'F' ? "U3" :

                                                                                                                                        "X3";
    }

    /**
     * Example: "0133" becomes "P0" + "133" = "P0133", and "C123" becomes "U0123"; an empty string
     * throws because charAt(0) has no character.
     */
    public static String getCategorizedDTC(String code) {
        return getCategorizedPrefix(code.charAt(0)) + code.substring(1);
    }

    /**
     * Inverse of getCategorizedDTC: the first two characters map back to one hex digit, so "U0123"
     * gives "C123"; input shorter than two characters throws from substring.
     */
    public static String faultCodeFromReadable(String code) {
        return faultTypeFromReadable(code.substring(0, 2)) + code.substring(2);
    }

    /**
     * Matching is exact and case-sensitive, so "p0" is unlisted; unlisted prefixes return the
     * two-character "X3", not a single digit, and the rebuilt code then grows by one character.
     */
    public static String faultTypeFromReadable(String type) {
        return type.equals("P0") ? "0" :
                type.equals("P1") ? "1" :
                        type.equals("P2") ? "2" :
                                type.equals("P3") ? "3" :

                                        type.equals("C0") ? "4" :

                                                type.equals("C1") ? "5" :

                                                        type.equals("C2") ? "6" :

                                                                type.equals("C3") ? "7" :

                                                                        type.equals("B0") ? "8" :

                                                                                type.equals("B1") ? "9" :

                                                                                        type.equals("B2") ? "A" :

                                                                                                type.equals("B3") ? "B" :

                                                                                                        type.equals("U0") ? "C" :

                                                                                                                type.equals("U1") ? "D" :

                                                                                                                        type.equals("U2") ? "E" :

                                                                                                                                type.equals("U3") ? "F" :

                                                                                                                                        "X3";
    }

    /**
     * Sums each ARGB channel over every pixel via getPixel, then divides by the pixel count with
     * integer division, so each mean is truncated; a 2x1 bitmap with red 255 and red 0 gives red
     * 127.
     */
    private static int getAverageColor(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int a = 0, r = 0, g = 0, b = 0;

        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                int c = bitmap.getPixel(i, j);

                a += Color.alpha(c);
                r += Color.red(c);
                g += Color.green(c);
                b += Color.blue(c);
            }
        }

        int cnt = height * width;

        return Color.argb(a / cnt, r / cnt, g / cnt, b / cnt);
    }

    /**
     * The output is 96 px larger than the source in each dimension, and the mask is drawn at (0,
     * 0). extractAlpha with a blur mask returns a widened alpha mask and writes its placement
     * relative to the source into offsetXY. The red glow is drawn first so the source stays on top
     * of it.
     */
    public static Bitmap getHighlightBitmap(@DrawableRes int drawableRes) {
        // Decoded fresh from the app's resources on each call, so every call returns a new bitmap
        // for the caller to own.
        Bitmap src = BitmapFactory.decodeResource(BradazoApp.getInstance().getResources(), drawableRes);

        Bitmap bmOut = Bitmap.createBitmap(src.getWidth() + 96, src.getHeight() + 96, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bmOut);

        // Wipes the new ARGB_8888 bitmap to fully transparent, so only the glow and the source end
        // up visible.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        Paint ptBlur = new Paint();
        // SOLID blur keeps the opaque shape fully drawn and adds a soft fringe of radius 25 around
        // it.
        ptBlur.setMaskFilter(new BlurMaskFilter(25, BlurMaskFilter.Blur.SOLID));
        int[] offsetXY = new int[2];
        Bitmap bmAlpha = src.extractAlpha(ptBlur, offsetXY);
        Paint ptAlphaColor = new Paint();
        ptAlphaColor.setColor(0xFFFF0000);
        // The mask holds alpha only, so the paint's red color tints it into a red glow.
        canvas.drawBitmap(bmAlpha, 0, 0, ptAlphaColor);
        // The mask is needed only for this one draw, so its pixel memory is released at once.
        bmAlpha.recycle();

        // offsetXY is negative when the mask reaches past the source, so negating it shifts the
        // source right and down into its glow; an offset of (-25, -25) would place the source at
        // (25, 25).
        canvas.drawBitmap(src, -offsetXY[0], -offsetXY[1], null);

        return bmOut;
    }

    /**
     * True only when the preference asks not to connect on Wi-Fi and Wi-Fi is connected; the
     * preference counts as on when it was never set, and when it is off the result is false.
     */
    public static boolean canNotToConnect(Context context) {
        final String NOT_CONNECT_WHEN_WIFI_KEY = context.getString(R.string.prefKeyNotConnectWhenWifi);
        final SharedPreferences PREFERENCES = BradazoApp.getPreferences();

        if (PREFERENCES.getBoolean(NOT_CONNECT_WHEN_WIFI_KEY, true)) {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null NetworkInfo, as on a device without Wi-Fi, counts as not connected.
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return mWifi != null && mWifi.isConnected();
        }
        return false;
    }

    /**
     * Every call points at the same tmp.png in the img folder, so each export overwrites the
     * previous one.
     */
    public static File getTmpImgFile() {
        return new File(BradazoApp.getBradazoFolder("img"), "tmp.png");
    }

    /**
     * Must be called on the UI thread, because the drawing cache is turned on and read right away.
     * Only the PNG write waits for a subscriber; it runs on the io scheduler and delivers results
     * on the main thread.
     */
    public static Observable<Void> getViewToPNGObservable(View view) {
        view.setDrawingCacheEnabled(true);

        Bitmap b = view.getDrawingCache();
        Observable<Void> observable = Observable.create(subscriber -> {
            try {
                File f = getTmpImgFile();
                // An existing file is reused; FileOutputStream truncates it, so the old image is
                // replaced.
                if (f.exists() || f.createNewFile()) {
                    FileOutputStream fos = new FileOutputStream(f);
                    try {
                        // PNG is lossless, so the quality value 80 does not change the output.
                        b.compress(Bitmap.CompressFormat.PNG, 80, fos);
                        // Emits one null item as the done signal; onCompleted is not called here,
                        // so subscribers react in onNext.
                        subscriber.onNext(null);
                    } finally {
                        fos.close();
                        // Disabling the cache is posted back to the view's thread rather than run
                        // on the io thread; it happens after the stream closes, whether or not
                        // compress succeeded.
                        view.post(() -> view.setDrawingCacheEnabled(false));
                    }
                } else {
                    subscriber.onError(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                subscriber.onError(e);
            }
        });
        return observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Both branches use ACTION_SEND. With a file, it is attached as EXTRA_STREAM through a file
     * Uri with PNG type; otherwise the type is plain text. The text extra is added either way.
     */
    public static Intent getSharingIntent(File png, String text) {
        Intent sharingIntent;
        if (png != null) {
            sharingIntent = new Intent(Intent.ACTION_SEND);
            String type = "image/png";
            sharingIntent.setType(type);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png));
        } else {
            sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
        }
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        return sharingIntent;
    }

    /**
     * Text-only share, taking the null-file branch of the two-argument version.
     */
    public static Intent getSharingIntent(String text) {
        return getSharingIntent(null, text);
    }

    /**
     * Applies only after 20 or more recorded connections. The initial value is scaled by
     * maxConnectionCount / (countAtCurrentTime + 1) and clamped to between 5 and maximalFrequency.
     * Example: initial 10, max count 11 and current count 1 give ratio 5.5 and 55, which stays
     * under 60; a current count of 21 gives ratio 0.5 and 5.
     */
    private static long getOptimalFrequency(long initialFrequency, long maximalFrequency) {
        if (BradazoApp.getConfig().loadConnectionCount() >= 20) {

            int maxConnectionCount = BradazoApp.getConfig().loadMaxConnectionCount();
            int connectionCountAtCurrentTime = BradazoApp.getConfig().loadConnectionCountAtCurrentTime();

            // The +1 keeps the divisor at least 1 when the current count is zero; 1. forces
            // floating-point division.
            double ratio = 1. * maxConnectionCount / (connectionCountAtCurrentTime + 1);
            long smartFrequency = (long) ((double) initialFrequency * ratio);

            // The lower bound is applied last, so even a maximalFrequency below 5 would still
            // yield 5.
            smartFrequency = Math.max(Math.min(smartFrequency, maximalFrequency), 5);
            initialFrequency = smartFrequency;
        }

        return initialFrequency;
    }

    /**
     * Below 20 connections, fixed defaults apply: 10 in a vehicle and 15 for every other type.
     * Once learned, a vehicle scales from 5 capped at 30, and every other type scales from 10
     * capped at 60.
     */
    private static long getFrequencyByActivity(int type) {
        boolean isLearntSystem = BradazoApp.getConfig().loadConnectionCount()
                >= 20;

        long frequency;
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                frequency = isLearntSystem ? getOptimalFrequency(5, 30) : 10;
                break;
            case DetectedActivity.ON_FOOT:
                frequency = isLearntSystem ? getOptimalFrequency(10, 60) : 15;
                break;
            case DetectedActivity.STILL:
                frequency = isLearntSystem ? getOptimalFrequency(10, 60) : 15;
                break;
            case DetectedActivity.TILTING:
                frequency = isLearntSystem ? getOptimalFrequency(10, 60) : 15;
                break;
            case DetectedActivity.UNKNOWN:
                frequency = isLearntSystem ? getOptimalFrequency(10, 60) : 15;
                break;
            default:
                frequency = isLearntSystem ? getOptimalFrequency(10, 60) : 15;
                break;
        }
        return frequency;
    }

    /**
     * Fixed values per activity: 1200 in a vehicle, 900 on foot, 1800 still, 300 for tilting or
     * unknown, and 480 for any other code, including the -1 stored when no activity is known.
     */
    private static long getDurationByActivity(int type) {
        long duration;
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                duration = 20 * 60;
                break;
            case DetectedActivity.ON_FOOT:
                duration = 15 * 60;
                break;
            case DetectedActivity.STILL:
                duration = 30 * 60;
                break;
            case DetectedActivity.TILTING:
                duration = 5 * 60;
                break;
            case DetectedActivity.UNKNOWN:
                duration = 5 * 60;
                break;
            default:
                duration = 8 * 60;
                break;
        }
        return duration;
    }

    /**
     * AR reads the last stored activity type, and -1 falls to the default branch. CONNECT_ONCE
     * gives 30. Every other reason behaves like the non-vehicle case: 15 before learning, or the
     * value scaled from 10 and capped at 60.
     */
    public static long getOptimalFrequency(ConnectionManager.ConnectionReason reason) {
        long frequency;
        if (reason == ConnectionManager.ConnectionReason.AR) {
            final int lastActivityType = BradazoApp.getPreferences().getInt("last_activity_type", -1);
            frequency = getFrequencyByActivity(lastActivityType);
        } else {
            boolean isLearntSystem = BradazoApp.getConfig().loadConnectionCount()
                    >= 20;
            frequency = reason == ConnectionManager.ConnectionReason.CONNECT_ONCE
                    ? 30
                    : isLearntSystem ? getOptimalFrequency(10, 60) : 15;
        }
        return frequency;
    }

    /**
     * Mirrors the frequency branching: AR uses the activity table, CONNECT_ONCE gives 30, and any
     * other reason gives 480.
     */
    public static long getOptimalDuration(ConnectionManager.ConnectionReason reason) {
        final long duration;
        if (reason == ConnectionManager.ConnectionReason.AR) {
            final int lastActivityType = BradazoApp.getPreferences().getInt("last_activity_type", -1);
            duration = getDurationByActivity(lastActivityType);
        } else {
            duration = reason == ConnectionManager.ConnectionReason.CONNECT_ONCE
                    ? 30
                    : 8 * 60;
        }
        return duration;
    }

    /**
     * Packs mac, frequency, duration and both flags as extras under fixed keys, which a receiver
     * must read by these exact names; ignoreDuration travels under the FORCE key.
     */
    private static Intent getConnectionIntentByReason(String mac, ConnectionManager.ConnectionReason reason, boolean ignoreDuration, boolean detectProtocolWithoutIgnitionClick) {
        final long frequency = getOptimalFrequency(reason);
        final long duration = getOptimalDuration(reason);

        Log.d(TAG, "sendConnectionIntentByReason(): " +
                "mac = " + mac + ", " +
                "reason = " + reason.name() + ", " +
                "frequency = " + frequency + ", " +
                "duration = " + duration + ", " +
                "ignoreOptimize = " + ignoreDuration + ", " +
                "detectProtocolWithoutIgnitionClick = " + detectProtocolWithoutIgnitionClick);

        Intent startIntent = new Intent(".BROADCAST_EVENT.START_CONNECTION_ATTEMPT");
        startIntent.putExtra("MAC", mac);
        startIntent.putExtra("FREQUENCY", frequency);
        startIntent.putExtra("DURATION", duration);
        startIntent.putExtra("FORCE", ignoreDuration);
        startIntent.putExtra("DETECT_PROTOCOL_WITHOUT_IGNITION_CLICK", detectProtocolWithoutIgnitionClick);

        return startIntent;
    }

    /**
     * Returns null and sends nothing when the force_exit preference is set, so callers must handle
     * null. Otherwise it records an analytics event, emits the intent asynchronously over the
     * local broadcast manager, and returns it.
     */
    public static Intent sendConnectionIntentByReason(Context context, String mac, ConnectionManager.ConnectionReason reason, boolean ignoreDuration, boolean detectProtocolWithoutIgnitionClick) {
        Intent startIntent = null;
        final SharedPreferences PREFERENCES = BradazoApp.getPreferences();

        if (!PREFERENCES.getBoolean("force_exit", false)) {
            startIntent = getConnectionIntentByReason(mac, reason, ignoreDuration, detectProtocolWithoutIgnitionClick);
            AnalyticsSender.sendTryToConnect();
            Utils.emitLocalEvent(context, startIntent);
        }
        return startIntent;
    }

    /**
     * Uses the stored current device address and always turns on protocol detection without the
     * ignition click.
     */
    public static Intent sendConnectionIntentByReason(Context context, ConnectionManager.ConnectionReason reason, boolean ignoreDuration) {
        return sendConnectionIntentByReason(context, BradazoApp.getConfig().loadCurrentDeviceAddress(), reason, ignoreDuration, true);
    }

    /**
     * ignoreDuration defaults to false.
     */
    public static Intent sendConnectionIntentByReason(Context context, ConnectionManager.ConnectionReason reason) {
        return sendConnectionIntentByReason(context, reason, false);
    }

    public static Intent sendStopConnectionIntent(Context context) {
        Intent stopIntent = new Intent(".BROADCAST_EVENT.STOP_ALL_CONNECTIONS");
        // Delivered at once, so the stop reaches the connection manager even when its receiver is
        // unregistered right after (BradazoApp.onExit).
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(stopIntent);
        return stopIntent;
    }


    /**
     * Width in pixels of the default display. If Display.getSize is missing at runtime, the
     * NoSuchMethodError fallback reads the older getWidth and getHeight.
     */
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        int columnWidth;
        Point point = new Point();
        try {
            display.getSize(point);
        } catch (NoSuchMethodError ignore) { // Older device
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        columnWidth = point.x;

        return columnWidth;
    }

    /**
     * Tries the market scheme first, so an installed store app opens the listing; if no activity
     * handles it, the web listing opens instead. The flags open the listing in its own task and
     * keep it out of the history stack.
     */
    public static void rateInMarket(Context context) {
        if (context == null) return;

        Intent intent;
        Uri uri = Uri.parse("market://details?id=" + context.getApplicationContext().getPackageName());
        intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getApplicationContext().getPackageName())));
        }
    }

    /**
     * False when the device has no Bluetooth adapter at all.
     */
    public static boolean isBTEnabled() {
        return BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    /**
     * Fetches with a 10-second cache expiration. Fetched values are activated only on success, but
     * the protocol_detection user property is always set from the active value, so a failed fetch
     * reports the previous or default setting. The returned task lets callers chain further work.
     */
    public static Task<Void> fetchRemoteConfig() {
        FirebaseRemoteConfig remoteConfig = BradazoApp.getInstance().getFirebaseRemoteConfig();
        return remoteConfig.fetch(10)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Log.e(TAG, "fetchRemoteConfig ok");
                        remoteConfig.activateFetched();
                    }
                    BradazoApp.getInstance().getFirebaseAnalytics().setUserProperty("protocol_detection",
                            remoteConfig.getBoolean("detect_protocol_without_click") ? "without_click" : "with_click");
                }).addOnFailureListener(e -> Log.e(TAG, "fetchRemoteConfig fail"));
    }

    /**
     * Focus is requested first because the input method serves the focused view; SHOW_IMPLICIT
     * marks the request as not made explicitly by the user.
     */
    public static void showSoftInputKeyboard(View view) {
        if(view == null) {
            return;
        }
        view.requestFocus();
        try {
            Context context = view.getContext();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        } catch (Exception e) {
            // silently fail
        }
    }

    /**
     * Any failure, such as getCurrentFocus returning null when no view has focus, is swallowed,
     * and the call does nothing.
     */
    public static void hideSoftInputKeyboard(Activity context) {
        try {
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            // silently fail
        }
    }

    /**
     * Inserts after the last child whose id matches afterViewId, so children with ids [a, b, a]
     * and afterViewId a give position 3; with no match the new view goes first at index 0.
     * Inflating without attaching applies the parent's layout params and leaves placement to
     * addView.
     */
    public static void addViewAfterView(@NonNull ViewGroup viewToAddTo, @LayoutRes int viewToAddId, @IdRes int afterViewId) {
        int position = 0;
        int childCount = viewToAddTo.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = viewToAddTo.getChildAt(i);
            if (view.getId() == afterViewId) {
                position = i + 1;
            }
        }
        View viewToAdd = LayoutInflater.from(viewToAddTo.getContext())
                .inflate(viewToAddId, viewToAddTo, false);

        viewToAddTo.addView(viewToAdd, position);
    }

    /**
     * The source is drawn darkened and shifted by the view's left and top, so the region behind
     * the view starts at (0, 0). It is blurred at radius 20 and set as the view's background. The
     * output keeps the source's full size, not the view's.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void blur(Bitmap bitmapToBlur, View viewTo){
        //Let's create an empty bitmap with the same size of the bitmap we want to blur
        Bitmap outBitmap = Bitmap.createBitmap(bitmapToBlur.getWidth(), bitmapToBlur.getHeight(), Bitmap.Config.ARGB_8888);
        //Darken the source while drawing it onto a canvas backed by the empty bitmap
        Paint p = new Paint(0xFFFF0000);
        // Multiplies each RGB channel by 0x7F and adds nothing, so 200 becomes about 100; alpha is
        // left unchanged.
        ColorFilter filter = new LightingColorFilter(0xFF7F7F7F, 0x00000000);
        p.setColorFilter(filter);

        android.graphics.Canvas canvas
                = new android.graphics.Canvas(outBitmap);
        canvas.translate(-viewTo.getLeft(), -viewTo.getTop());
        canvas.drawBitmap(bitmapToBlur, 0, 0, p);

        final float BLUR_RADIUS = 20f;

        //Instantiate a new Renderscript
        RenderScript rs = RenderScript.create(viewTo.getContext());
        //Create an Intrinsic Blur Script using the Renderscript
        Allocation overlayAlloc = Allocation.createFromBitmap(rs, outBitmap);
        // One Allocation serves as both input and output, so the blur writes back over its own
        // source.
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, overlayAlloc.getElement());
        //Set the radius of the blur and apply the Renderscript
        blurScript.setInput(overlayAlloc);
        blurScript.setRadius(BLUR_RADIUS);
        blurScript.forEach(overlayAlloc);
        //Copy the final bitmap created by the out Allocation to the outBitmap
        overlayAlloc.copyTo(outBitmap);

        //After finishing everything, we destroy the Renderscript.
        viewTo.setBackground(new BitmapDrawable(viewTo.getContext().getResources(), outBitmap));
        // Destroyed only after copyTo has moved the pixels out, since the Allocation belongs to
        // this RenderScript context.
        rs.destroy();
    }

    /**
     * Draws the bitmap onto a canvas backed by itself, so the bitmap must be mutable; the same
     * halving filter darkens it in place.
     */
    public static void makeBitmapDarker(Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);
        Paint p = new Paint(0xFFFF0000);
        ColorFilter filter = new LightingColorFilter(0xFF7F7F7F, 0x00000000);
        p.setColorFilter(filter);
        canvas.drawBitmap(bitmap, new Matrix(), p);

    }

    /**
     * Delivered asynchronously, so receivers run later on the main thread, unlike the synchronous
     * stop broadcast.
     */
    public static void emitLocalEvent(Context context, String eventName) {
        Intent intent = new Intent(eventName);
        emitLocalEvent(context, intent);
    }

    public static void emitLocalEvent(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Trims surrounding whitespace and drops one leading plus sign, if present.
     */
    private static String trimAndRemoveLeadingPlus(String phone) {
        phone = phone.trim();
        return phone.startsWith("+") ? phone.substring(1) : phone;
    }

    /**
     * After trimming, the number must start with a plus. Once separators are stripped, it needs 7
     * or 8, then 9, then nine more digits, eleven digits in all. "+7 (900) 123-45-67" passes; the
     * same digits without the plus fail.
     */
    public static boolean checkIsValidRussianNumber(String phone) {
        if (phone == null) {
            return false;
        }

        phone = phone.trim();

        if (!phone.startsWith("+")) {
            return false;
        }

        String withoutPlus = phone.substring(1);
        // Only ASCII spaces, hyphens and parentheses are removed; tabs or dots inside the number
        // make it fail.
        String withoutSeparators = withoutPlus.replaceAll(" |-|\\(|\\)","");

        final String PATTERN = "(7|8)9\\d{9}";

        Pattern pattern = Pattern.compile(PATTERN);

        return pattern.matcher(withoutSeparators).matches();
    }

    /**
     * Same plus-sign rule and separator cleanup as the check above, but any non-empty run of
     * digits passes, so "+1" is accepted and "+" alone is not.
     */
    public static boolean checkIsSomeNumber(String phone) {
        if (phone == null) {
            return false;
        }

        phone = phone.trim();

        if (!phone.startsWith("+")) {
            return false;
        }

        String withoutPlus = phone.substring(1);
        String withoutSeparators = withoutPlus.replaceAll(" |-|\\(|\\)","");

        final String PATTERN = "\\d+";

        Pattern pattern = Pattern.compile(PATTERN);

        return pattern.matcher(withoutSeparators).matches();
    }
}
