/*
 * Drives MainActivity under Robolectric against the loopback GuildSite server, which setUp starts
 * and tearDown stops, and checks the guild list's paging, search, intro dialog, pull-to-refresh,
 * load failure, drawer navigation and back key. After each action that starts a load, the test
 * waits on the activity's guildTask and then idles the main looper, so the result has reached the
 * list before any assertion. Expected rows are rebuilt from guilds.txt by siteRows in the same
 * text form that Start.rows reads back from the list, so the two can be compared with
 * assertEquals.
 */
package app.selviren.kartrider_guild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import guildsite.GuildSite;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Row text the list is expected to show for a requested page that lies past the site's last
     * guild.
     */
    static final String PLACEHOLDER = "길드명 | 길드마스터 : 길드마스터 | 1위 | 정회원 : 0명";

    HttpServer site;
    List<String[]> guilds;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server takes a fresh port and repoints the JVM's HTTP proxy at it, so it must be up
        // before the activity is built, since the first load already exists once setup returns.
        site = GuildSite.start();
        guilds = GuildSite.guilds();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        finishLoad();
    }

    @After
    public void tearDown() {
        site.stop(0);
    }

    void finishLoad() throws Exception {
        // get blocks for at most 10 seconds and fails the test on timeout; idling afterwards runs
        // the main-thread work queued meanwhile, so the list is updated.
        activity.guildTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps the guilds whose given field holds the text (empty text keeps all) and slices [from,
     * to), with to clamped to the match count; with 18 guilds, siteRows(0, "", 0, 15) gives rows 0
     * to 14.
     */
    List<String> siteRows(int field, String text, int from, int to) {
        List<String> rows = new ArrayList<>();
        for (String[] g : guilds) {
            if (g[field].contains(text)) {
                rows.add(g[0] + " | 길드마스터 : " + g[1] + " | " + g[2] + "위 | 정회원 : " + g[3] + "명");
            }
        }
        return rows.subList(from, Math.min(to, rows.size()));
    }

    void scrollStopAt(int position) {
        // Idling after setSelection lets the list lay out the chosen row before the scroll
        // listener is called directly with SCROLL_STATE_IDLE, as the end of a user's scroll would
        // do.
        activity.listView.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity.listView).getOnScrollListener()
                .onScrollStateChanged(activity.listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    void search(int category, String text) throws Exception {
        // Idling runs the spinner's selection listener, which the hint assertions depend on,
        // before the view at index 2 in the spinner's parent is clicked to start the search.
        activity.spinner.setSelection(category);
        shadowOf(Looper.getMainLooper()).idle();
        activity.edit.setText(text);
        ((ViewGroup) activity.spinner.getParent()).getChildAt(2).performClick();
        finishLoad();
    }

    String introShownFor(int position) {
        // The row view passed is null; only position and id reach the click listener, and the
        // newest dialog is then read back.
        activity.listView.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("길드 소개", title.getText().toString());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void firstLoadShowsPagesOneToFive() {
        assertEquals(siteRows(0, "", 0, 5 * GuildSite.PAGE_SIZE), Start.rows(activity));
        assertFalse(activity.dialog.isShowing());
    }

    @Test
    public void scrollStoppedAtLastRowAppendsNextFivePages() throws Exception {
        MainActivity.GuildTask firstTask = activity.guildTask;
        scrollStopAt(0);
        // Stopping on the first row starts no new load, so the task object stays the same.
        assertSame(firstTask, activity.guildTask);

        int shown = Start.rows(activity).size();
        // Fifteen rows are shown, so this stops on index 14; the expected list is all 18 guilds
        // followed by four placeholders, 22 rows, with the selection left on index 15, the first
        // appended row.
        scrollStopAt(shown - 1);
        finishLoad();
        List<String> expected = new ArrayList<>(siteRows(0, "", 0, guilds.size()));
        // The stand-in's 18 guilds end on page 6: pages 7 to 10 each give the placeholder row.
        for (int page = 7; page <= 10; page++) {
            expected.add(PLACEHOLDER);
        }
        assertEquals(expected, Start.rows(activity));
        assertEquals(shown, activity.listView.getSelectedItemPosition());
    }

    @Test
    public void searchShowsTheSitesMatchesForTheCategory() throws Exception {
        assertEquals("길드명", activity.edit.getHint().toString());
        search(0, "바람");
        assertEquals(siteRows(0, "바람", 0, GuildSite.PAGE_SIZE), Start.rows(activity));
        // Scrolled to its end, a search appends its next page.
        scrollStopAt(GuildSite.PAGE_SIZE - 1);
        finishLoad();
        assertEquals(siteRows(0, "바람", 0, 2 * GuildSite.PAGE_SIZE), Start.rows(activity));

        search(1, "민트초코");
        assertEquals("길드마스터", activity.edit.getHint().toString());
        assertEquals(siteRows(1, "민트초코", 0, GuildSite.PAGE_SIZE), Start.rows(activity));

        search(1, "없는사람");
        // A search with no match leaves the list empty rather than showing a placeholder row.
        assertEquals(0, activity.listView.getAdapter().getCount());
    }

    @Test
    public void tapOnRowShowsThatGuildsIntro() throws Exception {
        assertEquals(guilds.get(1)[4], introShownFor(1));
        search(1, "민트초코");
        // Row 1 of the master search is the second matching guild, which is at index 3 in the
        // file.
        assertEquals(guilds.get(3)[4], introShownFor(1));
    }

    @Test
    public void pullToRefreshDropsTheSearchAndReloads() throws Exception {
        search(0, "바람");
        // SwipeRefreshLayout keeps its listener in the private field mListener, which has no
        // getter, so it is read by reflection and onRefresh is called as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.swipe)).onRefresh();
        finishLoad();
        assertEquals(siteRows(0, "", 0, 5 * GuildSite.PAGE_SIZE), Start.rows(activity));
    }

    @Test
    public void siteDownEndsTheLoadAndKeepsTheList() throws Exception {
        List<String> before = Start.rows(activity);
        // Port 0 takes a free port, and closing the socket leaves nothing listening there, so the
        // next request through the proxy is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        scrollStopAt(before.size() - 1);
        finishLoad();
        assertFalse(activity.dialog.isShowing());
        assertEquals(before, Start.rows(activity));
    }

    DrawerLayout openDrawer() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        return drawer;
    }

    // Robolectric draws no frames, so the drawer's closing slide is stepped here as a draw would.
    void settle(DrawerLayout drawer) {
        // Twenty 50 ms steps advance the clock by one second in all, and each computeScroll moves
        // the drawer on to its next position.
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
    }

    Intent pickDrawerItem(int id) {
        DrawerLayout drawer = openDrawer();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(id, 0);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Robolectric hands back the oldest started intent and removes it from its queue, so each
        // call sees the item that was just picked.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerItemsOpenTheGuildPagesAndAppInfo() {
        int[] items = {R.id.nav_manage, R.id.nav_my, R.id.nav_search, R.id.nav_ranking};
        String[] pages = {"/Manage/Main.aspx", "/MyGuild/Main.aspx", "/Search/List.aspx", "/Ranking/List.aspx"};
        // selCode follows the order of GuildActivity's page list: manage, my guild, search,
        // ranking.
        for (int selCode = 0; selCode < items.length; selCode++) {
            Intent intent = pickDrawerItem(items[selCode]);
            assertEquals(GuildActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(selCode, intent.getIntExtra("selCode", -1));
            GuildActivity guild = Robolectric.buildActivity(GuildActivity.class, intent).setup().get();
            WebView web = guild.findViewById(R.id.webView);
            assertTrue(shadowOf(web).getLastLoadedUrl().endsWith(pages[selCode]));
        }

        Intent intent = pickDrawerItem(R.id.nav_info);
        assertEquals(AppInfo.class.getName(), intent.getComponent().getClassName());
        AppInfo info = Robolectric.buildActivity(AppInfo.class, intent).setup().get();
        assertEquals("길드 검색", ((TextView) info.findViewById(R.id.textAppName)).getText().toString());
        assertEquals("버전 1.0", ((TextView) info.findViewById(R.id.textVersion)).getText().toString());
    }

    @Test
    public void backClosesAnOpenDrawerBeforeLeaving() {
        DrawerLayout drawer = openDrawer();
        // While the drawer is open, back only closes it; the second press finishes the activity.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
