/*
 * Drives the Members tab of MainActivity end to end under Robolectric. Each test logs in through
 * StartActivity against a StubServer holding four users of one company, taps the screens as a user
 * would, and then checks both the views and what the server stores. Helpers seed contact groups
 * through server events, read the server's lists back URL-decoded, and find views by their shown
 * text. waitFor repeatedly idles the main looper between checks, because network replies arrive on
 * a real thread and are handled later. setUp builds fresh app and server state for each test, and
 * tearDown must close it.
 */
package jp.ne.melriro.messenger.presentation;

import static jp.ne.melriro.messenger.JobTestSupport.find;
import static jp.ne.melriro.messenger.JobTestSupport.latestAlert;
import static jp.ne.melriro.messenger.JobTestSupport.assertShown;
import static jp.ne.melriro.messenger.JobTestSupport.nextStarted;
import static jp.ne.melriro.messenger.JobTestSupport.screen;
import static jp.ne.melriro.messenger.JobTestSupport.showsText;
import static jp.ne.melriro.messenger.JobTestSupport.typeLogin;
import static jp.ne.melriro.messenger.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.JobTestSupport;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.presentation.activities.MainActivity;
import jp.ne.melriro.messenger.presentation.activities.StartActivity;
import jp.ne.quademex.MemberListView.MemberListView;

/**
 * The Members tab jobs, each from StartActivity against the stand-in server.
 * Prohibiting a member has no test: no control of the screen reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberJobsTest {
    /**
     * Created anew in setUp for every test and closed in tearDown, so no activity, server or
     * stored login URL carries over between tests.
     */
    private JobTestSupport m_support;

    @Before
    public void setUp() throws Exception {
        // Each argument is "id:password:name". The constructor also resets the app's static state
        // and points the stored login URL at the new server's free port.
        m_support = new JobTestSupport("alice:secret:Alice", "bob:pw:Bob", "carol:pw:Carol", "dave:pw:Dave");
    }

    @After
    public void tearDown() {
        // Pauses, stops and destroys every activity opened through the support, then stops the
        // server. Without this, activities from one test would keep running into the next.
        m_support.close();
    }

    // ---------------------------------------------------------------------------------------
    // helpers

    /** Stores the user's contact groups on the server as that user's app uploads them (event 2). */
    private void contacts(String owner, String... groups) {
        // Each group argument is "name:id:id…". For example, "Team:bob:carol" becomes
        // {"groupname":"Team","default":0,"groupusers":[bob, carol]}, with each user's name set to
        // the id and an empty comment.
        StringBuilder json = new StringBuilder("[");
        for (String group : groups) {
            String[] p = group.split(":");
            // The builder starts with "[", so a length above 1 means a group is already written
            // and needs a comma before the next.
            if (json.length() > 1) json.append(',');
            json.append("{\"groupname\":\"").append(p[0]).append("\",\"default\":0,\"groupusers\":[");
            for (int i = 1; i < p.length; i++) {
                // p[1] is the first user, so the comma goes only before the second and later
                // users.
                if (i > 1) json.append(',');
                json.append("{\"userid\":\"").append(p[i]).append("\",\"username\":\"").append(p[i]).append("\",\"usercomment\":\"\"}");
            }
            json.append("]}");
        }
        // A single event-2 call carries all the groups, which replace whatever list the owner had
        // on the server.
        m_support.server.act(owner, 2, json.append(']').toString());
    }

    private JsonArray serverList(String owner) {
        // Event 1's answer is a JSON object whose "json_data" array holds the owner's groups, each
        // with a "groupusers" array.
        return JsonParser.parseString(m_support.server.act(owner, 1, null)).getAsJsonObject().getAsJsonArray("json_data");
    }

    /** The user's contact groups as the server now holds them: group name → "id,id". */
    private JsonObject serverGroups(String owner) {
        JsonObject out = new JsonObject();
        for (JsonElement g : serverList(owner)) {
            StringBuilder ids = new StringBuilder();
            for (JsonElement m : g.getAsJsonObject().getAsJsonArray("groupusers")) {
                if (ids.length() > 0) ids.append(',');
                // The server returns ids and names URL-encoded, so they are decoded before
                // comparing. Ids keep the server's order, so "bob,carol" also checks the order.
                ids.append(dec(m.getAsJsonObject().get("userid").getAsString()));
            }
            // If two groups share a decoded name, the later one overwrites the earlier property.
            out.addProperty(dec(g.getAsJsonObject().get("groupname").getAsString()), ids.toString());
        }
        return out;
    }

    /** A member's entry in the owner's list as the server returns it (name, comment, status). */
    private JsonObject serverEntry(String owner, String id) {
        // Returns the first match in any group. Callers chain .get on the result, so they need the
        // id to be present, or a NullPointerException ends the test.
        for (JsonElement g : serverList(owner)) {
            for (JsonElement m : g.getAsJsonObject().getAsJsonArray("groupusers")) {
                if (id.equals(dec(m.getAsJsonObject().get("userid").getAsString()))) return m.getAsJsonObject();
            }
        }
        return null;
    }

    private static String dec(String s) {
        // Decodes as UTF-8 form encoding, so both "%20" and "+" become a space.
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static void idle() {
        // Runs only tasks already due on the main looper. It does not wait for network replies;
        // waitFor is needed for those.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row or control that shows this text, as a finger would. */
    private static void tap(View root, String text) {
        // The search matches exact text and only views that are shown, so a collapsed or hidden
        // row fails the assertion here.
        TextView label = find(root, text);
        assertNotNull("\"" + text + "\" not shown", label);
        View v = label;
        while (v != null) {
            // Climbs from the label to the nearest ancestor with its own click listener, as a
            // touch on the label would reach it.
            if (v.hasOnClickListeners()) {
                v.performClick();
                idle();
                return;
            }
            ViewParent parent = v.getParent();
            // Rows inside an AdapterView are usually clicked through the list's item listener
            // rather than their own. The row that is the list's direct child gives the position
            // and id for performItemClick.
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
            v = parent instanceof View ? (View) parent : null;
        }
        // Reached only when neither a listener nor an AdapterView row was found up to the view
        // root.
        throw new AssertionError("\"" + text + "\" is not tappable");
    }

    /** The status icon shown in the member list row that shows this name. */
    private static int statusIcon(View root, String name) {
        // Climbs from the name's TextView to the first ancestor that contains row_cell_image,
        // which is taken as the row. A name that isn't shown makes find return null, and the loop
        // then throws.
        View row = find(root, name);
        while (row.findViewById(R.id.row_cell_image) == null) row = (View) row.getParent();
        ImageView icon = row.findViewById(R.id.row_cell_image);
        // Compares by the resource id the drawable was created from, for example
        // R.drawable.ic_status_online, rather than by the pixels.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static View members(MainActivity main) {
        return screen(main, "member_list");
    }

    /** Opens the tool's action sheet on the member list and picks an entry. */
    private static void toolMenu(MainActivity main, int titleId) {
        // The tool image opens a dialog. The latest dialog's decor view is searched for the entry
        // whose text is the given string resource.
        members(main).findViewById(R.id.action_bar_tool_img).performClick();
        idle();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AppModule.getStr(titleId));
    }

    private static void select(Spinner spinner, String item) {
        // The loop does not stop at the first match, so the last item with this text is the one
        // selected. The assertion then checks that the selection took.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(String.valueOf(spinner.getItemAtPosition(i)))) spinner.setSelection(i);
        }
        assertEquals(item, String.valueOf(spinner.getSelectedItem()));
    }

    /** Confirms the open alert with its positive button. */
    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        // Presses the positive button directly, and then idles so that its handler runs before the
        // next step.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** What the swipe gesture does: the layout shows its spinner and calls its listener. */
    private static void pullToRefresh(MainActivity main) {
        SwipeRefreshLayout srl = members(main).findViewById(R.id.member_list_swipe);
        // setRefreshing alone does not call the listener. The fragment under the "member_list" tag
        // is the listener, so its onRefresh is called directly on the next line.
        srl.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager().findFragmentByTag("member_list")).onRefresh();
    }

    /** Alice and Bob in each other's list (Alice's group "Team"), Bob logged in, then Alice logs in. */
    private MainActivity aliceWithBob() {
        // Both users list each other, so each shows in the other's groups. Event 0 for bob comes
        // before Alice logs in, which the test relies on for Bob's online icon.
        contacts("alice", "Team:bob");
        contacts("bob", "Team:alice");
        m_support.server.act("bob", 0, null);
        MainActivity main = m_support.loginToMembers("alice", "secret", "Alice");
        // The list fills after the server replies, so the test waits until Bob's row is shown.
        waitFor(() -> showsText(members(main), "Bob"));
        return main;
    }

    // ---------------------------------------------------------------------------------------
    // jobs

    /** Profile, groups with presence; pull-to-refresh brings news from the server. */
    @Test
    public void seeAndRefreshMembers() {
        MainActivity main = aliceWithBob();
        View list = members(main);
        assertTrue(showsText(list, "Alice"));
        assertTrue(showsText(list, "Team"));
        // The default group's header is shown even though the seeded contacts for Alice hold only
        // the non-default group "Team".
        assertTrue(showsText(list, AppModule.getStr(R.string.default_group)));
        assertEquals(R.drawable.ic_status_online, statusIcon(list, "Bob"));

        // Carol asks for a contact, Bob goes busy under a new name
        m_support.server.requestContact("carol", "alice");
        // Event 6 renames Bob to "Bobby" and sets userstatus 2, which the refreshed row shows as
        // ic_status_busy.
        m_support.server.act("bob", 6, "{\"userid\":\"bob\",\"username\":\"Bobby\",\"usercomment\":\"out\",\"userstatus\":2}");
        pullToRefresh(main);
        // Neither change is waited for before the refresh, so seeing both names shows that
        // pull-to-refresh fetched them.
        waitFor(() -> showsText(members(main), "Bobby") && showsText(members(main), "Carol"));
        assertEquals(R.drawable.ic_status_busy, statusIcon(members(main), "Bobby"));
        SwipeRefreshLayout srl = members(main).findViewById(R.id.member_list_swipe);
        // The spinner that pullToRefresh switched on must be turned off again by the app once the
        // refresh is done.
        waitFor(() -> !srl.isRefreshing());
    }

    /** The search box finds members by id or name; clearing it shows the list again. */
    @Test
    public void searchMembers() {
        contacts("alice", "Team:bob:carol");
        MainActivity main = m_support.loginToMembers("alice", "secret", "Alice");
        View list = members(main);
        waitFor(() -> showsText(list, "Carol"));
        SearchView search = list.findViewById(R.id.member_list_search);
        View results = list.findViewById(R.id.search_list_slv);

        // Sets the query without submitting it. idleFor then moves the main looper's clock ahead
        // two seconds, so any delayed task the query posted can run.
        search.setQuery("car", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // "car" matches Carol, and Bob, who is in the same group, must not be in the results.
        waitFor(() -> results.isShown() && showsText(results, "Carol"));
        assertFalse(showsText(results, "Bob"));

        // a result opens the member card (a popup under the member list's tag)
        tap(results, "Carol");
        // The member card shows the id in the form "( carol )", which marks that the card opened.
        waitFor(() -> find(main.getWindow().getDecorView(), "( carol )") != null);

        // Clearing the query must hide the results list and show the member list again.
        search.setQuery("", false);
        idle();
        assertFalse(results.isShown());
        assertTrue(list.findViewById(R.id.member_list_mlv).isShown());
    }

    /** Section headers and group headers collapse and expand their rows. */
    @Test
    public void expandAndCollapseSections() {
        MainActivity main = aliceWithBob();
        // The first tap on the group header collapses its rows and the second tap reopens them.
        tap(members(main), "Team");
        waitFor(() -> !showsText(members(main), "Bob"));
        tap(members(main), "Team");
        waitFor(() -> showsText(members(main), "Bob"));

        // Collapsing the group section hides "Team", and collapsing the profile section hides
        // Alice's own row. Reopening the group section brings back both "Team" and Bob, so Team's
        // own expanded state was kept.
        tap(members(main), AppModule.getStr(R.string.section_group));
        waitFor(() -> !showsText(members(main), "Team"));
        tap(members(main), AppModule.getStr(R.string.section_profile));
        waitFor(() -> !showsText(members(main), "Alice"));
        tap(members(main), AppModule.getStr(R.string.section_group));
        waitFor(() -> showsText(members(main), "Team") && showsText(members(main), "Bob"));
    }

    /** Add a member by id; empty, own, present and unknown ids are refused. */
    @Test
    public void addMember() {
        MainActivity main = aliceWithBob();
        toolMenu(main, R.string.menu_add_member);
        assertShown(main, "add_member");
        View screen = screen(main, "add_member");
        EditText id = screen.findViewById(R.id.member_add_id_edit);
        TextView alert = screen.findViewById(R.id.member_add_alert);
        View enter = screen.findViewById(R.id.member_add_enter_button);

        // Each refusal below is written into the screen's inline alert text, except the unknown
        // id, which needs a server round trip and shows an alert dialog.
        enter.performClick();
        waitFor(() -> alert.isShown());
        assertEquals(AppModule.getStr(R.string.error_member_not_entered), alert.getText().toString());

        id.setText("alice");
        enter.performClick();
        waitFor(() -> alert.isShown());
        assertEquals(AppModule.getStr(R.string.error_my_user_id), alert.getText().toString());

        id.setText("bob");
        enter.performClick();
        waitFor(() -> alert.isShown());
        assertEquals(AppModule.getStr(R.string.error_id_already_added), alert.getText().toString());

        id.setText("nobody");
        enter.performClick();
        waitFor(() -> latestAlert() != null);
        assertEquals(AppModule.getStr(R.string.error_member_not_found), latestAlert());
        // The dialog is dismissed so that latestAlert does not still report it in later steps.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // a known id goes into the chosen group and its user gets the request
        select((Spinner) screen.findViewById(R.id.member_add_group_spinner), "Team");
        // The id is typed as "Carol" but stored as "carol", so the case of the typed id is not
        // kept.
        id.setText("Carol");
        enter.performClick();
        // On success the id field is cleared, which is the signal the test waits for.
        waitFor(() -> id.getText().length() == 0);
        assertFalse(alert.isShown());
        assertEquals("bob,carol", serverGroups("alice").get("Team").getAsString());
        // Event 25's answer for carol holds a "request" array, and the add must have left exactly
        // one request in it.
        assertEquals(1, JsonParser.parseString(m_support.server.act("carol", 25, null)).getAsJsonObject()
                .getAsJsonArray("request").size());
    }

    /** Create a group; an empty name is refused. */
    @Test
    public void createGroup() {
        MainActivity main = aliceWithBob();
        toolMenu(main, R.string.menu_add_group);
        assertShown(main, "add_group");
        View screen = screen(main, "add_group");
        EditText name = screen.findViewById(R.id.group_add_edit);
        TextView alert = screen.findViewById(R.id.group_add_alert);

        // The empty-name check gives its answer without waiting, so the alert is asserted right
        // away with no waitFor.
        screen.findViewById(R.id.add_group_enter).performClick();
        assertTrue(alert.isShown());
        assertEquals(AppModule.getStr(R.string.error_group_not_entered), alert.getText().toString());

        name.setText("Friends");
        screen.findViewById(R.id.add_group_enter).performClick();
        waitFor(() -> name.getText().length() == 0);
        assertTrue(serverGroups("alice").has("Friends"));

        // the next add shows the progress cover shaded again, as it was before the first completed
        name.setText("Family");
        // Clicking again right after the first add completed must show the progress cover shaded,
        // not transparent, while the second request is pending.
        screen.findViewById(R.id.add_group_enter).performClick();
        View progress = main.findViewById(R.id.progress_view);
        assertTrue(progress.isShown());
        assertNotEquals(Color.TRANSPARENT, ((ColorDrawable) progress.getBackground()).getColor());
        waitFor(() -> name.getText().length() == 0);

        screen.findViewById(R.id.action_bar_back).performClick();
        waitFor(() -> screen(main, "add_group") == null && showsText(members(main), "Friends"));

        // the sections after the new group keep their state: all open, as they were
        MemberListView list = members(main).findViewById(R.id.member_list_mlv);
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            assertTrue("section " + i, list.isGroupExpanded(i));
        }
    }

    /** Rename a group, choose its members, delete it (its members move to the default group). */
    @Test
    public void editGroup() {
        contacts("alice", "Team:bob", "Other:carol");
        MainActivity main = m_support.loginToMembers("alice", "secret", "Alice");
        waitFor(() -> showsText(members(main), "Carol"));

        toolMenu(main, R.string.menu_edit_group);
        assertShown(main, "edit_group");
        View screen = screen(main, "edit_group");
        // Tapping a group opens its edit form with the name field filled in, which the next
        // assertion checks.
        tap(screen, "Team");
        EditText name = screen.findViewById(R.id.group_name_edit);
        assertEquals("Team", name.getText().toString());
        name.setText("Crew");
        // The member image opens a member selection list. Tapping Carol adds her, and going back
        // returns to the form with the new name still typed.
        screen.findViewById(R.id.group_member_image).performClick();
        idle();
        tap(screen.findViewById(R.id.edit_group_select_member), "Carol");
        screen.findViewById(R.id.action_bar_back).performClick();
        idle();
        assertEquals("Crew", name.getText().toString());
        screen.findViewById(R.id.edit_group_enter).performClick();
        // The rename replaces "Team" rather than adding a group, and the members are now Bob and
        // the newly picked Carol.
        waitFor(() -> serverGroups("alice").has("Crew"));
        JsonObject groups = serverGroups("alice");
        assertFalse(groups.has("Team"));
        assertEquals("bob,carol", groups.get("Crew").getAsString());
        waitFor(() -> showsText(members(main), "Crew"));

        // delete it: its members move to the default group
        waitFor(() -> screen.findViewById(R.id.edit_group_select_group).isShown());
        tap(screen, "Crew");
        // The tool button asks for confirmation before deleting. Once confirmed, the group's
        // members are stored under the group named by the default_group string.
        screen.findViewById(R.id.action_bar_tool_btn).performClick();
        idle();
        confirm();
        waitFor(() -> !serverGroups("alice").has("Crew"));
        assertEquals("bob,carol", serverGroups("alice").get(AppModule.getStr(R.string.default_group)).getAsString());
        waitFor(() -> !showsText(screen, "Crew"));

        screen.findViewById(R.id.action_bar_back).performClick();
        waitFor(() -> screen(main, "edit_group") == null && !showsText(members(main), "Crew"));
    }

    /** Accept a contact request into a group; reject another. */
    @Test
    public void answerContactRequests() {
        // The requests exist before Alice logs in, and the test still refreshes and waits until
        // both names show.
        m_support.server.requestContact("carol", "alice");
        m_support.server.requestContact("dave", "alice");
        MainActivity main = aliceWithBob();
        pullToRefresh(main);
        waitFor(() -> showsText(members(main), "Carol") && showsText(members(main), "Dave"));

        tap(members(main), "Carol");
        // The root view of the approval button is the card popup that holds the group spinner, and
        // the same root is searched again for Dave's reject button.
        View popup = main.findViewById(R.id.approval_button).getRootView();
        select((Spinner) popup.findViewById(R.id.group_select_list), "Team");
        popup.findViewById(R.id.approval_button).performClick();
        waitFor(() -> serverGroups("alice").get("Team").getAsString().equals("bob,carol"));

        tap(members(main), "Dave");
        popup.findViewById(R.id.reject_button).performClick();
        waitFor(() -> !showsText(members(main), "Dave"));
        // Event 20's "req_user" count must be zero once both requests have been answered, and Dave
        // must be in none of Alice's groups.
        assertEquals(0, JsonParser.parseString(m_support.server.act("alice", 20, null)).getAsJsonObject().get("req_user").getAsInt());
        assertFalse(serverGroups("alice").toString().contains("dave"));
    }

    /** Delete a member from the row's option button. */
    @Test
    public void deleteMember() {
        MainActivity main = aliceWithBob();
        // the row's second page holds the delete button
        View row = find(members(main), "Bob");
        while (!(row instanceof ViewPager)) row = (View) row.getParent();
        ((ViewPager) row).setCurrentItem(1, false);
        idle();
        tap(row, AppModule.getStr(R.string.button_delete));
        // The confirmation text is the alert_delete_member string with the member's name filled
        // in.
        assertEquals(AppModule.getStr(R.string.alert_delete_member, "Bob"), latestAlert());
        confirm();
        waitFor(() -> !showsText(members(main), "Bob"));
        assertFalse(serverGroups("alice").toString().contains("bob"));
    }

    /** The member card, then a direct talk from it. */
    @Test
    public void memberCardAndDirectTalk() {
        MainActivity main = aliceWithBob();
        tap(members(main), "Bob");
        View window = main.getWindow().getDecorView();
        waitFor(() -> find(window, "( bob )") != null);
        // Opening a direct talk from the card must show the chat screen and leave one message from
        // alice in Bob's event-21 answer.
        window.findViewById(R.id.message_button).performClick();
        idle();
        waitFor(() -> screen(main, "message_chat") != null);
        JsonArray news = JsonParser.parseString(m_support.server.act("bob", 21, null)).getAsJsonObject().getAsJsonArray("message");
        assertEquals(1, news.size());
        assertEquals("alice", dec(news.get(0).getAsJsonObject().get("userid").getAsString()));

        // Bob renames himself; at Alice's next login the talk shows his new name
        screen(main, "message_chat").findViewById(R.id.action_bar_back).performClick();
        waitFor(() -> screen(main, "message_chat") == null);
        m_support.server.act("bob", 6, "{\"userid\":\"bob\",\"username\":\"Bobby\",\"usercomment\":\"\",\"userstatus\":3}");
        // After event 0 for alice on the server, resuming MainActivity makes it start
        // StartActivity, which the test follows to log in again.
        m_support.server.act("alice", 0, null);
        m_support.controllerOf(main).pause().resume();
        StartActivity start = m_support.openStart(nextStarted(main));
        typeLogin(start, "alice", "secret", "Alice", false);
        MainActivity again = m_support.openMain(nextStarted(start));
        // The message tab's talk list must show Bob's new name, taken from the server at the new
        // login.
        again.findViewById(R.id.navigation_message).performClick();
        waitFor(() -> showsText(screen(again, "message_list"), "Bobby"));
    }

    /** Edit one's own name, comment and status; sent on leaving the screen. */
    @Test
    public void editOwnProfile() {
        MainActivity main = aliceWithBob();
        // Tapping one's own name opens the user_info screen rather than a member card.
        tap(members(main), "Alice");
        assertShown(main, "user_info");
        View screen = screen(main, "user_info");
        ((EditText) screen.findViewById(R.id.user_info_name)).setText("Alicia");
        ((EditText) screen.findViewById(R.id.user_info_comment)).setText("in a meeting");
        // One click on the status control is expected to move Alice to userstatus 2, as the server
        // entry later shows.
        screen.findViewById(R.id.user_info_status).performClick();
        screen.findViewById(R.id.action_bar_back).performClick();
        waitFor(() -> screen(main, "user_info") == null);

        // Changes are sent only on leaving the screen, so the test waits until Bob's copy of
        // Alice's entry carries the new name.
        waitFor(() -> "Alicia".equals(dec(serverEntry("bob", "alice").get("username").getAsString())));
        JsonObject seen = serverEntry("bob", "alice");
        assertEquals("in a meeting", dec(seen.get("usercomment").getAsString()));
        assertEquals(2, seen.get("userstatus").getAsInt());
        waitFor(() -> showsText(members(main), "Alicia"));
    }

    /** The group's icon opens chat room creation with the group's members. */
    @Test
    public void chatRoomFromGroup() {
        MainActivity main = aliceWithBob();
        View header = find(members(main), "Team");
        ((View) header.getParent()).findViewById(R.id.row_section_icon).performClick();
        idle();
        assertShown(main, "create_chat_room");
        View screen = screen(main, "create_chat_room");
        ((EditText) screen.findViewById(R.id.chat_room_name_edit)).setText("Team room");
        screen.findViewById(R.id.edit_chat_room_enter).performClick();
        idle();
        // Event 60's answer for bob must hold the new room's name URL-encoded, with the space
        // written as "%20".
        waitFor(() -> m_support.server.act("bob", 60, null).contains("Team%20room"));
    }
}
