package com.tc.cm;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.net.TCNetUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Scrapes route results from the Yahoo transit search page. Every lookup depends on that page's
 * class and id markup.
 */
public class YahooTransit {

	public static final int SEARCH_TYPE_TIME = 0;
	public static final int SEARCH_TYPE_FARE = 1;
	public static final int SEARCH_TYPE_TRANSIT = 2;
	
	public static final String TICKET_TYPE_NORMAL = "normal";
	public static final String TICKET_TYPE_IC = "ic";
	
	private static final String SEARCH_URL = "http://transit.yahoo.co.jp/search/result?from=%1$s&to=%2$s&y=%3$d&m=%4$s&d=%5$s&hh=%6$s&m1=%7$d&m2=%8$d&ticket=%9$s&s=%10$d";

	public static final TimeZone JAPAN_TIME_ZONE = TimeZone.getTimeZone("GMT+09:00");

	/**
	 * Searches by departure time with normal tickets. On the main thread, the listener gets (true,
	 * result), or (false, null) when the network call or parsing fails.
	 */
	public static void searchTransit(final String stationFrom, final String stationTo,
			final Calendar calendar, final TCStatusListener listener) {
		new AsyncTask<Object, Void, SearchResult>() {

			private TCStatusListener mListener;
			@Override
			protected SearchResult doInBackground(Object... params) {
			    mListener= (TCStatusListener)params[3];
				String stationFrom = (String)params[0];
				String stationTo = (String)params[1];
				Calendar calendar = (Calendar)params[2];
				String url = getSearchUrl(stationFrom, stationTo, calendar, TICKET_TYPE_NORMAL,
						SEARCH_TYPE_TIME);
				InputStream is = TCNetUtil.httpGet2InputStream(url, null, false);
				SearchResult result = null;
				if (is != null) {
					try {
						result = new SearchResult(is);
					} catch (Exception e) {
					    e.printStackTrace();
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(SearchResult result) {
				if (mListener != null) {
				    mListener.onTCStatus(result != null, result);
				}
			}
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR, stationFrom, stationTo, calendar, listener);
	}

	private static String getSearchUrl(String stationFrom, String stationTo,
			Calendar calendar, String ticketType, int searchType) {
		// Calendar.MONTH is zero-based, so 1 is added. Month, day and hour are zero-padded to two
		// digits.
		int month = calendar.get(Calendar.MONTH) + 1;
		String sMonth = month < 10 ? "0" + month : String.valueOf(month);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		String sDay = day < 10 ? "0" + day : String.valueOf(day);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		String sHour = hour < 10 ? "0" + hour : String.valueOf(hour);
		int minite = calendar.get(Calendar.MINUTE);
		// The minute is sent as two separate digits
		int m2 = minite % 10;
		// For minute 45, m2 is 5 and m1 is 4.
		int m1 = (minite - m2) / 10;
		// Fields are read in the calendar's own time zone, and no conversion happens here.
		String url = String.format(SEARCH_URL, stationFrom, stationTo, calendar.get(Calendar.YEAR),
						sMonth, sDay, sHour, m1, m2, ticketType, searchType);
		return url;
	}

	public static class SearchResult {

		public SearchResultRoute[] routes;

		/**
		 * Missing wrapper blocks throw with a message. A missing route detail or route block
		 * throws from get(0).
		 */
		public SearchResult(InputStream is) throws Exception {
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
			// Exactly three routes are read, route01 to route03.
			routes = new SearchResultRoute[3];
			routes[0] = new SearchResultRoute(elmRouteDetail.select("div[id=\"route01\"]").get(0));
			routes[1] = new SearchResultRoute(elmRouteDetail.select("div[id=\"route02\"]").get(0));
			routes[2] = new SearchResultRoute(elmRouteDetail.select("div[id=\"route03\"]").get(0));
			is.close();
		}

		public class SearchResultRoute {
			public String times[];
			public String duration;
			public String transferCount;
			public String fare;
			public String distance;

			public ArrayList<Object> routeElements;

			private SearchResultStation toUseStation;
			private SearchResultWalk toUseWalk;
			private SearchResultLine toUseLine;
			private String sectionFare;

			public SearchResultRoute(Element routeSummary) {
				Element summary = routeSummary.select(
						"dl[class=\"routeSummary\"]>dd>ul").get(0);
				for (Element element : summary.children()) {
					if (element.hasClass("time")) {
						Elements span = element.getElementsByTag("span");
						// Only the first five characters (HH:MM) of the departure and arrival
						// sides are kept.
						times = span.get(0).text().split("→");
						times[0] = times[0].substring(0, 5);
						times[1] = times[1].substring(0, 5);
						duration = element.ownText();
						// Everything from the full-width parenthesis on is dropped, and the hour
						// and minute units are rewritten.
						duration = duration.split("（")[0];
						duration = duration.replace("時間", "小时").replace("分", "分钟");
					} else if (element.hasClass("transfer")) {
						// Takes the text after the full-width colon and replaces its last
						// character with "次".
						transferCount = element.text().split("：")[1];
						transferCount = transferCount.substring(0,
								transferCount.length() - 1) + "次";
					} else if (element.hasClass("fare")) {
						fare = element.ownText();
						// When the fare element has no own text, the fare is read from its mark
						// span.
						if (TextUtils.isEmpty(fare)) {
							fare = element.select("span[class=\"mark\"]").get(0).text();
						}
					} else if (element.hasClass("distance")) {
						distance = element.text();
					}
				}

				Element routeDetail = routeSummary.select(
						"div[class=\"routeDetail\"]").get(0);
				toUseStation = null;
				toUseWalk = null;
				toUseLine = null;
				routeElements = new ArrayList<>();
				sectionFare = null;

				// Children are walked in page order, and the toUse* fields carry segment state
				// between siblings.
				for (Element element : routeDetail.children()) {
					handleDetailElement(element);
				}

			}

			/**
			 * A station closes the pending walk or line and becomes the start of the next segment.
			 * A walk or line block opens a segment from the last station. Fare text is attached to
			 * the next station. Stations enter routeElements only through walks and lines.
			 */
			private void handleDetailElement(Element e) {
				if (e.hasClass("station")) {
					toUseStation = new SearchResultStation();
					toUseStation.stationName = e.select("dl>dt>a").get(0).text();
					ArrayList<String> times = new ArrayList<>();
					for (Element timeE : e.select("ul[class=\"time\"]").get(0).children()) {
						times.add(timeE.text());
					}
					// Two times mean arrival and departure at an intermediate station. One time is
					// a departure when nothing has been added yet, otherwise an arrival.
					if (times.size() == 2) {
						toUseStation.arrivalTime = times.get(0).substring(0, 5);
						toUseStation.departureTime = times.get(1).substring(0, 5);
					} else {
						if (routeElements.isEmpty()) {
							toUseStation.departureTime = times.get(0);
						} else {
							toUseStation.arrivalTime = times.get(0);
						}
					}
					if (toUseWalk != null) {
						toUseWalk.station1 = toUseStation;
						routeElements.add(toUseWalk);
						toUseWalk = null;

					} else if (toUseLine != null) {
						toUseLine.stations.add(toUseStation);
						routeElements.add(toUseLine);
						toUseLine = null;
					}
					// A fare seen before this station goes on it and is then reset, so it is used
					// once.
					toUseStation.sectionFare = sectionFare;
					sectionFare = null;
				} else if (e.hasClass("fareSection")) {
					// Fare sections are flattened: their children are handled as direct siblings,
					// so segment state carries across section borders.
					for (Element element : e.children()) {
						handleDetailElement(element);
					}
				} else if (e.hasClass("access") && e.hasClass("walk")) {
					toUseWalk = new SearchResultWalk();
					toUseWalk.station0 = toUseStation;
					toUseWalk.info = e.select("ul>li>div").get(0).ownText();
					toUseStation = null;
				} else if (e.hasClass("access") && !e.hasClass("walk")) {
					toUseLine = new SearchResultLine();
					toUseLine.stations.add(toUseStation);
					toUseStation = null;
					toUseLine.lineName = e.select("ul>li[class=\"transport\"]>div").get(0).ownText();
					// When the text splits into two parts on "・", the second part without its last
					// character is the direction.
					String[] lines = toUseLine.lineName.split("・");
					toUseLine.lineName = lines[0];
					if (lines.length == 2) {
						toUseLine.lineDirect = lines[1].substring(0, lines[1].length() - 1);
					}
					// The platform may be absent, and it is null then.
					try {
						toUseLine.platform = e.select("ul>li[class=\"platform\"]").get(0).text();
					} catch (Exception exp) {
						toUseLine.platform = null;
					}

					// Intermediate stops, when listed, follow the starting station and carry only
					// an arrival time. The end station is added when the next station block
					// arrives.
					Elements stops = e.select("ul>li[class=\"stop\"]>ul");
					if (!stops.isEmpty()) {
						Elements stations = stops.get(0).children();
						for (Element stationE : stations) {
							SearchResultStation station = new SearchResultStation();
							station.stationName = stationE.select("dl>dd").get(0).ownText();
							station.arrivalTime = stationE.select("dl>dt").get(0).text();
							toUseLine.stations.add(station);
						}
					}
				} else if (e.hasClass("fare")) {
					sectionFare = e.select("span").get(0).text();
				}
			}

			public class SearchResultStation {
				public String stationName;
				public String arrivalTime;
				public String departureTime;
				public String sectionFare;
			}

			public class SearchResultWalk {
				public SearchResultStation station0;
				public SearchResultStation station1;
				public String info;
			}

			public class SearchResultLine {
				public ArrayList<SearchResultStation> stations;
				public String lineName;
				public String lineDirect;
				public String platform;

				public SearchResultLine() {
					stations = new ArrayList<>();
				}

			}

		}
	}
}
