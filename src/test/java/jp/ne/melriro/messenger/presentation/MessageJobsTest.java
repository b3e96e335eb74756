package jp.ne.melriro.messenger.presentation;

import static jp.ne.melriro.messenger.JobTestSupport.find;
import static jp.ne.melriro.messenger.JobTestSupport.screen;
import static jp.ne.melriro.messenger.JobTestSupport.showsText;
import static jp.ne.melriro.messenger.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.JobTestSupport;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.domain.entities.TalkRoomInfo;
import jp.ne.melriro.messenger.presentation.activities.MainActivity;
import jp.ne.melriro.messenger.presentation.fragments.MessageListFragment;

/** The Messages tab and talk jobs, each from StartActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {
    private JobTestSupport m_support;

    @Before
    public void setUp() throws Exception {
        m_support = new JobTestSupport("alice:secret:Alice", "bob:secret:Bob", "carol:secret:Carol");
        m_support.befriend("alice", "bob");
    }

    @After
    public void tearDown() {
        m_support.close();
    }

    /** Bob, logged in on the server, opens a chat room with the given members (event 50). */
    private void bobCreatesRoom(String name, String... members) {
        StringBuilder list = new StringBuilder("{\"userid\":\"bob\"}");
        for (String m : members) list.append(",{\"userid\":\"").append(m).append("\"}");
        m_support.server.act("bob", 50, "{\"chatroomname\":\"" + name + "\",\"maker\":\"bob\",\"reqkey\":\"bob_"
                + name + "\",\"extra\":\"\",\"memberlist\":[" + list + "]}");
    }

    private MainActivity loginAndOpenMessages() {
        MainActivity main = m_support.loginToMembers("alice", "secret", "Alice");
        main.findViewById(R.id.navigation_message).performClick();
        waitFor(() -> screen(main, "message_list") != null);
        return main;
    }

    /** The row of the talk list whose title is this text, or null. */
    private static View row(MainActivity main, String title) {
        ListView list = screen(main, "message_list").findViewById(R.id.message_list_mv);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView t = row.findViewById(R.id.row_cell_text);
            if (t != null && title.equals(t.getText().toString())) return row;
        }
        return null;
    }

    private static String text(View row, int id) {
        View v = row.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
    }

    /** The id of the app's talk with this title, as the app keeps it. */
    private String roomId(String title) {
        for (TalkRoomInfo room : JobTestSupport.repository().loadMessageData(m_support.server.baseUrl() + "alice").getTalkRoomList()) {
            if (title.equals(room.getTitle())) return room.getId();
        }
        return null;
    }

    /** Alice's Messages tab with a direct talk from Bob and a chat room "Lunch" that he made. */
    private MainActivity talkAndRoomWithBob() {
        m_support.server.act("bob", 0, null);
        MainActivity main = loginAndOpenMessages();
        m_support.server.sendMessage("bob", "alice", "bobtalk", "hello alice");
        bobCreatesRoom("Lunch", "alice");
        m_support.controllerOf(main).pause().resume();
        waitFor(() -> row(main, "Bob") != null && row(main, "(2)Lunch") != null);
        return main;
    }

    @Test
    public void seeTalks() {
        m_support.server.act("bob", 0, null);
        MainActivity main = loginAndOpenMessages();
        m_support.server.sendMessage("bob", "alice", "bobtalk", "hello alice");
        m_support.server.sendMessage("bob", "alice", "bobtalk", "are you there?");
        bobCreatesRoom("Lunch", "alice");
        bobCreatesRoom("Trip", "alice", "carol");

        // the next sync brings the direct talk and both rooms
        m_support.controllerOf(main).pause().resume();
        waitFor(() -> row(main, "Bob") != null && row(main, "(2)Lunch") != null && row(main, "(3)Trip") != null);
        View bob = row(main, "Bob");
        assertEquals("are you there?", text(bob, R.id.row_cell_text_sub));
        assertEquals("2", text(bob, R.id.row_cell_badge));
        assertEquals("2", text(main.findViewById(R.id.navigation_message), R.id.notification_badge_text));
        assertEquals(View.GONE, screen(main, "message_list").findViewById(R.id.message_list_nothing).getVisibility());
    }

    @Test
    public void refreshTalks() {
        m_support.server.act("bob", 0, null);
        MainActivity main = loginAndOpenMessages();
        bobCreatesRoom("Lunch", "alice");
        m_support.controllerOf(main).pause().resume();
        waitFor(() -> row(main, "(2)Lunch") != null);

        // news that arrive while the list is open come with a pull on it
        m_support.server.sendMessage("bob", "alice", "bobtalk", "hello alice");
        m_support.server.act("bob", 56, "{\"chatroomid\":\"" + roomId("(2)Lunch") + "\",\"userid\":\"bob\",\"username\":\"Bob\",\"status\":3,"
                + "\"destination\":[],\"message\":{\"message\":\"noon%3f\"}}");
        MessageListFragment list = (MessageListFragment) main.getSupportFragmentManager().findFragmentByTag("message_list");
        list.onRefresh();
        waitFor(() -> row(main, "Bob") != null && "noon?".equals(text(row(main, "(2)Lunch"), R.id.row_cell_text_sub)));
        assertEquals("hello alice", text(row(main, "Bob"), R.id.row_cell_text_sub));

        // a room opened with a text: the pull brings no rooms, the next sync brings the room with its text
        bobCreatesRoom("Tea", "alice");
        Matcher tea = Pattern.compile("\"chatroomid\":\"([^\"]+)\",\"reqkey\":\"bob_Tea\"").matcher(fetched("bob", 60));
        assertTrue(tea.find());
        m_support.server.act("bob", 56, "{\"chatroomid\":\"" + tea.group(1) + "\",\"userid\":\"bob\",\"username\":\"Bob\",\"status\":3,"
                + "\"destination\":[],\"message\":{\"message\":\"tea%3f\"}}");
        String roomTexts = AppModule.getStr(R.string.log_req_result, 62, 0);
        int fetches = JobTestSupport.logged(roomTexts);
        list.onRefresh();
        waitFor(() -> JobTestSupport.logged(roomTexts) > fetches);
        m_support.controllerOf(main).pause().resume();
        waitFor(() -> row(main, "(2)Tea") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));     // a poll tick fetches what the counter still announces
        waitFor(() -> "tea?".equals(text(row(main, "(2)Tea"), R.id.row_cell_text_sub)));
    }

    /** Clicks the nearest view that listens for clicks, from the shown TextView with this text. */
    private static void click(View root, String text) {
        View v = find(root, text);
        while (v != null && !v.hasOnClickListeners()) v = (View) v.getParent();
        if (v == null) throw new AssertionError("nothing to click shows " + text);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the talk's editor and taps Send. */
    private static void send(MainActivity main, String text) {
        View talk = screen(main, "message_chat");
        ((EditText) talk.findViewById(R.id.message_editor)).setText(text);
        talk.findViewById(R.id.message_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What a user's app would fetch from the server on its next sync (event 21 or 62). */
    private String fetched(String user, int event) {
        return m_support.server.act(user, event, null);
    }

    @Test
    public void startDirectMessage() {
        m_support.befriend("alice", "bob", "carol");        // carol stays offline
        m_support.server.act("bob", 0, null);
        MainActivity main = loginAndOpenMessages();
        screen(main, "message_list").findViewById(R.id.action_bar_tool_img).performClick();
        screen(main, "message_list").findViewById(R.id.create_direct_msg).performClick();
        View create = screen(main, "create_message");
        assertFalse(create.findViewById(R.id.create_message_enter).isEnabled());
        assertNull(find(create, "Carol"));

        click(create, "Bob");
        create.findViewById(R.id.create_message_enter).performClick();
        waitFor(() -> screen(main, "message_chat") != null);
        String talkId = roomId("Bob");
        waitFor(() -> fetched("bob", 21).contains(talkId));
    }

    @Test
    public void openTalk() {
        m_support.server.act("bob", 0, null);
        MainActivity main = loginAndOpenMessages();
        m_support.server.sendMessage("bob", "alice", "bobtalk", "hello alice");
        m_support.controllerOf(main).pause().resume();
        waitFor(() -> row(main, "Bob") != null);
        assertEquals("1", text(row(main, "Bob"), R.id.row_cell_badge));

        click(row(main, "Bob"), "Bob");
        waitFor(() -> showsText(screen(main, "message_chat"), "hello alice"));
        assertTrue(screen(main, "message_chat").findViewById(R.id.action_bar_image).isShown());
        screen(main, "message_chat").findViewById(R.id.action_bar_back).performClick();
        waitFor(() -> screen(main, "message_chat") == null);
        assertNull(text(row(main, "Bob"), R.id.row_cell_badge));
    }

    @Test
    public void sendMessage() {
        MainActivity main = talkAndRoomWithBob();

        // direct talk: event 7, bob gets it on his next sync
        click(row(main, "Bob"), "Bob");
        send(main, "hiBob");
        waitFor(() -> fetched("bob", 21).contains("hiBob"));

        // a text over 500 characters is cut to 500
        String tooLong = "x".repeat(501);
        ((EditText) screen(main, "message_chat").findViewById(R.id.message_editor)).setText(tooLong);
        assertEquals(500, ((EditText) screen(main, "message_chat").findViewById(R.id.message_editor)).getText().length());
        screen(main, "message_chat").findViewById(R.id.action_bar_back).performClick();
        waitFor(() -> screen(main, "message_chat") == null);

        // chat room: event 56
        click(row(main, "(2)Lunch"), "(2)Lunch");
        send(main, "lunch at noon");
        fetched("bob", 60);                                 // bob's app has its rooms first
        fetched("bob", 20);
        waitFor(() -> fetched("bob", 62).contains("lunch%20at%20noon"));
    }

    @Test
    public void createChatRoom() {
        m_support.befriend("alice", "bob", "carol");
        m_support.server.act("bob", 0, null);
        MainActivity main = loginAndOpenMessages();
        screen(main, "message_list").findViewById(R.id.action_bar_tool_img).performClick();
        screen(main, "message_list").findViewById(R.id.create_chat_room).performClick();
        View create = screen(main, "create_chat_room");

        // an empty name is refused
        create.findViewById(R.id.edit_chat_room_enter).performClick();
        assertEquals(main.getString(R.string.error_empty_room_name), text(create, R.id.chat_room_name_alert));

        // name, members picked with "+", OK: the room comes with the server's join and opens
        ((EditText) create.findViewById(R.id.chat_room_name_edit)).setText("Lunch");
        create.findViewById(R.id.chat_room_member_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(create.findViewById(R.id.edit_chat_room_select_member), "Bob");
        create.findViewById(R.id.action_bar_back).performClick();
        create.findViewById(R.id.edit_chat_room_enter).performClick();
        waitFor(() -> screen(main, "create_chat_room") == null);
        assertNull(row(main, "(2)Lunch"));
        m_support.controllerOf(main).pause().resume();
        waitFor(() -> row(main, "(2)Lunch") != null && screen(main, "message_chat") != null);
        assertTrue(fetched("bob", 60).contains("Lunch"));
    }

    @Test
    public void deleteTalkAndLeaveRoom() {
        MainActivity main = talkAndRoomWithBob();

        // direct talk: event 7 type 1 tells bob that alice left
        click(row(main, "Bob"), main.getString(R.string.button_delete));
        confirm();
        waitFor(() -> row(main, "Bob") == null);
        String left = fetched("bob", 21);
        assertTrue(left, left.contains("bobtalk") && left.contains("\"type\":1"));

        // chat room: event 53, the room's other members hear that alice quit
        click(row(main, "(2)Lunch"), main.getString(R.string.button_delete));
        confirm();
        waitFor(() -> row(main, "(2)Lunch") == null);
        assertTrue(fetched("bob", 60).contains("quit"));
    }

    private static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void resendOrDeleteFailedMessage() {
        m_support.server.act("bob", 0, null);
        MainActivity main = loginAndOpenMessages();
        m_support.server.sendMessage("bob", "alice", "bobtalk", "hello alice");
        m_support.controllerOf(main).pause().resume();
        waitFor(() -> row(main, "Bob") != null);

        // while the server is down what alice sends fails and shows a retry button
        click(row(main, "Bob"), "Bob");
        m_support.server.setDown(true);
        send(main, "first");
        send(main, "second");
        View talk = screen(main, "message_chat");
        waitFor(() -> retryOf(talk, "first") != null && retryOf(talk, "second") != null);
        m_support.server.setDown(false);

        // delete the second, resend the first
        retryOf(talk, "second").performClick();
        actionSheet(main.getString(R.string.alert_menu_delete));
        waitFor(() -> find(talk, "second") == null);
        retryOf(talk, "first").performClick();
        actionSheet(main.getString(R.string.alert_menu_resend));
        waitFor(() -> retryOf(talk, "first") == null);
        String got = fetched("bob", 21);
        assertTrue(got, got.contains("first") && !got.contains("second"));

        // a web conference started while the server is down fails too; its resend starts it (event 9)
        m_support.server.setDown(true);
        talk.findViewById(R.id.action_bar_tool_img).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        talk.findViewById(R.id.create_web_conf).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen(main, "web_meeting").findViewById(R.id.web_conf_enter_button).performClick();
        waitFor(() -> screen(main, "message_chat") != null && noticeRetry(screen(main, "message_chat")) != null);
        m_support.server.setDown(false);
        noticeRetry(screen(main, "message_chat")).performClick();
        actionSheet(main.getString(R.string.alert_menu_resend));
        waitFor(() -> screen(main, "message_chat").findViewById(R.id.message_web_conf).isShown());
        // hello alice, first, and the notice once: the failed one was replaced, not doubled
        assertEquals(3, ((ListView) screen(main, "message_chat").findViewById(R.id.message_chat)).getAdapter().getCount());
        got = fetched("bob", 21);
        assertTrue(got, got.contains("\"roomid\":1"));
    }

    /** The shown retry button of the chat row that holds this text, or null. */
    private static View retryOf(View talk, String text) {
        View v = find(talk, text);
        while (v != null && v.findViewById(R.id.mv_retry_btn) == null) v = (View) v.getParent();
        return v == null || !v.findViewById(R.id.mv_retry_btn).isShown() ? null : v.findViewById(R.id.mv_retry_btn);
    }

    /** The shown retry button of a notice row (a conference start), or null. */
    private static View noticeRetry(View talk) {
        ListView list = talk.findViewById(R.id.message_chat);
        for (int i = 0; i < list.getChildCount(); i++) {
            View notice = list.getChildAt(i).findViewById(R.id.mv_insert_text);
            View retry = list.getChildAt(i).findViewById(R.id.mv_retry_btn);
            if (notice != null && notice.isShown() && retry.isShown()) return retry;
        }
        return null;
    }

    /** Taps the button with this title in the action sheet that is showing. */
    private static void actionSheet(String title) {
        shadowOf(Looper.getMainLooper()).idle();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), title);
    }
}
