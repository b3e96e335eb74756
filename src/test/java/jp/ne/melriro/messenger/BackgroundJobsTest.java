/*
 * Robolectric tests that log in through JobTestSupport and then drive the app's background paths:
 * the poll timer, the sync on return to the foreground, and FCM pushes given straight to the
 * messaging service. They also cover the logoff push, connectivity broadcasts, app log lines and
 * notification channels after a locale change. The main looper is advanced by hand, and waitFor
 * polls until each asynchronous result shows on screen. Each test gets a fresh JobTestSupport with
 * three accounts, closed in tearDown.
 */
package jp.ne.melriro.messenger;

import static jp.ne.melriro.messenger.JobTestSupport.latestAlert;
import static jp.ne.melriro.messenger.JobTestSupport.nextStarted;
import static jp.ne.melriro.messenger.JobTestSupport.repository;
import static jp.ne.melriro.messenger.JobTestSupport.screen;
import static jp.ne.melriro.messenger.JobTestSupport.showsText;
import static jp.ne.melriro.messenger.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import jp.ne.melriro.messenger.data.notification.FirebaseMessagingService;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.presentation.activities.MainActivity;
import jp.ne.melriro.messenger.presentation.activities.StartActivity;

/** The background jobs and the receivers, each from StartActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private static final Duration POLL = Duration.ofSeconds(30);   // PRESENCE_MOBILE_SYNC_MODE_TIME
    /**
     * Talk id used for every message the tests send through the server.
     */
    private static final String TALK = "bob20261217120000";
    private JobTestSupport m_support;

    @Before
    public void setUp() throws Exception {
        // Each account string is id, password and display name joined by colons, matching the
        // arguments later passed to loginToMembers.
        m_support = new JobTestSupport("alice:secret:Alice", "bob:secret:Bob", "carol:secret:Carol");
    }

    @After
    public void tearDown() {
        m_support.close();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        // Runs only tasks already due on the main looper; the clock does not move, so the poll
        // timer does not fire.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the poll timer's next tick come due. */
    private static void pollTick() {
        shadowOf(Looper.getMainLooper()).idleFor(POLL);
    }

    /** A push as FCM hands it to the app's messaging service. */
    private static void push(RemoteMessage message) {
        // A new service is built and created for each push; idle afterwards lets work it posted to
        // the main thread run before the caller checks.
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        service.onMessageReceived(message);
        idle();
    }

    private static RemoteMessage dataPush(String event, String msg, String session) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("app@gcm.googleapis.com").addData("event", event);
        if (msg != null) b.addData("msg", msg);
        // The session is URL-encoded before it goes into the data map; msg is added only when
        // given.
        return b.addData("session", URLEncoder.encode(session, StandardCharsets.UTF_8)).build();
    }

    private static String session() {
        return repository().loadLoginData().getSessionId();
    }

    private static void showMessages(MainActivity main) {
        main.findViewById(R.id.navigation_message).performClick();
        // Waits until the message_list fragment exists, so later checks read a created screen.
        waitFor(() -> screen(main, "message_list") != null);
    }

    @Test
    public void pollingSyncs() throws Exception {
        MainActivity main = m_support.loginToMembers("alice", "secret", "Alice");

        // in front: a contact request waits until the poll timer's sync asks for it
        m_support.server.requestContact("bob", "alice");
        idle();
        // Right after the request and before any tick, the new contact must not be shown, which
        // proves the list comes from the timer's sync.
        assertFalse(showsText(screen(main, "member_list"), "Bob"));
        pollTick();
        waitFor(() -> showsText(screen(main, "member_list"), "Bob"));

        // after a time in the background: the return syncs, then the timer syncs again, once a tick
        m_support.controllerOf(main).pause().stop();
        m_support.server.requestContact("carol", "alice");
        m_support.controllerOf(main).start().resume();
        waitFor(() -> showsText(screen(main, "member_list"), "Carol"));
        showMessages(main);
        m_support.server.sendMessage("bob", "alice", TALK, "polled");
        String sync = AppModule.getStr(R.string.log_req_sync, 20);
        // Counts log lines with the sync request text before one tick. After the message appears
        // and a pause lets any extra chain run, exactly one more line must be logged, so returning
        // to the foreground did not leave two timers running.
        int before = JobTestSupport.logged(sync);
        pollTick();
        waitFor(() -> showsText(screen(main, "message_list"), "polled"));
        Thread.sleep(500);      // a second poll chain would have asked by now
        idle();
        assertEquals(before + 1, JobTestSupport.logged(sync));
    }

    @Test
    public void syncOnReturnToForeground() {
        MainActivity main = m_support.loginToMembers("alice", "secret", "Alice");
        showMessages(main);
        m_support.controllerOf(main).pause().stop();
        m_support.server.sendMessage("bob", "alice", TALK, "back");
        m_support.controllerOf(main).start().resume();
        waitFor(() -> showsText(screen(main, "message_list"), "back"));
    }

    @Test
    public void pushFetchesWhatItAnnounces() {
        MainActivity main = m_support.loginToMembers("alice", "secret", "Alice");
        showMessages(main);
        m_support.server.sendMessage("bob", "alice", TALK, "pushed");
        // The push carries only an event and the session, no message body, so the text can appear
        // only if the app fetches it from the server.
        push(dataPush("7", null, session()));
        waitFor(() -> showsText(screen(main, "message_list"), "pushed"));
    }

    @Test
    public void notifyNewMessageAndOpenTalk() {
        MainActivity main = m_support.loginToMembers("alice", "secret", "Alice");
        m_support.server.sendMessage("bob", "alice", TALK, "hello alice");
        // the tag of a tray notification as the server sends it
        push(new RemoteMessage.Builder("app@gcm.googleapis.com")
                .addData("gcm.n.e", "1").addData("gcm.n.tag", "notify_message_" + TALK).build());

        // Exactly one notification must appear, with the sender's display name as title and the
        // message text as body.
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Bob", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hello alice", n.extras.getString(Notification.EXTRA_TEXT));

        // tapping it opens that talk
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("OPEN_TALK", open.getAction());
        // Main is paused and stopped before the notification's intent opens a new MainActivity,
        // which must show the message in message_chat.
        m_support.controllerOf(main).pause().stop();
        MainActivity opened = m_support.openMain(open);
        waitFor(() -> showsText(screen(opened, "message_chat"), "hello alice"));
    }

    @Test
    public void sessionLossGoesBackToStart() {
        MainActivity main = m_support.loginToMembers("alice", "secret", "Alice");

        // a logoff push for an older session is ignored
        push(dataPush("35", null, "older-session"));
        // Checked through the next started activity: null means nothing was launched.
        assertNull(shadowOf(main).getNextStartedActivity());

        // one for this session logs off and says why
        push(dataPush("35", "{\"code\":4}", session()));
        Intent intent = nextStarted(main);
        assertEquals(StartActivity.class.getName(), intent.getComponent().getClassName());
        m_support.openStart(intent);
        waitFor(() -> latestAlert() != null);
        // The msg code 4 must end up as -4017 in the logoff text, and the stored session id must
        // be gone afterwards.
        assertEquals(AppModule.getStr(R.string.error_logoff, -4017), latestAlert());
        assertNull(repository().loadLoginData().getSessionId());
    }

    @Test
    public void connectivitySnackbar() {
        MainActivity main = m_support.loginToMembers("alice", "secret", "Alice");
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        String noConnection = AppModule.getStr(R.string.error_no_connected);

        // With every network removed, the broadcast must bring up the no-connection text somewhere
        // in the window.
        shadowOf(cm).clearAllNetworks();
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> showsText(main.getWindow().getDecorView(), noConnection));

        Network wifi = ShadowNetwork.newInstance(1);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The new network is CONNECTED in its NetworkInfo and validated wifi in its capabilities;
        // after the second broadcast the text must disappear.
        shadowOf(cm).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkCapabilities(wifi, caps);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> !showsText(main.getWindow().getDecorView(), noConnection));
    }

    @Test
    public void appLogLines() {
        // Logging is switched on before login, so the login's lines are written to the app log.
        LogUtil.setLogEnable(true);
        m_support.loginToMembers("alice", "secret", "Alice");
        String log = JobTestSupport.log();
        // (?s) lets .* cross lines. Then come a bracketed yyyy-MM-dd HH:mm:ss time, level INF, the
        // field Aj and the quoted message, ended by any line break \R.
        String line = "(?s).*\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\], INF, Aj, %s\\R.*";
        assertTrue(log, log.matches(String.format(line, Pattern.quote(AppModule.getStr(R.string.log_req_result, 0, 0)))));
        assertTrue(log, log.matches(String.format(line, Pattern.quote(
                AppModule.getStr(R.string.log_auto_mode, AppModule.getStr(R.string.log_value_on))))));
    }

    @Test
    public void localeChangeRecreatesChannels() {
        m_support.openStart(null);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // as the earlier language left it
        nm.createNotificationChannel(new NotificationChannel("channel_message", "Message", NotificationManager.IMPORTANCE_DEFAULT));

        // After the locale broadcast, the stale channel must carry the current resource name, and
        // the conference and logout channels must exist with theirs.
        app().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        idle();
        assertEquals(AppModule.getStr(R.string.fcm_notification_chanel_message), nm.getNotificationChannel("channel_message").getName());
        assertEquals(AppModule.getStr(R.string.fcm_notification_chanel_conf), nm.getNotificationChannel("channel_web_conf").getName());
        assertEquals(AppModule.getStr(R.string.fcm_notification_chanel_logoout), nm.getNotificationChannel("channel_logout").getName());
    }
}
