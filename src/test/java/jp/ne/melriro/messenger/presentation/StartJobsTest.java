/*
 * Robolectric tests that drive StartActivity through the login-side flows against the server that
 * JobTestSupport runs: choosing a server URL, logging in, resuming a stored session, help, and log
 * settings. Each test gets a fresh JobTestSupport in setUp, which is closed in tearDown.
 * Statically imported helpers read the repository, find shown screens by name and poll until
 * asynchronous results arrive. Most checks compare what the repository stored, which alert was
 * shown and which Intent was started.
 */
package jp.ne.melriro.messenger.presentation;

import static jp.ne.melriro.messenger.JobTestSupport.latestAlert;
import static jp.ne.melriro.messenger.JobTestSupport.assertShown;
import static jp.ne.melriro.messenger.JobTestSupport.nextStarted;
import static jp.ne.melriro.messenger.JobTestSupport.repository;
import static jp.ne.melriro.messenger.JobTestSupport.screen;
import static jp.ne.melriro.messenger.JobTestSupport.typeLogin;
import static jp.ne.melriro.messenger.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.JobTestSupport;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.domain.entities.LoginInputInfo;
import jp.ne.melriro.messenger.domain.utils.IntentUtils;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.presentation.activities.MainActivity;
import jp.ne.melriro.messenger.presentation.activities.StartActivity;

/** The login-side jobs, each from StartActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * Per-test fixture that owns the server and opens the activities; it is replaced before every
     * test.
     */
    private JobTestSupport m_support;

    @Before
    public void setUp() throws Exception {
        // The one account spec matches the id, password and name that the tests type or pass to
        // loginToMembers.
        m_support = new JobTestSupport("alice:secret:Alice");
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, including failed ones, so no fixture outlives its
        // test.
        m_support.close();
    }

    private static String storedUrl() {
        // Reads the URL from the login data the repository last saved, so a refused choice can be
        // checked by its value staying the same.
        return repository().loadLoginData().getUrl();
    }

    /** Opens the server setting, picks a cell (and types a URL) and taps Done. */
    private static void chooseServer(StartActivity start, int cellId, String typedUrl) {
        start.findViewById(R.id.login_setting_button).performClick();
        assertShown(start, "login_setting");
        // With null the URL field keeps whatever text it already has.
        if (typedUrl != null) {
            ((EditText) start.findViewById(R.id.url_edit)).setText(typedUrl);
        }
        // The ASP cell maps to asp_check and any other cell to intra_check; the cell is clicked
        // only when its check is not already selected.
        if (!start.findViewById(cellId == R.id.service_cell_asp ? R.id.asp_check : R.id.intra_check).isSelected()) {
            start.findViewById(cellId).performClick();
        }
        start.findViewById(R.id.login_set_enter).performClick();
    }

    @Test
    public void chooseServer() {
        String defaultUrl = AppModule.getStr(R.string.default_url);
        // Keys saved input by the default URL, so choosing the default server should fill the
        // login id with "bob".
        repository().saveLoginInputInfo(Collections.singletonMap(defaultUrl, new LoginInputInfo("bob", "pw", "Bob", true)));
        StartActivity start = m_support.openStart(null);
        String serverUrl = m_support.server.baseUrl();

        // default: stored without a check, the screen closes, the input saved for it is shown
        chooseServer(start, R.id.service_cell_asp, null);
        // Polls because the setting screen closes only after the choice is handled, not at once on
        // the click.
        waitFor(() -> screen(start, "login_setting") == null);
        assertEquals(defaultUrl, storedUrl());
        assertEquals("bob", ((EditText) start.findViewById(R.id.login_id)).getText().toString());

        // a typed URL is checked against the server, then stored
        chooseServer(start, R.id.service_cell_intra, serverUrl);
        // Here a typed URL is checked against the server, so the wait also covers that request.
        waitFor(() -> screen(start, "login_setting") == null);
        assertEquals(serverUrl, storedUrl());

        // a typed URL where no server answers is refused
        chooseServer(start, R.id.service_cell_intra, "http://127.0.0.1:1");
        waitFor(() -> latestAlert() != null);
        assertShown(start, "login_setting");
        // The refused URL leaves the value stored by the previous step.
        assertEquals(serverUrl, storedUrl());
        // Dismissed so that the following step waits for a fresh alert rather than seeing this
        // one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // an empty URL is refused
        ((EditText) start.findViewById(R.id.url_edit)).setText("");
        start.findViewById(R.id.login_set_enter).performClick();
        waitFor(() -> latestAlert() != null);
        // The expected text is the error_access_url resource formatted with the code -5011.
        assertEquals(AppModule.getStr(R.string.error_access_url, -5011), latestAlert());
        assertEquals(serverUrl, storedUrl());
    }

    @Test
    public void logIn() {
        // an empty id shows the field error and stays
        StartActivity start = m_support.openStart(null);
        // An empty id is caught before any request, so no activity is started.
        typeLogin(start, "", "secret", "Alice", false);
        TextInputLayout idLayout = start.findViewById(R.id.login_id_text_input);
        // String.valueOf turns the CharSequence error into text, so it can be compared with the
        // resource string.
        assertEquals(AppModule.getStr(R.string.error_input_empty), String.valueOf(idLayout.getError()));
        assertNull(shadowOf(start).getNextStartedActivity());

        // a wrong password shows the error
        typeLogin(start, "alice", "wrong", "Alice", false);
        waitFor(() -> latestAlert() != null);
        assertEquals(AppModule.getStr(R.string.error_login, -3003), latestAlert());
        assertNull(shadowOf(start).getNextStartedActivity());
        // After the server's refusal, the field error from the empty-id step is no longer enabled.
        assertFalse(idLayout.isErrorEnabled());

        // the right one goes on to MainActivity's member list, with the input kept for this server
        typeLogin(start, "alice", "secret", "Alice", true);
        Intent intent = nextStarted(start);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // A fresh login yields launch mode 0, while resumeStoredSession expects 1.
        assertEquals(0, IntentUtils.checkLaunchMode(intent));
        MainActivity main = m_support.openMain(intent);
        waitFor(() -> JobTestSupport.showsText(screen(main, "member_list"), "Alice"));
        // The typed input is saved in the map under the current server's base URL.
        assertEquals("alice", repository().loadLoginInputInfo().get(m_support.server.baseUrl()).getId());
    }

    @Test
    public void resumeStoredSession() {
        // Leaves a logged-in session behind, so a newly opened StartActivity moves straight on to
        // MainActivity.
        m_support.loginToMembers("alice", "secret", "Alice");

        StartActivity start = m_support.openStart(null);
        Intent intent = nextStarted(start);
        assertEquals(1, IntentUtils.checkLaunchMode(intent));
        MainActivity main = m_support.openMain(intent);
        waitFor(() -> JobTestSupport.showsText(screen(main, "member_list"), "Alice"));
    }

    @Test
    public void helpBeforeLogin() {
        StartActivity start = m_support.openStart(null);
        start.findViewById(R.id.online_help_button).performClick();
        assertShown(start, "help");
        WebView web = screen(start, "help").findViewById(R.id.web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        // startsWith allows any further query parameters after the mode parameter; the URL is
        // passed as the failure message.
        assertTrue(url, url.startsWith(m_support.server.baseUrl() + AppModule.getStr(R.string.presence_url)
                + "?mode=online_help_mobile_android"));

        screen(start, "help").findViewById(R.id.action_bar_back).performClick();
        assertNull(screen(start, "help"));
    }

    @Test
    public void logSettingsAndLogList() {
        StartActivity start = m_support.openStart(null);
        start.findViewById(R.id.log_button).performClick();
        assertShown(start, "log_setting");

        // Compares against the previous value rather than a fixed one, so the check holds whatever
        // state the log setting starts in.
        boolean enabled = LogUtil.isLogEnable();
        screen(start, "log_setting").findViewById(R.id.cell_save_log).performClick();
        assertEquals(!enabled, LogUtil.isLogEnable());

        screen(start, "log_setting").findViewById(R.id.cell_log_list).performClick();
        assertShown(start, "log_list");
        screen(start, "log_list").findViewById(R.id.action_bar_back).performClick();
        assertShown(start, "log_setting");

        screen(start, "log_setting").findViewById(R.id.action_bar_back).performClick();
        assertNull(screen(start, "log_setting"));
    }

    @Test
    public void reasonAfterForcedLogout() {
        MainActivity main = m_support.loginToMembers("alice", "secret", "Alice");

        // another login takes the id; the next sync finds the session robbed
        m_support.server.act("alice", 0, null);
        // Pausing and resuming makes the app sync, and that sync is where the lost session is
        // found.
        m_support.controllerOf(main).pause().resume();
        Intent intent = nextStarted(main);
        assertEquals(StartActivity.class.getName(), intent.getComponent().getClassName());

        // The Intent is passed in so that StartActivity receives what MainActivity sent and can
        // show the reason alert.
        StartActivity start = m_support.openStart(intent);
        assertShown(start, "login");
        assertEquals(AppModule.getStr(R.string.error_id_robbed), latestAlert());
    }
}
