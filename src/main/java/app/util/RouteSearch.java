/*
 * Builds a route-search request for the transit site and parses its HTML result page into three
 * routes. searchRoutes formats a relative path from two stations and a calendar with fixed ticket
 * and search types. It sends that path through a Retrofit client built on the site's base URL.
 * RouteResult reads the response stream with Jsoup and builds one Route from each of the route01
 * to route03 blocks. Each Route reads its summary list, then walks the detail block element by
 * element, keeping the pending station, walk and line in fields and turning them into an ordered
 * sections list of WalkSection and Transport objects.
 */
package app.util;

import android.text.TextUtils;

import com.tc.cm.CMApplication;
import com.tc.cm.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import app.metro.ApiClient;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.http.GET;
import retrofit2.http.Url;

public class RouteSearch {

	/**
	 * Values for the s parameter of the search path; searchRoutes passes SEARCH_TYPE_TIME.
	 */
	public static final int SEARCH_TYPE_TIME = 0;
	public static final int SEARCH_TYPE_FARE = 1;
	public static final int SEARCH_TYPE_TRANSIT = 2;
	
	/**
	 * Values for the ticket parameter; searchRoutes passes TICKET_TYPE_NORMAL.
	 */
	public static final String TICKET_TYPE_NORMAL = "normal";
	public static final String TICKET_TYPE_IC = "ic";
	
	/**
	 * Positional format: from, to, year, zero-padded month, day and hour, the two minute digits,
	 * ticket type and search type. The path is relative, so Retrofit resolves it against the
	 * client's base URL.
	 */
	private static final String SEARCH_URL = "search/result?from=%1$s&to=%2$s&y=%3$d&m=%4$s&d=%5$s&hh=%6$s&m1=%7$d&m2=%8$d&ticket=%9$s&s=%10$d";

	/**
	 * A fixed offset of nine hours, with no daylight saving rules.
	 */
	public static final TimeZone JST_TIME_ZONE = TimeZone.getTimeZone("GMT+09:00");

	public interface SearchApi {
		@GET
		Call<ResponseBody> search(@Url String url);
	}

	/**
	 * Searches by departure time with normal tickets on the transit search site (its base URL is
	 * R.string.transit_base_url). The callback gets the result page on the main thread, or the
	 * failure.
	 */
	public static void searchRoutes(final String stationFrom, final String stationTo,
			final Calendar calendar, final Callback<ResponseBody> callback) {
		String url = getSearchUrl(stationFrom, stationTo, calendar, TICKET_TYPE_NORMAL,
				SEARCH_TYPE_TIME);
		ApiClient.create(CMApplication.getInstance().getString(R.string.transit_base_url))
				.create(SearchApi.class).search(url).enqueue(callback);
	}

	private static String getSearchUrl(String stationFrom, String stationTo,
			Calendar calendar, String ticketType, int searchType) {
		// Calendar.MONTH is zero-based, hence the +1, and month, day and hour are padded to two
		// digits. For example, 5 March at 9:07 gives m=03, d=05, hh=09, m1=0, m2=7.
		int month = calendar.get(Calendar.MONTH) + 1;
		String sMonth = month < 10 ? "0" + month : String.valueOf(month);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		String sDay = day < 10 ? "0" + day : String.valueOf(day);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		String sHour = hour < 10 ? "0" + hour : String.valueOf(hour);
		int minite = calendar.get(Calendar.MINUTE);
		// The minute is sent as two separate digits
		int m2 = minite % 10;
		// For minute 45, m2 is 5 and m1 is (45 - 5) / 10 = 4.
		int m1 = (minite - m2) / 10;
		return String.format(SEARCH_URL, stationFrom, stationTo, calendar.get(Calendar.YEAR),
						sMonth, sDay, sHour, m1, m2, ticketType, searchType);
	}

	public static class RouteResult {

		public Route[] routes;

		/**
		 * Reads the whole stream as UTF-8. A missing wrapper or result block raises an Exception
		 * with a message. A missing route detail block or any of the three route blocks makes
		 * get(0) throw instead, so a page with fewer than three routes fails here.
		 */
		public RouteResult(InputStream is) throws Exception {
			Document document = Jsoup.parse(is, "UTF-8", "");
			Elements mainWrp = document.select("div[class=\"mainWrp\"]");
			if (mainWrp.isEmpty()) {
				throw new Exception("No mainWrp");
			}
			Elements mdSearchResults = mainWrp.get(0).select("div[class=\"mdSearchResult\"]");
			if (mdSearchResults.isEmpty()) {
				throw new Exception("No mdSearchResult");
			}
			Element mdSearchResult = mdSearchResults.get(0);
			Element elmRouteDetail = mdSearchResult.select("div[class=\"elmRouteDetail\"]").get(0);
			routes = new Route[3];
			routes[0] = new Route(elmRouteDetail.select("div[id=\"route01\"]").get(0));
			routes[1] = new Route(elmRouteDetail.select("div[id=\"route02\"]").get(0));
			routes[2] = new Route(elmRouteDetail.select("div[id=\"route03\"]").get(0));
			is.close();
		}

		public class Route {
			public String times[];
			public String duration;
			public String transfers;
			public String fare;
			public String distance;

			public ArrayList<Object> sections;

			/**
			 * Pending state for handleDetailElement: the last station read, and a walk or line
			 * that has been opened but not yet closed by a station. sectionFare holds fare text
			 * until the next station takes it.
			 */
			private Station toUseStation;
			private WalkSection toUseWalk;
			private Transport toUseLine;
			private String sectionFare;

			public Route(Element routeSummary) {
				Element summary = routeSummary.select(
						"dl[class=\"routeSummary\"]>dd>ul").get(0);
				for (Element element : summary.children()) {
					if (element.hasClass("time")) {
						Elements span = element.getElementsByTag("span");
						// The span text is split on the arrow into departure and arrival, and each
						// part keeps only its first five characters, the HH:MM part.
						times = span.get(0).text().split("→");
						times[0] = times[0].substring(0, 5);
						times[1] = times[1].substring(0, 5);
						duration = element.ownText();
						// Keeps only the text before the full-width parenthesis, then rewrites the
						// hour and minute unit words.
						duration = duration.split("（")[0];
						duration = duration.replace("時間", "小时").replace("分", "分钟");
					} else if (element.hasClass("transfer")) {
						// Takes the text after the full-width colon, drops its last character and
						// appends 次, so a remainder of 2X becomes 2次.
						transfers = element.text().split("：")[1];
						transfers = transfers.substring(0,
								transfers.length() - 1) + "次";
					} else if (element.hasClass("fare")) {
						fare = element.ownText();
						if (TextUtils.isEmpty(fare)) {
							// When the fare sits only in a marked span, that span's text is used
							// instead.
							fare = element.select("span[class=\"mark\"]").get(0).text();
						}
					} else if (element.hasClass("distance")) {
						distance = element.text();
					}
				}

				Element routeDetail = routeSummary.select(
						"div[class=\"routeDetail\"]").get(0);
				// Reset before the walk, so each Route starts with no pending station, walk, line
				// or fare.
				toUseStation = null;
				toUseWalk = null;
				toUseLine = null;
				sections = new ArrayList<>();
				sectionFare = null;

				for (Element element : routeDetail.children()) {
					handleDetailElement(element);
				}

			}

			/**
			 * A station closes the pending walk or line and becomes the start of the next segment.
			 * A walk or line block opens a segment from the last station. Fare text is attached to
			 * the next station. Stations enter sections only through walks and lines.
			 */
			private void handleDetailElement(Element e) {
				if (e.hasClass("station")) {
					toUseStation = new Station();
					toUseStation.name = e.select("dl>dt>a").get(0).text();
					ArrayList<String> times = new ArrayList<>();
					for (Element timeE : e.select("ul[class=\"time\"]").get(0).children()) {
						times.add(timeE.text());
					}
					// Two times mean arrival and departure at an intermediate station. One time is
					// a departure when nothing has been added or opened yet (the first station),
					// otherwise an arrival: the end of a first line or walk is still open here.
					if (times.size() == 2) {
						toUseStation.arrivalTime = times.get(0).substring(0, 5);
						toUseStation.departureTime = times.get(1).substring(0, 5);
					} else {
						if (sections.isEmpty() && toUseLine == null && toUseWalk == null) {
							toUseStation.departureTime = times.get(0);
						} else {
							toUseStation.arrivalTime = times.get(0);
						}
					}
					// A station closes at most one pending segment, and the walk is checked first.
					if (toUseWalk != null) {
						toUseWalk.to = toUseStation;
						sections.add(toUseWalk);
						toUseWalk = null;

					} else if (toUseLine != null) {
						toUseLine.stations.add(toUseStation);
						sections.add(toUseLine);
						toUseLine = null;
					}
					// Fare text seen since the previous station goes to this station and is then
					// cleared.
					toUseStation.sectionFare = sectionFare;
					sectionFare = null;
				} else if (e.hasClass("fareSection")) {
					for (Element element : e.children()) {
						// The recursion shares the same pending state, so the children of a fare
						// section read as if they sat at the top level.
						handleDetailElement(element);
					}
				} else if (e.hasClass("access") && e.hasClass("walk")) {
					toUseWalk = new WalkSection();
					// The walk starts at the last station, which is cleared so it cannot also
					// start a later segment; from is null if no station came first.
					toUseWalk.from = toUseStation;
					toUseWalk.info = e.select("ul>li>div").get(0).ownText();
					toUseStation = null;
				} else if (e.hasClass("access") && !e.hasClass("walk")) {
					toUseLine = new Transport();
					// The line's first station is the pending one. Intermediate stops follow, and
					// the closing station is appended when it arrives.
					toUseLine.stations.add(toUseStation);
					toUseStation = null;
					toUseLine.lineName = e.select("ul>li[class=\"transport\"]>div").get(0).ownText();
					String[] lines = toUseLine.lineName.split("・");
					toUseLine.lineName = lines[0];
					// Only a name with exactly one separator yields a headsign, and that headsign
					// loses its last character.
					if (lines.length == 2) {
						toUseLine.headsign = lines[1].substring(0, lines[1].length() - 1);
					}
					try {
						toUseLine.platform = e.select("ul>li[class=\"platform\"]").get(0).text();
					} catch (Exception exp) {
						toUseLine.platform = null;
					}

					Elements stops = e.select("ul>li[class=\"stop\"]>ul");
					if (!stops.isEmpty()) {
						Elements stations = stops.get(0).children();
						for (Element stationE : stations) {
							Station station = new Station();
							// Intermediate stops carry only a name and an arrival time.
							station.name = stationE.select("dl>dd").get(0).ownText();
							station.arrivalTime = stationE.select("dl>dt").get(0).text();
							toUseLine.stations.add(station);
						}
					}
				} else if (e.hasClass("fare")) {
					sectionFare = e.select("span").get(0).text();
				}
			}

			public class Station {
				public String name;
				public String arrivalTime;
				public String departureTime;
				public String sectionFare;
			}

			public class WalkSection {
				public Station from;
				public Station to;
				public String info;
			}

			public class Transport {
				public ArrayList<Station> stations;
				public String lineName;
				public String headsign;
				public String platform;

				public Transport() {
					stations = new ArrayList<>();
				}

			}

		}
	}
}
