/*
 * Shows a list of guilds scraped from a web page with jsoup, and lets the user search them by
 * guild name or by master. The isSearch flag decides which list is in use: browse rows go into
 * guildData five pages at a time, and search rows go into searchData one page at a time. The
 * adapter, the item click handler and GuildTask all read that same list. The initial load, swipe
 * refresh, the search button and scrolling to the bottom each start a new GuildTask. Its
 * background step reads and advances the shared page, srName and srCategory fields, and
 * onPostExecute appends the rows and restores the scroll position. The activity also requests a
 * full-screen ad and routes drawer items to other screens.
 */
package app.selviren.kartrider_guild;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyInterstitialAd;
import com.fsn.cauly.CaulyInterstitialAdListener;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * The page number is appended straight after this prefix, and searches add their query
     * parameters after the number.
     */
    String guild_url = "http://kart.nexon.com/Kart/Guild/Search/List.aspx?n4pageno=";
    /**
     * Holds the last page fetched, not the next one. For example, the first browse load fetches
     * pages 1–5 and leaves page at 5, so the next scroll fetches pages 6–10.
     */
    int page = 1;
    /**
     * The item count before a load, which is the index of the first row that load appends.
     * onPostExecute scrolls to this index.
     */
    int pos = 0;
    boolean lastitemVisibleFlag = false;
    /**
     * True selects searchData over guildData everywhere the list is read.
     */
    boolean isSearch = false;
    String srCategory = "";
    String srName = "";

    ArrayList<GuildData> guildData = new ArrayList<>();
    ArrayList<GuildData> searchData = new ArrayList<>();

    GuildTask guildTask;
    GuildListAdapter adapter = null;

    ListView listView;
    Spinner spinner;
    EditText edit;
    ProgressDialog dialog;
    SwipeRefreshLayout swipe;

    private CaulyInterstitialAd fullAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        showFull();

        spinner = findViewById(R.id.category);
        edit = findViewById(R.id.editText);

        // The hint mirrors the selected category's display text.
        edit.setHint(spinner.getSelectedItem().toString());

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                edit.setHint(spinner.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                edit.setHint("");
            }
        });

        listView = findViewById(R.id.listView);
        listView.setFastScrollEnabled(true);
        adapter = new GuildListAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Recorded on every scroll state change, so it holds the row count from before the
                // load this callback may start.
                pos = listView.getAdapter().getCount();
                // Loading starts only after scrolling stops at the bottom.
                if (scrollState == SCROLL_STATE_IDLE && lastitemVisibleFlag) {
                    // In search mode this moves from the fetched page to the next one. For
                    // example, page 1 becomes 2, and page 2's rows are appended to searchData.
                    page = page + 1;

                    guildTask = new GuildTask();
                    guildTask.execute();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The totalItemCount check keeps an empty list from counting as scrolled to the
                // bottom.
                lastitemVisibleFlag = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (!isSearch) {
                    // The position indexes the same list that getCount measured, chosen by the
                    // same flag.
                    makeDialog(guildData.get(position).guildIntro);
                } else {
                    makeDialog(searchData.get(position).guildIntro);
                }
            }
        });

        swipe = findViewById(R.id.swipe);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh returns to browse mode at page 1 and replaces both lists, so old rows
                // and search terms are dropped.
                srCategory = "";
                srName = "";
                page = 1;
                pos = 0;
                isSearch = false;
                searchData = new ArrayList<>();
                guildData = new ArrayList<>();

                guildTask = new GuildTask();
                guildTask.execute();

                // The swipe indicator is hidden at once, because the task's progress dialog shows
                // the loading instead.
                swipe.setRefreshing(false);
            }
        });

        // The first load browses from page 1.
        guildTask = new GuildTask();
        guildTask.execute();
    }

    private void showFull() {
        // Builds the ad request from the app code string.
        CaulyAdInfo dInfo = new CaulyAdInfoBuilder("YOUR_CAULY_APP_CODE").build();

        fullAd = new CaulyInterstitialAd();
        fullAd.setAdInfo(dInfo);
        fullAd.setInterstialAdListener(new CaulyInterstitialAdListener() {
            @Override
            public void onReceiveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd, boolean b) {
                // Shows the ad as soon as it arrives. Failure, close and leave events are ignored.
                fullAd.show();
            }

            @Override
            public void onFailedToReceiveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd, int i, String s) {

            }

            @Override
            public void onClosedInterstitialAd(CaulyInterstitialAd caulyInterstitialAd) {

            }

            @Override
            public void onLeaveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd) {

            }
        });

        // The request runs asynchronously, and the listener above handles the outcome.
        fullAd.requestInterstitialAd(this);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first, and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each of the four guild items opens GuildActivity with its own selCode from 0 to 3, and
        // the info item opens AppInfo. Any other id just closes the drawer.
        if (id == R.id.nav_manage) {
            Intent mintent = new Intent(this, GuildActivity.class);
            mintent.putExtra("selCode", 0);
            startActivity(mintent);
        } else if (id == R.id.nav_my) {
            Intent mintent = new Intent(this, GuildActivity.class);
            mintent.putExtra("selCode", 1);
            startActivity(mintent);
        } else if (id == R.id.nav_search) {
            Intent mintent = new Intent(this, GuildActivity.class);
            mintent.putExtra("selCode", 2);
            startActivity(mintent);
        } else if (id == R.id.nav_ranking) {
            Intent mintent = new Intent(this, GuildActivity.class);
            mintent.putExtra("selCode", 3);
            startActivity(mintent);
        } else if (id == R.id.nav_info) {
            Intent intent = new Intent(this, AppInfo.class);
            startActivity(intent);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * A click handler taking the clicked View. Spinner position 0 searches by guild title and any
     * other position searches by master. Empty text still runs a search, with an empty srName.
     */
    public void guildSearch(View v) {
        if (spinner.getSelectedItemPosition() == 0) {
            srCategory = "GuildTitle";
        } else {
            srCategory = "GuildMaster";
        }

        srName = edit.getText().toString();
        // Each new search restarts at page 1 and resets the scroll target to the top.
        page = 1;
        pos = 0;
        isSearch = true;

        guildTask = new GuildTask();
        guildTask.execute();
    }

    /**
     * Each instance can be executed only once, so every load creates a new task.
     */
    public class GuildTask extends AsyncTask<String, Void, String> {
        public String result;
        // Rows are gathered off the UI thread and appended to the adapter's list in onPostExecute.
        ArrayList<GuildData> rows = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is modal and not cancelable, blocking input until onPostExecute dismisses
            // it.
            dialog = new ProgressDialog(MainActivity.this);
            dialog.setMessage("잠시만 기다려 주세요..");
            dialog.setCancelable(false);
            dialog.show();

            if (isSearch && page == 1) {
                // A new search replaces the earlier results. Its later pages are appended.
                searchData = new ArrayList<>();
            }
            // Redraws the list, so a search list just replaced is shown empty while loading.
            adapter.notifyDataSetChanged();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                Elements elements;

                // Browse mode fetches five pages in a row starting at page and increments page
                // after each one, so it ends one past the last page fetched.
                if (!isSearch) {
                    for (int i = 0; i < 5; i++) {
                        elements = Jsoup.connect(guild_url + page)
                                .timeout(3000).get().select("div.tb_recomend.tb_notice_lst2 > table > tbody > tr");
                        if (elements.isEmpty()) {
                            // An empty page adds one placeholder row built from fixed strings,
                            // with rank "1" and member count "0", instead of adding nothing.
                            rows.add(new GuildData("길드명", "길드마스터", "1", "0", "길드소개"));
                        } else {
                            for (Element element : elements) {
                                // Within a row, the second li holds the rank, the master in its
                                // first span and the member count in its second span. The first
                                // li, without its label prefix, gives the name, and td.txt_type_v
                                // gives the introduction. A row missing these elements throws,
                                // which ends the whole fetch through the catch below, though rows
                                // already parsed stay in rows.
                                String gRank = element.select("td > ul.tip_dot > li").get(1)
                                        .select("em.m_rank").text();
                                String gName = element.select("td > ul.tip_dot > li").first()
                                        .text().replace("길드명 : ", "");
                                String gMaster = element.select("td > ul.tip_dot > li").get(1)
                                        .select("span").first().select("em.g_master").text();
                                String gMember = element.select("td > ul.tip_dot > li").get(1)
                                        .select("span").get(1).select("em.member").text();
                                String gIntro = element.select("td.txt_type_v").text();

                                rows.add(new GuildData(gName, gMaster, gRank, gMember, gIntro));
                            }
                        }
                        page = page + 1;
                    }
                } else if (isSearch) {
                    // Search fetches a single page. The name is URL-encoded as UTF-8, while the
                    // category is appended as is.
                    elements = Jsoup.connect(guild_url + page + "&strtitlesearch="
                            + URLEncoder.encode(srName, "UTF-8")
                            + "&strsearchcategory=" + srCategory).timeout(3000).get()
                            .select("div.tb_recomend.tb_notice_lst2 > table > tbody > tr");
                    // An empty search page adds no rows, unlike an empty browse page.
                    if (!elements.isEmpty()) {
                        for (Element element : elements) {
                            String gRank = element.select("td > ul.tip_dot > li").get(1)
                                    .select("em.m_rank").text();
                            String gName = element.select("td > ul.tip_dot > li").first()
                                    .text().replace("길드명 : ", "");
                            String gMaster = element.select("td > ul.tip_dot > li").get(1)
                                    .select("span").first().select("em.g_master").text();
                            String gMember = element.select("td > ul.tip_dot > li").get(1)
                                    .select("span").get(1).select("em.member").text();
                            String gIntro = element.select("td.txt_type_v").text();

                            rows.add(new GuildData(gName, gMaster, gRank, gMember, gIntro));
                        }
                    }
                }
            } catch(Exception e) {
                // Any network, timeout (3000 ms) or parsing exception returns its text, and null
                // means success.
                e.printStackTrace();
                return e.toString();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();

            super.onPostExecute(result);
            // A non-null result is an error message from doInBackground.
            if (result != null) {
                Toast.makeText(MainActivity.this, "길드 목록을 불러오지 못했습니다", Toast.LENGTH_SHORT).show();
            }
            // Undoes the final increment of the browse loop. After pages 1–5, page goes from 6 back
            // to 5. A search stays on the page it fetched, unless that page failed.
            if (!isSearch || result != null) {
                // If a browse fetch fails on page 3 of pages 1–5, page is still 3 and drops to 2,
                // so the next scroll retries page 3. Rows from pages 1 and 2 are still added
                // below.
                page = page - 1;
            }

            (isSearch ? searchData : guildData).addAll(rows);
            // Setting the adapter again makes the list re-read getCount after the rows are added.
            listView.setAdapter(adapter);
            // Scrolls to the first row this load appended, or to the top when pos was reset to 0.
            listView.setSelection(pos);
        }
    }

    /**
     * Reads guildData or searchData live through isSearch, so it sees whichever list is current
     * without keeping a copy.
     */
    public class GuildListAdapter extends BaseAdapter {
        private Context mContext = null;

        public GuildListAdapter(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        public int getCount() {
            return (!isSearch ? guildData.size() : searchData.size());
        }

        @Override
        public Object getItem(int idx) {
            return (!isSearch ? guildData.get(idx) : searchData.get(idx));
        }

        @Override
        public long getItemId(int idx) {
            // The row's position serves as its id.
            return idx;
        }

        @Override
        public View getView(int idx, View convertView, ViewGroup arg2) {
            ViewHolder holder;
            // Inflates and caches the four text views only for a new row view, and reuses them
            // from the tag when the list recycles a view.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater vi =
                        (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.guild_item, null);
                holder.mName = convertView.findViewById(R.id.textName);
                holder.mMaster = convertView.findViewById(R.id.textMaster);
                holder.mRank = convertView.findViewById(R.id.textRank);
                holder.mMember = convertView.findViewById(R.id.textMember);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            GuildData guild;

            if (!isSearch) {
                guild = guildData.get(idx);
            } else {
                guild = searchData.get(idx);
            }

            // Rank and member count are shown with fixed labels and suffixes around the raw
            // scraped text.
            holder.mName.setText(guild.guildName);
            holder.mMaster.setText("길드마스터 : " + guild.guildMaster);
            holder.mRank.setText(guild.guildRank + "위");
            holder.mMember.setText("정회원 : " + guild.guildMember + "명");
            return convertView;
        }
    }

    /**
     * Caches one row's text views so getView avoids repeated findViewById calls.
     */
    class ViewHolder {
        public TextView mName;
        public TextView mMaster;
        public TextView mRank;
        public TextView mMember;
    }

    /**
     * Within MainActivity, the name GuildData refers to this nested class, not to the
     * package-level class with setters. The outer class reads its private fields directly.
     */
    public class GuildData {
        private String guildName;
        private String guildMaster;
        private String guildRank;
        private String guildMember;
        private String guildIntro;

        public GuildData(String name, String master, String rank, String member, String intro) {
            this.guildName = name;
            this.guildMaster = master;
            this.guildRank = rank;
            this.guildMember = member;
            this.guildIntro = intro;
        }
    }

    /**
     * Builds a non-cancelable dialog whose one button just closes it. Posting to the main looper
     * shows it after the current callback returns.
     */
    public void makeDialog(String content) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("길드 소개");
        alert.setMessage(content);
        alert.setCancelable(false);
        alert.setPositiveButton("확인", null);

        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                alert.show();
            }
        });
    }
}
