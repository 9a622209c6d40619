package app.selviren.kartrider_guild;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import guildsite.GuildSite;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on this machine (mvn test -Dtest=Start; the suite does not run it): Robolectric
 * builds MainActivity against the guild site stand-in and this prints what its list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        GuildSite.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.guildTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        for (String row : rows(activity)) {
            System.out.println(row);
        }
    }

    /** What the list shows, one row a string: its name, master, rank and member texts. */
    static List<String> rows(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < activity.listView.getAdapter().getCount(); i++) {
            View row = activity.listView.getAdapter().getView(i, null, activity.listView);
            rows.add(((TextView) row.findViewById(R.id.textName)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.textMaster)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.textRank)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.textMember)).getText());
        }
        return rows;
    }
}
