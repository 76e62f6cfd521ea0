package app.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.tc.cm.CMData;
import com.tc.cm.SampleCity;
import com.tc.cm.fragment.CMRightFragment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.AppDriver;

/**
 * Both versions' user databases bind their values: station names with a quote are found and
 * deleted, and the rows that point at no station are deleted together by their ids.
 */
@RunWith(RobolectricTestRunner.class)
public class UserDatabaseTest {

    @Test
    public void theNewerTablesBindNamesWithAQuoteAndSeveralIds() {
        Context app = new AppDriver().app;
        SQLiteDatabase.deleteDatabase(new File(MetroDatabase.dbName));
        MetroDatabase.HistoryTable.saveHistoryStation(app, "King's Cross", 5, 0, 0);
        MetroDatabase.HistoryTable.saveHistoryStation(app, "King's Cross", 5, 0, 0); // replaces the first
        MetroDatabase.HistoryTable.saveHistoryStation(app, "a", 0, 0, 0);
        MetroDatabase.HistoryTable.saveHistoryStation(app, "b", 0, 0, 0);
        assertEquals(1, MetroDatabase.HistoryTable.loadHistory(app, false).size());
        assertEquals(1, rows(app, MetroDatabase.dbName, "history"));

        MetroDatabase.HistoryTable.saveFavoriteRoute(app, true, 1, 2, 0, 0, 0, 0, "King's Cross", "O'Hare");
        assertNotEquals(0, MetroDatabase.HistoryTable.findFavoriteId(app, true, 1, 2, "King's Cross", "O'Hare"));
        MetroDatabase.HistoryTable.removeFavoriteRoute(app, true, 1, 2, "King's Cross", "O'Hare");
        assertEquals(0, MetroDatabase.HistoryTable.findFavoriteId(app, true, 1, 2, "King's Cross", "O'Hare"));
    }

    @Test
    public void theOlderTablesBindNamesWithAQuoteAndSeveralIds() throws Exception {
        Context app = SampleCity.olderCity().app;
        CMRightFragment.insertStationIntoHis(app, "King's Cross", 5, 0, 0);
        CMRightFragment.insertStationIntoHis(app, "King's Cross", 5, 0, 0); // replaces the first
        CMRightFragment.insertStationIntoHis(app, "a", 0, 0, 0);
        CMRightFragment.insertStationIntoHis(app, "b", 0, 0, 0);
        assertEquals(1, CMRightFragment.getHisStaion(app).size());
        assertEquals(1, rows(app, CMData.CM_USER_DB_ROOT, "history"));

        CMRightFragment.setRouteFav(app, true, 1, 2, 0, 0, 0, 0, "King's Cross", "O'Hare");
        assertNotEquals(0, CMRightFragment.getRouteFavoriteId(app, true, 1, 2, "King's Cross", "O'Hare"));
        CMRightFragment.setNotFav(app, true, 1, 2, "King's Cross", "O'Hare");
        assertEquals(0, CMRightFragment.getRouteFavoriteId(app, true, 1, 2, "King's Cross", "O'Hare"));
    }

    private static long rows(Context app, String database, String table) {
        SQLiteDatabase db = app.openOrCreateDatabase(database, Context.MODE_PRIVATE, null);
        try {
            return DatabaseUtils.queryNumEntries(db, table);
        } finally {
            db.close();
        }
    }
}
