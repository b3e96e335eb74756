package jp.ne.melriro.messenger;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.ne.melriro.messenger.data.repository.RepositoryManager;
import jp.ne.melriro.messenger.domain.entities.LoginInfo;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.presentation.activities.MainActivity;
import jp.ne.melriro.messenger.presentation.activities.StartActivity;
import stubserver.StubServer;

/**
 * Shared steps of the job tests: the stand-in server on a free port, the app pointed at it
 * through its stored login URL, the start screen, the login and the way on to MainActivity.
 * Call close() at the end of every test.
 */
public class JobTestSupport {
    public final StubServer server;
    private final List<ActivityController<?>> m_controllers = new ArrayList<>();

    /** users: "id:password:name", all of one company */
    public JobTestSupport(String... users) throws IOException {
        host();
        server = StubServer.start(0, null);
        for (String user : users) {
            String[] p = user.split(":");
            server.addUser(p[0], p[1], p[2], "company");
        }
        useUrl(server.baseUrl());
    }

    /**
     * What a new app process has: Firebase started as the manifest's FirebaseInitProvider would
     * (Robolectric runs no content providers), and no FileProvider roots or LogUtil log file kept
     * in statics from an earlier test's temporary directory.
     */
    public static void host() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ReflectionHelpers.setStaticField(LogUtil.class, "fileName", null);
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        }
    }

    /** Stores the login URL in the app's preferences as LoginUseCase does. */
    public static void useUrl(String url) {
        RepositoryManager rm = repository();
        LoginInfo info = rm.loadLoginData();
        if (info == null) {
            info = new LoginInfo(url, null, 1);
        }
        info.setUrl(url);
        rm.saveLoginData(info);
    }

    public static RepositoryManager repository() {
        return new RepositoryManager(RuntimeEnvironment.getApplication(), null);
    }

    /** Opens StartActivity from the launcher, or with the given intent. */
    public StartActivity openStart(Intent intent) {
        ActivityController<StartActivity> c = intent == null
                ? Robolectric.buildActivity(StartActivity.class) : Robolectric.buildActivity(StartActivity.class, intent);
        m_controllers.add(c);
        return c.setup().get();
    }

    /** Types into the login screen and taps Login. */
    public static void typeLogin(StartActivity start, String id, String password, String name, boolean save) {
        ((EditText) start.findViewById(R.id.login_id)).setText(id);
        ((EditText) start.findViewById(R.id.login_pass)).setText(password);
        ((EditText) start.findViewById(R.id.login_name)).setText(name);
        ((CheckBox) start.findViewById(R.id.login_saved_check)).setChecked(save);
        start.findViewById(R.id.login_button).performClick();
    }

    /** Waits for the activity to start another one and returns that intent. */
    public static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Opens MainActivity with the intent that was started for it. */
    public MainActivity openMain(Intent intent) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent);
        m_controllers.add(c);
        return c.setup().get();
    }

    public ActivityController<?> controllerOf(Activity activity) {
        for (ActivityController<?> c : m_controllers) {
            if (c.get() == activity) return c;
        }
        return null;
    }

    /** Logs in from a fresh StartActivity and follows it to MainActivity's member list. */
    public MainActivity loginToMembers(String id, String password, String name) {
        StartActivity start = openStart(null);
        typeLogin(start, id, password, name, false);
        MainActivity main = openMain(nextStarted(start));
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("member_list") != null);
        return main;
    }

    /** The app's newest log file. */
    public static String log() {
        return LogUtil.readLogFile(LogUtil.getLogFileList().get(0).getFullFileName());
    }

    /** How many times the app's newest log file holds this text. */
    public static int logged(String text) {
        return log().split(Pattern.quote(text), -1).length - 1;
    }

    /** Idles the main looper until the condition holds (Volley's network thread is real). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("condition not met in 15 s");
    }

    /** The visible fragment's view in the activity with the given tag. */
    public static View screen(FragmentActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        androidx.fragment.app.Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : f.getView();
    }

    /** Whether a TextView under root shows exactly this text. */
    public static boolean showsText(View root, String text) {
        return find(root, text) != null;
    }

    /** The shown TextView under root with exactly this text, or null. */
    public static TextView find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The message of the alert dialog on screen, or null. */
    public static String latestAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    public void close() {
        for (ActivityController<?> c : m_controllers) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished or destroyed
            }
        }
        server.stop();
    }

    public static void assertShown(FragmentActivity activity, String tag) {
        assertNotNull(tag + " not shown", screen(activity, tag));
    }

    /**
     * Gives the user these contacts on the server, and each of them the user alone (event 2, one
     * default group each, replacing the lists they had).
     */
    public void befriend(String user, String... contacts) {
        StringBuilder ids = new StringBuilder();
        for (String c : contacts) {
            ids.append(ids.length() > 0 ? "," : "").append("{\"userid\":\"").append(c).append("\"}");
            server.act(c, 2, "[{\"groupname\":\"Friends\",\"default\":1,\"groupusers\":[{\"userid\":\"" + user + "\"}]}]");
        }
        server.act(user, 2, "[{\"groupname\":\"Friends\",\"default\":1,\"groupusers\":[" + ids + "]}]");
    }
}
