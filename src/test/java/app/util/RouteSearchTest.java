package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tc.cm.SampleCity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.RouteSearch.RouteResult;
import app.util.RouteSearch.RouteResult.Route;
import app.util.RouteSearch.RouteResult.Route.Station;
import app.util.RouteSearch.RouteResult.Route.Transport;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * RouteSearch against the transit site's stand-in (sample city 27): the page for a request parsed
 * into the routes its stations and time imply. 青叶线 青葉台-中央-白川 (4, 4 min), 若松线
 * 西町-中央-東町 (3, 3), a change at 中央 of 3 min; fare 青葉台-東町 200円.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteSearchTest {

    @Rule
    public final SampleCity city = new SampleCity();

    /** The page for the search, as searchRoutes' callback gets it. */
    private static ResponseBody search(String from, String to, int y, int m, int d, int hh, int mm) throws InterruptedException {
        Calendar when = Calendar.getInstance(RouteSearch.JST_TIME_ZONE);
        when.set(y, m - 1, d, hh, mm);
        AtomicReference<Response<ResponseBody>> got = new AtomicReference<>();
        RouteSearch.searchRoutes(from, to, when, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                got.set(response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                throw new AssertionError(t);
            }
        });
        for (int i = 0; i < 250 && got.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return got.get().body();
    }

    private static List<String> stations(Transport transport) {
        List<String> out = new ArrayList<>();
        for (Station s : transport.stations) out.add(s.name + " " + s.arrivalTime + "/" + s.departureTime);
        return out;
    }

    @Test
    public void aChangeOfLinesGivesTwoTransportsMeetingAtTheChangeStationAndOneLineItsStops() throws Exception {
        // Monday 06:10: the trains at 青葉台 at 06:20, 07:00 and 22:40, each with the next 若松线 train at 中央.
        RouteResult result = new RouteResult(search("青葉台", "東町", 2027, 1, 4, 6, 10).byteStream());

        Route first = result.routes[0];
        assertArrayEquals(new String[] {"06:20", "06:43"}, first.times);
        assertEquals("23分钟", first.duration);
        assertEquals("1次", first.transfers);
        assertEquals("200円", first.fare);
        assertEquals("6.8km", first.distance);
        assertEquals(2, first.sections.size());
        Transport aoba = (Transport) first.sections.get(0), wakamatsu = (Transport) first.sections.get(1);
        assertEquals("青叶线", aoba.lineName);
        assertEquals("白川", aoba.headsign);
        assertEquals(List.of("青葉台 null/06:20", "中央 06:24/06:40"), stations(aoba));
        assertEquals("若松线", wakamatsu.lineName);
        assertEquals("东町", wakamatsu.headsign);
        assertEquals(List.of("中央 06:24/06:40", "東町 06:43/null"), stations(wakamatsu));
        assertSame(aoba.stations.get(1), wakamatsu.stations.get(0));

        assertArrayEquals(new String[] {"07:00", "07:13"}, result.routes[1].times);
        assertArrayEquals(new String[] {"22:40", "23:06"}, result.routes[2].times);
        assertEquals("26分钟", result.routes[2].duration);

        // One line: the stop between has its arrival, the end station its arrival only.
        Route direct = new RouteResult(search("青葉台", "白川", 2027, 1, 4, 6, 10).byteStream()).routes[0];
        assertEquals("0次", direct.transfers);
        assertEquals(List.of("青葉台 null/06:20", "中央 06:24/null", "白川 06:28/null"), stations((Transport) direct.sections.get(0)));
    }

    @Test
    public void aStationTheSiteDoesNotKnowGivesAPageWithoutResults() throws Exception {
        ResponseBody page = search("青葉台駅", "白川", 2027, 1, 4, 6, 10);
        Exception e = assertThrows(Exception.class, () -> new RouteResult(page.byteStream()));
        assertEquals("No mdSearchResult", e.getMessage());
    }
}
