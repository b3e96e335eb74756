package jp.ne.melriro.messenger.presentation;

import static jp.ne.melriro.messenger.JobTestSupport.latestAlert;
import static jp.ne.melriro.messenger.JobTestSupport.assertShown;
import static jp.ne.melriro.messenger.JobTestSupport.screen;
import static jp.ne.melriro.messenger.JobTestSupport.showsText;
import static jp.ne.melriro.messenger.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.JobTestSupport;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.domain.utils.LayoutUtils;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.presentation.activities.MainActivity;

/** The talk-screen jobs, each from StartActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TalkJobsTest {
    private JobTestSupport m_support;
    private MainActivity m_main;

    @Before
    public void setUp() throws Exception {
        m_support = new JobTestSupport("alice:secret:Alice", "bob:secret:Bob", "carol:secret:Carol");
        contacts("alice", "bob", "carol");
        contacts("bob", "alice");
        contacts("carol", "alice");
        m_support.server.act("bob", 0, null);
        m_support.server.act("carol", 0, null);
    }

    @After
    public void tearDown() {
        m_support.close();
    }

    /** Alice logs in; Bob and Carol are online contacts of hers. */
    private void start() {
        m_main = m_support.loginToMembers("alice", "secret", "Alice");
    }

    /** Stores the owner's contact list on the server as the owner's app would (event 2). */
    private void contacts(String owner, String... ids) {
        StringBuilder users = new StringBuilder();
        for (String id : ids) {
            users.append(users.length() == 0 ? "" : ",").append("{\"userid\":\"").append(id).append("\"}");
        }
        m_support.server.act(owner, 2, "[{\"groupname\":\"Friends\",\"default\":1,\"groupusers\":[" + users + "]}]");
    }

    /**
     * Bob makes a chat room with Alice (event 50); Alice's app learns of it on its next sync.
     * Returns the room id from Bob's own join.
     */
    private String bobMakesRoom(String name) {
        m_support.server.act("bob", 50, "{\"chatroomname\":\"" + name + "\",\"maker\":\"bob\",\"reqkey\":\"bob_1\","
                + "\"extra\":\"\",\"memberlist\":[{\"userid\":\"bob\"},{\"userid\":\"alice\"}]}");
        JsonObject join = JsonParser.parseString(m_support.server.act("bob", 60, null)).getAsJsonObject()
                .getAsJsonArray("member").get(0).getAsJsonObject().getAsJsonArray("join").get(0).getAsJsonObject();
        String roomId = Uri.decode(join.get("chatroomid").getAsString());
        m_support.server.act("bob", 20, null);             // bob's next sync: his texts may come
        sync();
        m_main.findViewById(R.id.navigation_message).performClick();
        waitFor(() -> find(screen(m_main, "message_list"), name) != null);
        return roomId;
    }

    /** The app syncs with the server on every return to the foreground. */
    private void sync() {
        m_support.controllerOf(m_main).pause().resume();
    }

    /** Opens the Messages tab and taps the talk whose row title contains the text. */
    private View openTalk(String title) {
        m_main.findViewById(R.id.navigation_message).performClick();
        waitFor(() -> find(screen(m_main, "message_list"), title) != null);
        tap(find(screen(m_main, "message_list"), title));
        waitFor(() -> screen(m_main, "message_chat") != null);
        return screen(m_main, "message_chat");
    }

    /** Opens the talk screen's tool menu and taps one of its items. */
    private static void menu(View talk, int itemId) {
        talk.findViewById(R.id.action_bar_tool_img).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(talk.findViewById(itemId).isClickable());
        talk.findViewById(itemId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A shown TextView under root whose text contains the given text. */
    private static TextView find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text) && root.isShown()) {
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

    /** Clicks the view or its nearest ancestor that listens for clicks. */
    private static void tap(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickPositive() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent waitStartedForResult() {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            ShadowActivity.IntentForResult started = shadowOf(m_main).getNextStartedActivityForResult();
            return started != null && (next[0] = started.intent) != null;
        });
        return next[0];
    }

    @Test
    public void seeChatRoomMembers() {
        start();
        bobMakesRoom("Plans");
        View talk = openTalk("Plans");

        talk.findViewById(R.id.action_bar_base).performClick();
        assertShown(m_main, "message_member");
        View members = screen(m_main, "message_member");
        assertTrue(showsText(members, "Alice"));
        assertTrue(showsText(members, "Bob"));

        members.findViewById(R.id.action_bar_back).performClick();
        assertNull(screen(m_main, "message_member"));
    }

    @Test
    public void inviteMembers() {
        start();
        bobMakesRoom("Plans");
        View talk = openTalk("Plans");
        menu(talk, R.id.invite_member);
        assertShown(m_main, "message_invite");
        View invite = screen(m_main, "message_invite");
        // online contacts not yet in the room; Enter waits for a choice
        assertNotNull(find(invite, "Carol"));
        assertNull(find(invite, "Bob"));
        assertFalse(invite.findViewById(R.id.chat_invitation_enter).isEnabled());

        tap(find(invite, "Carol"));
        invite.findViewById(R.id.chat_invitation_enter).performClick();
        waitFor(() -> screen(m_main, "message_invite") == null);

        // the server's join brings Carol into Alice's room
        sync();
        waitFor(() -> find(screen(m_main, "message_list"), "(3)Plans") != null);
        assertTrue(m_support.server.act("carol", 60, null).contains("Plans"));
    }

    @Test
    public void chatRoomFromDirectTalk() {
        start();
        m_support.server.sendMessage("bob", "alice", "bob20261217120000", "Hi Alice");
        sync();
        View talk = openTalk("Bob");
        menu(talk, R.id.create_chat_room);
        assertShown(m_main, "create_chat_room");
        View create = screen(m_main, "create_chat_room");
        ((EditText) create.findViewById(R.id.chat_room_name_edit)).setText("Lunch");
        create.findViewById(R.id.edit_chat_room_enter).performClick();

        // the room with Bob opens once the server's join arrives
        sync();
        waitFor(() -> screen(m_main, "message_chat") != null
                && find(screen(m_main, "message_chat").findViewById(R.id.action_bar), "(2)Lunch") != null);
        assertTrue(m_support.server.act("bob", 60, null).contains("Lunch"));
    }

    @Test
    public void roomSettings() throws Exception {
        start();
        String roomId = bobMakesRoom("Plans");
        m_support.server.act("bob", 56, "{\"userid\":\"bob\",\"username\":\"Bob\",\"status\":3,\"chatroomid\":\""
                + roomId + "\",\"message\":{\"message\":\"See%20you\"}}");
        sync();
        View talk = openTalk("Plans");
        waitFor(() -> find(talk, "See you") != null);
        menu(talk, R.id.setting);
        assertShown(m_main, "room_setting");
        View setting = screen(m_main, "room_setting");

        // rename: the server tells every member (event 52, then 61 update)
        setting.findViewById(R.id.setting_chat_room_name).performClick();
        ((EditText) setting.findViewById(R.id.chat_room_name_edit)).setText("Trip");
        setting.findViewById(R.id.edit_chat_room_name_enter).performClick();
        waitFor(() -> setting.findViewById(R.id.setting_base).isShown());
        assertTrue(m_support.server.act("bob", 61, null).contains("Trip"));
        sync();
        waitFor(() -> find(screen(m_main, "message_list"), "Trip") != null);

        // export: a text file of the talk goes out through the share Intent, and is removed after
        setting.findViewById(R.id.setting_share).performClick();
        clickPositive();
        Intent share = waitStartedForResult();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        File file = new File(m_main.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), uri.getLastPathSegment());
        assertEquals("alice_(2)Trip.txt", file.getName());
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("[Bob]\nSee you\n"));
        shadowOf(m_main).receiveResult(share, Activity.RESULT_OK, null);
        assertFalse(file.exists());

        // leave: event 53, the room is gone here and Bob hears of it
        setting.findViewById(R.id.setting_leave).performClick();
        clickPositive();
        waitFor(() -> screen(m_main, "room_setting") == null);
        waitFor(() -> find(screen(m_main, "message_list"), "Trip") == null);
        assertTrue(m_support.server.act("bob", 60, null).contains("quit"));

        // leaving a direct talk: event 7 type 1 tells Bob, and the talk is gone here
        m_support.server.sendMessage("bob", "alice", "bob20261217120000", "Hi Alice");
        sync();
        menu(openTalk("Bob"), R.id.setting);
        screen(m_main, "room_setting").findViewById(R.id.setting_leave).performClick();
        clickPositive();
        waitFor(() -> screen(m_main, "room_setting") == null && screen(m_main, "message_chat") == null);
        assertNull(find(screen(m_main, "message_list"), "Bob"));
        assertTrue(m_support.server.act("bob", 21, null).contains("\"type\":1"));
    }

    @Test
    public void webConference() {
        start();
        String roomId = bobMakesRoom("Plans");
        View talk = openTalk("Plans");
        menu(talk, R.id.create_web_conf);
        assertShown(m_main, "web_meeting");
        View enter = screen(m_main, "web_meeting").findViewById(R.id.web_conf_enter_button);

        // while Bob's conference runs in the room, a new one is refused; Enter stays usable
        String bobConf = "{\"userid\":\"bob\",\"username\":\"Bob\",\"status\":3,\"chatroomid\":\"" + roomId
                + "\",\"roomid\":7,\"type\":";
        m_support.server.act("bob", 57, bobConf + "0}");
        sync();
        waitFor(() -> find(screen(m_main, "message_list"), LayoutUtils.getMessageCliche("Bob", 2)) != null);
        enter.performClick();
        waitFor(() -> latestAlert() != null);
        assertEquals(AppModule.getStr(R.string.error_web_conf_started), latestAlert());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertTrue(enter.isEnabled());
        m_support.server.act("bob", 57, bobConf + "1}");
        sync();
        waitFor(() -> find(screen(m_main, "message_list"), LayoutUtils.getMessageCliche("Bob", 3)) != null);

        enter.performClick();

        // started: the banner offers Enter and End, and Bob hears of the conference (event 57)
        waitFor(() -> screen(m_main, "message_chat") != null
                && screen(m_main, "message_chat").findViewById(R.id.message_web_conf).isShown());
        View chat = screen(m_main, "message_chat");
        assertTrue(chat.findViewById(R.id.message_web_conf_end).isShown());
        assertTrue(m_support.server.act("bob", 62, null).contains("\"type\":0"));

        // join: the conference app is opened with the server's answer
        chat.findViewById(R.id.message_web_conf_start).performClick();
        Intent view = JobTestSupport.nextStarted(m_main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri uri = view.getData();
        assertEquals(AppModule.getStr(R.string.collabo_scheme), uri.getScheme());
        assertEquals("enter", uri.getQueryParameter("mode"));
        assertEquals("alice", uri.getQueryParameter("id"));
        assertEquals("secret", uri.getQueryParameter("pw"));
        assertEquals("company", uri.getQueryParameter("t"));
        assertEquals("1", uri.getQueryParameter("r"));

        // end: event 57 type 1, the banner goes and the conference is over on the server
        chat.findViewById(R.id.message_web_conf_end).performClick();
        waitFor(() -> !chat.findViewById(R.id.message_web_conf).isShown());
        assertTrue(m_support.server.act("bob", 62, null).contains("\"type\":1"));
    }

    @Test
    public void webConferenceNotAllowed() {
        // the company allows neither web conferences nor new chat rooms
        m_support.server.setSetting("PRESENCE_DISABLE_WEBCONF", "Y");
        m_support.server.setSetting("PRESENCE_CHATROOM_DISABLE", "Y");
        start();
        bobMakesRoom("Plans");
        View talk = openTalk("Plans");
        talk.findViewById(R.id.action_bar_tool_img).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(talk.findViewById(R.id.setting).isClickable());
        assertFalse(talk.findViewById(R.id.create_web_conf).isClickable());
    }
}
