/*
 * Acts as the app's Application object and as a static helper hub. onCreate stores the base
 * context in a static field, and every resource, package, locale-independent or activity-starting
 * helper here reads through that field, so they all need onCreate to have run first. It also
 * registers the lifecycle listener that isMainActivityVisible asks about. A Volley request queue
 * and an update use case are created on first request and then reused for the life of the process.
 */
package jp.ne.melriro.messenger;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.AndroidRuntimeException;

import androidx.core.content.ContextCompat;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import jp.ne.melriro.messenger.domain.usecases.UpdateUseCase;

public class AppModule extends Application {
    private static final String TAG = AppModule.class.getSimpleName();
    private static final String UNSAFE_HOST = "";
    private static RequestQueue requestQueue;
    private static UpdateUseCase updateUseCase;
    private static long intentTimeStamp;
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept static so code without its own Context can reach resources; until this line runs,
        // the helpers below would dereference null.
        context = getBaseContext();
        registerActivityLifecycleCallbacks(new ActivityLifecycleListener());
    }

    public static Context getContext() {
        return context;
    }

    public static boolean hasTwoPanes() {
        return context.getResources().getBoolean(R.bool.has_two_panes);
    }

    public static boolean isTablet() {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    public static Boolean getBool(int id) {
        return context.getResources().getBoolean(id);
    }

    public static int getColorCode(int id) {
        return ContextCompat.getColor(context, id);
    }

    public static String getStr(int id) {
        return context.getResources().getString(id);
    }

    public static String getStr(int id, Object... arg) {
        return context.getResources().getString(id, arg);
    }

    public static float getDimension(int id) {
        return context.getResources().getDimension(id);
    }

    /**
     * Returns true once startActivity returns. Returns false without throwing when no context is
     * stored yet or when starting fails; in that case only the exception message is logged.
     */
    public static boolean activate(Intent intent) {
        if (context != null) {
            try {
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        }
        return false;
    }

    public static boolean isMainActivityVisible() {
        return ActivityLifecycleListener.isMainActivityVisible();
    }

    public static String getVersionName() {
        PackageManager pm  = context.getPackageManager();
        PackageInfo packageInfo;
        String versionName  = "";
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(e.getMessage()); e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Reads the version name the same way as getVersionName. If the package lookup fails the name
     * stays empty, so the result is false. Any substring match counts, so "1.3.0-beta2" gives
     * true.
     */
    public static boolean isBeta() {
        PackageManager pm  = context.getPackageManager();
        PackageInfo packageInfo;
        String versionName  = "";
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(e.getMessage()); e.printStackTrace();
        }
        return versionName.contains("beta");
    }

    /**
     * The stack, and the process-wide default socket factory it installs, are built on every call.
     * Only the first call's stack is handed to Volley; later calls return the cached queue.
     */
    public static RequestQueue getRequestQueue() {
        HurlStack hurlStack = new HurlStack(null, getDefaultTrustSocketFactory());
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, hurlStack);
        }
        return requestQueue;
    }

    /**
     * There is one shared instance. The first call builds it with the given listener, and each
     * later call swaps in the new listener, so only the most recent caller receives progress
     * callbacks.
     */
    public static UpdateUseCase getUpdateUseCase(UpdateUseCase.UpdateProcessListener updateProcessListener) {
        if (updateUseCase == null) {
            updateUseCase = new UpdateUseCase(updateProcessListener);
        } else {
            updateUseCase.setUpdateProcessListener(updateProcessListener);
        }
        return updateUseCase;
    }

    public static void setIntentTimeStamp(long timeStamp) {
        intentTimeStamp = timeStamp;
    }

    public static long getIntentTimeStamp() {
        return intentTimeStamp;
    }

    /** システムの言語設定を取得します。 */
    public static Locale getLocale() {
        Locale locale;
        // From API 24 the display-category default is read, which is the locale used for UI text;
        // older versions offer only the single default.
        if (Build.VERSION.SDK_INT >= 24) locale = Locale.getDefault(Locale.Category.DISPLAY);
        else locale = Locale.getDefault();
        return locale;
    }

    // 端末標準の証明書検証を行うTLSのソケットファクトリを生成する
    private static SSLSocketFactory getDefaultTrustSocketFactory() {
        // Null key managers, trust managers and random source make the context use the platform
        // defaults, so server certificates are checked against the system trust store. The factory
        // is also set as the default for every HttpsURLConnection. Its checked exceptions are
        // rethrown unchecked.
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            return sc.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e){
            throw new AndroidRuntimeException(e);
        }
    }
}
