/*
 * Runs the Others-tab jobs end to end under Robolectric. Every test logs alice in through
 * JobTestSupport against its server, taps a cell and checks what results: the started intents, the
 * alerts, the settings read back from the repository, or the next screen. The support object is
 * built before each test and closed after it, so a server setting made at the start of a test
 * holds only for that test. Helper methods read intents started from the application context and
 * tap action-sheet buttons by their title.
 */
package jp.ne.melriro.messenger.presentation;

import static jp.ne.melriro.messenger.JobTestSupport.latestAlert;
import static jp.ne.melriro.messenger.JobTestSupport.assertShown;
import static jp.ne.melriro.messenger.JobTestSupport.nextStarted;
import static jp.ne.melriro.messenger.JobTestSupport.repository;
import static jp.ne.melriro.messenger.JobTestSupport.screen;
import static jp.ne.melriro.messenger.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.JobTestSupport;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.domain.entities.SettingInfo;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.presentation.activities.MainActivity;
import jp.ne.melriro.messenger.presentation.activities.StartActivity;

/** The Others-tab jobs, each from StartActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OtherJobsTest {
    private JobTestSupport m_support;

    @Before
    public void setUp() throws Exception {
        // The single account's three colon-separated parts match the id, password and name that
        // openOthers logs in with.
        m_support = new JobTestSupport("alice:secret:Alice");
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones too, so the next test's setUp builds its own support
        // object.
        m_support.close();
    }

    /** Logs in and taps the Others tab. */
    private View openOthers() {
        MainActivity main = m_support.loginToMembers("alice", "secret", "Alice");
        main.findViewById(R.id.navigation_other).performClick();
        // The Others screen must be showing before it is returned; callers reach the hosting
        // MainActivity through the returned view's context.
        assertShown(main, "others");
        return screen(main, "others");
    }

    /** The next Intent the app started from its own context. */
    private static Intent nextAppStarted() {
        // Reads the application's shadow rather than an activity's, so only intents started from
        // the app context show up here. Each call removes the intent it returns. The `while
        // (nextAppStarted() != null);` loops rely on this to empty the queue, so later asserts see
        // only the intent the next tap starts.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Taps the button with this title in the action sheet that is shown. */
    private static void tapSheet(String title) {
        // Idles first so that a sheet posted by the preceding tap has been shown before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The first child of the sheet's content view is taken as the button panel, and every
        // child of it is cast to Button; any other kind of child would throw ClassCastException.
        ViewGroup panel = (ViewGroup) ((ViewGroup) sheet.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < panel.getChildCount(); i++) {
            if (title.equals(((Button) panel.getChildAt(i)).getText().toString())) {
                panel.getChildAt(i).performClick();
                // Idles again so that the work the button posts has run before the caller asserts
                // on it.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A missing title fails the test instead of passing silently.
        throw new AssertionError("no " + title + " in the action sheet");
    }

    @Test
    public void openConferenceRoomListAndSchedule() {
        // With SCHEDULEMODE set to Y on the server, the schedule cell is visible, as checked
        // further down.
        m_support.server.setSetting("SCHEDULEMODE", "Y");
        View others = openOthers();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (nextAppStarted() != null) ;

        // no conference app: the alert names it
        app.checkActivities(true);
        // checkActivities(true) makes Robolectric fail a startActivity that no activity resolves.
        // Nothing is registered yet, so this tap is expected to end in the named error alert
        // instead.
        others.findViewById(R.id.other_cell_conference_list).performClick();
        // The expected text is the error string formatted with the app-name string, so the alert
        // must name the conference app.
        assertEquals(AppModule.getStr(R.string.error_no_collabo_app, AppModule.getStr(R.string.collabo_app_name)), latestAlert());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // with one installed, the room list and the schedule are handed to it with the login
        ComponentName conferenceApp = new ComponentName("conference.app", "conference.app.Main");
        // The filter takes ACTION_VIEW, the DEFAULT category and the collabo_scheme data scheme.
        // The activity is added before the filter is attached, so a view intent with that scheme
        // resolves to it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(AppModule.getStr(R.string.collabo_scheme));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(conferenceApp);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(conferenceApp, filter);

        others.findViewById(R.id.other_cell_conference_list).performClick();
        // The room list gets a URI carrying mode=login, alice's id and the server base URL as
        // query parameters.
        Intent list = nextAppStarted();
        assertEquals(Intent.ACTION_VIEW, list.getAction());
        assertEquals("login", list.getData().getQueryParameter("mode"));
        assertEquals("alice", list.getData().getQueryParameter("id"));
        assertEquals(m_support.server.baseUrl(), list.getData().getQueryParameter("url"));

        assertEquals(View.VISIBLE, others.findViewById(R.id.other_cell_schedule).getVisibility());
        others.findViewById(R.id.other_cell_schedule).performClick();
        // The schedule intent uses the same URI layout with mode=schedule.
        Intent schedule = nextAppStarted();
        assertEquals(Intent.ACTION_VIEW, schedule.getAction());
        assertEquals("schedule", schedule.getData().getQueryParameter("mode"));
        assertEquals("alice", schedule.getData().getQueryParameter("id"));
    }

    @Test
    public void changeSettings() {
        View others = openOthers();
        // The screen's context is the MainActivity that hosts it.
        MainActivity main = (MainActivity) others.getContext();
        others.findViewById(R.id.other_cell_settings).performClick();
        assertShown(main, "setting");
        View setting = screen(main, "setting");

        // the notification, sound and vibration settings turn off, requests from other companies on
        setting.findViewById(R.id.setting_disp_notify).performClick();
        setting.findViewById(R.id.setting_sound_notify).performClick();
        setting.findViewById(R.id.vibe_notify_switch).performClick();
        setting.findViewById(R.id.authorization_switch).performClick();
        // Each tap saves at once: the repository shows the new values while the settings screen is
        // still open.
        SettingInfo saved = repository().loadSettingData();
        assertFalse(saved.isNotification());
        assertFalse(saved.isAlarm());
        assertFalse(saved.isVibration());
        assertTrue(saved.isAcceptOutsider());
        assertFalse(((SwitchCompat) setting.findViewById(R.id.disp_notify_switch)).isChecked());
        assertFalse(((SwitchCompat) setting.findViewById(R.id.sound_notify_switch)).isChecked());

        // font size: large
        setting.findViewById(R.id.setting_font_size).performClick();
        // The size constant is used as the list position clicked, so the dialog's items must
        // follow the order of the size constants.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(SettingInfo.TEXT_SIZE_L);
        assertEquals(SettingInfo.TEXT_SIZE_L, repository().loadSettingData().getFontSize());
        assertEquals(AppModule.getStr(R.string.font_size_large),
                ((TextView) setting.findViewById(R.id.font_size_value)).getText().toString());

        // the log switched, and 20 files kept
        boolean enabled = LogUtil.isLogEnable();
        // The current state is read first, so the test passes whether logging starts on or off;
        // one tap flips it.
        setting.findViewById(R.id.cell_save_log).performClick();
        assertEquals(!enabled, repository().loadLogSettingData().isEnable());
        assertEquals(!enabled, ((SwitchCompat) setting.findViewById(R.id.save_log_switch)).isChecked());

        setting.findViewById(R.id.cell_log_file_count).performClick();
        // Item 1 of the file-count list is expected to mean 20 kept files.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(20, repository().loadLogSettingData().getFileCount());
    }

    @Test
    public void getHelpManual() {
        View others = openOthers();
        MainActivity main = (MainActivity) others.getContext();
        Uri document = Uri.parse("content://documents.test/document/online_help.pdf");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Registering the stream makes writes to this content URI land in the in-memory buffer,
        // where the test can read them.
        shadowOf(AppModule.getContext().getContentResolver()).registerOutputStream(document, written);

        // the picker asks where to save the PDF
        others.findViewById(R.id.other_cell_help).performClick();
        // peek leaves the picker intent queued on the activity; it is only needed to check the
        // request and to send back a result.
        Intent picker = shadowOf(main).peekNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("application/pdf", picker.getType());
        assertEquals(AppModule.getStr(R.string.file_online_help), picker.getStringExtra(Intent.EXTRA_TITLE));
        while (nextAppStarted() != null) ;

        // the chosen document gets the server's manual and is handed to a viewer
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        // The download is awaited by polling until bytes arrive in the buffer.
        waitFor(() -> written.size() > 0);
        // Only the first five bytes are decoded, enough to check for the PDF header.
        assertTrue(new String(written.toByteArray(), 0, 5).startsWith("%PDF"));
        // A one-element array lets the lambda keep the intent it polls for, since a lambda can
        // only capture effectively final locals.
        Intent[] viewer = new Intent[1];
        waitFor(() -> (viewer[0] = nextAppStarted()) != null);
        assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
        assertEquals(document, viewer[0].getData());
        // The help cell must be enabled again once the save and the viewer launch are done.
        assertTrue(others.findViewById(R.id.other_cell_help).isEnabled());
    }

    @Test
    public void viewShareCopyAndDeleteLogs() {
        View others = openOthers();
        MainActivity main = (MainActivity) others.getContext();
        others.findViewById(R.id.other_cell_settings).performClick();
        screen(main, "setting").findViewById(R.id.cell_log_list).performClick();
        assertShown(main, "log_list");
        View logs = screen(main, "log_list");
        ListView list = logs.findViewById(R.id.log_list_llv);
        // This count is later compared with the number of shared files.
        int files = list.getAdapter().getCount();
        assertTrue(files > 0);

        // open the newest log
        shadowOf(list).populateItems();
        ((View) list.getChildAt(0).findViewById(R.id.row_cell_text).getParent().getParent()).performClick();
        // populateItems laid out the rows so getChildAt(0) exists, and the click went to the view
        // two levels above the row's text. Opening a log fills log_data inside log_area.
        TextView text = logs.findViewById(R.id.log_data);
        assertEquals(View.VISIBLE, logs.findViewById(R.id.log_area).getVisibility());
        assertTrue(text.getText().length() > 0);

        // share it, then copy it
        while (nextAppStarted() != null) ;
        logs.findViewById(R.id.action_bar_tool_img).performClick();
        tapSheet(AppModule.getStr(R.string.menu_share));
        // Sharing one log starts ACTION_SEND from the activity with a stream extra.
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        logs.findViewById(R.id.action_bar_tool_img).performClick();
        tapSheet(AppModule.getStr(R.string.menu_copy));
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied clip must equal the shown log text.
        assertEquals(text.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // back to the list, select all, share them, delete them
        logs.findViewById(R.id.action_bar_back).performClick();
        // Back hides the log area and stays on the list screen.
        assertEquals(View.GONE, logs.findViewById(R.id.log_area).getVisibility());
        logs.findViewById(R.id.action_bar_tool_img).performClick();
        tapSheet(AppModule.getStr(R.string.menu_select));
        // In select mode, this tool button selects every row, so the share below must carry all
        // files.
        logs.findViewById(R.id.action_bar_tool_btn).performClick();

        logs.findViewById(R.id.tool2).performClick();
        Intent shareAll = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shareAll.getAction());
        ArrayList<Uri> streams = shareAll.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // One stream per log file counted before.
        assertEquals(files, streams.size());

        logs.findViewById(R.id.tool1).performClick();
        assertEquals(AppModule.getStr(R.string.alert_delete_log), latestAlert());
        // Confirming the delete alert.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so the deletion runs before both the adapter and the log directory are checked for
        // emptiness.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(LogUtil.getLogFileList().isEmpty());
    }

    @Test
    public void logOut() {
        // With PRESENCE_IM_SAVE_DISABLE set to Y, the saved messages are expected to be removed at
        // logout.
        m_support.server.setSetting("PRESENCE_IM_SAVE_DISABLE", "Y");
        View others = openOthers();
        MainActivity main = (MainActivity) others.getContext();
        // Saved messages are keyed by the server base URL followed by the user id.
        String messagesKey = m_support.server.baseUrl() + "alice";
        assertNotNull(repository().loadMessageData(messagesKey));

        others.findViewById(R.id.other_cell_logout).performClick();
        assertEquals(AppModule.getStr(R.string.alert_logout_message), latestAlert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent intent = nextStarted(main);
        assertEquals(StartActivity.class.getName(), intent.getComponent().getClassName());
        // The returned StartActivity intent carries launch_mode 2, and the saved login id is
        // cleared.
        assertEquals(2, intent.getIntExtra("launch_mode", -1));
        assertNull(repository().loadLoginData().getId());
        // messages the server says are not to be kept go with the login
        assertNull(repository().loadMessageData(messagesKey));

        // Opening that intent must land on the login screen.
        StartActivity start = m_support.openStart(intent);
        assertShown(start, "login");
    }
}
