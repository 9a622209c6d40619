package app.selviren.kartrider_guild;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the guild site's own page for the drawer item that started it: selCode 0 manage, 1 my
 * guild, 2 search, 3 ranking.
 */
public class GuildActivity extends AppCompatActivity {

    String[] guild_pages = {
            "http://kart.nexon.com/Kart/Guild/Manage/Main.aspx",
            "http://kart.nexon.com/Kart/Guild/MyGuild/Main.aspx",
            "http://kart.nexon.com/Kart/Guild/Search/List.aspx",
            "http://kart.nexon.com/Kart/Guild/Ranking/List.aspx"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guild);

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this view instead of the browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(guild_pages[getIntent().getIntExtra("selCode", 2)]);
    }
}
