// Stand-in for the transit search site of the Tokyo routes: result pages computed from the sample city 27's lines and timetable.
package stubserver;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.sqlite.SQLiteDataSource;

/**
 * GET transit/search/result?from=&amp;to=&amp;y=&amp;m=&amp;d=&amp;hh=&amp;m1=&amp;m2=&amp;ticket=&amp;s=: from and to
 * are stations' name_jp, y m d hh and the minute's two digits m1 m2 the departure time (Tokyo
 * time). The answer is a result page with three routes, route01 to route03: the quickest way
 * through the city's EDGES, taken by the next three trains of its first line at the start
 * (STATIONTIMES of the day, then of the days after it when the day has no more), each change by
 * the first train after the change's time. Fare from RATES, distance along the stations'
 * coordinates. A station the city does not have gives a page without a result (no
 * mdSearchResult).
 */
public class TransitSite {

    private final SampleCities.City city;

    public TransitSite(SampleCities.City city) {
        this.city = city;
    }

    public StubServer.Reply search(StubServer.Request request) throws IOException, SQLException {
        SQLiteDataSource source = new SQLiteDataSource();
        source.setUrl("jdbc:sqlite::memory:");
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>乗換案内</title></head>"
                + "<body><div class=\"mainWrp\">");
        try (Connection c = source.getConnection(); Statement st = c.createStatement()) {
            SampleCities.runSql(city, st);
            Object from = one(c, "SELECT stationId FROM STATIONS WHERE name_jp = ?", request.param("from"));
            Object to = one(c, "SELECT stationId FROM STATIONS WHERE name_jp = ?", request.param("to"));
            if (from == null || to == null) {
                page.append("<div class=\"mdSearchNoResult\"><p>該当する駅がありません</p></div>");
            } else {
                LocalDate day = LocalDate.of(Integer.parseInt(request.param("y")), Integer.parseInt(request.param("m")),
                        Integer.parseInt(request.param("d")));
                int time = Integer.parseInt(request.param("hh")) * 60 + Integer.parseInt(request.param("m1")) * 10
                        + Integer.parseInt(request.param("m2"));
                page.append("<div class=\"mdSearchResult\"><div class=\"elmRouteDetail\">");
                routes(c, page, path(c, (Integer) from, (Integer) to), day, time);
                page.append("</div></div>");
            }
        }
        return StubServer.Reply.text(200, "text/html", page.append("</div></body></html>").toString());
    }

    /** The quickest chain of nodes from a node of station from to one of station to (Dijkstra over EDGES). */
    private static List<Integer> path(Connection c, int from, int to) throws SQLException {
        Map<Integer, Integer> dist = new HashMap<>(), prev = new HashMap<>();
        for (Object node : all(c, "SELECT nodeId FROM NODES WHERE stationId = ?", from)) dist.put((Integer) node, 0);
        Set<Integer> done = new HashSet<>();
        while (true) {
            Integer u = null;
            for (Integer n : dist.keySet()) if (!done.contains(n) && (u == null || dist.get(n) < dist.get(u))) u = n;
            if (u == null) break;
            done.add(u);
            for (Object[] edge : rows(c, "SELECT endNodeId, time FROM EDGES WHERE startNodeId = ?", u)) {
                int v = (Integer) edge[0], d = dist.get(u) + (Integer) edge[1];
                if (!dist.containsKey(v) || d < dist.get(v)) {
                    dist.put(v, d);
                    prev.put(v, u);
                }
            }
        }
        Integer end = null;
        for (Object node : all(c, "SELECT nodeId FROM NODES WHERE stationId = ?", to)) {
            if (dist.containsKey(node) && (end == null || dist.get(node) < dist.get(end))) end = (Integer) node;
        }
        LinkedList<Integer> path = new LinkedList<>();
        for (Integer n = end; n != null; n = prev.get(n)) path.addFirst(n);
        return path;
    }

    /** Appends route01 to route03: the path taken by each of the next three trains at its start. */
    private static void routes(Connection c, StringBuilder page, List<Integer> path, LocalDate day, int time) throws SQLException {
        // The path in legs of one line each; changes[i] is the time of the change after leg i.
        List<List<Integer>> legs = new ArrayList<>();
        List<Integer> changes = new ArrayList<>();
        legs.add(new ArrayList<>(path.subList(0, 1)));
        for (int i = 1; i < path.size(); i++) {
            Object[] edge = rows(c, "SELECT time, isTransfer FROM EDGES WHERE startNodeId = ? AND endNodeId = ?", path.get(i - 1), path.get(i)).get(0);
            if ((Integer) edge[1] == 1) {
                changes.add((Integer) edge[0]);
                legs.add(new ArrayList<>());
            }
            legs.get(legs.size() - 1).add(path.get(i));
        }
        int start = station(c, path.get(0)), end = station(c, path.get(path.size() - 1));
        String fare = ((Number) one(c, "SELECT rate FROM RATES WHERE (stationId1 = ? AND stationId2 = ?) OR (stationId1 = ? AND stationId2 = ?)",
                start, end, end, start)).intValue() + "円";
        double km = 0;
        for (int i = 1; i < path.size(); i++) km += distance(c, station(c, path.get(i - 1)), station(c, path.get(i)));

        int after = time;
        for (int r = 1; r <= 3; r++) {
            StringBuilder detail = new StringBuilder();
            int departure = next(c, day, legs.get(0), after), board = departure, arrival = 0;
            for (int i = 0; i < legs.size(); i++) {
                List<Integer> leg = legs.get(i);
                if (i > 0) board = next(c, day, leg, arrival + changes.get(i - 1));
                station(c, detail, leg.get(0), i == 0 ? clock(board) : clock(arrival) + "</li><li>" + clock(board));
                Object dest = one(c, "SELECT destId FROM LINESTATIONDEST WHERE nodeId = ? AND nextNodeId = ?", leg.get(0), leg.get(1));
                detail.append("<div class=\"access\"><ul><li class=\"transport\"><div>")
                        .append(one(c, "SELECT lineName FROM LINES WHERE lineId = ?", line(c, leg.get(0)))).append("・")
                        .append(one(c, "SELECT destName FROM DESTINATIONS WHERE destId = ?", dest)).append("行</div></li>");
                arrival = board;
                StringBuilder stops = new StringBuilder();
                for (int j = 1; j < leg.size(); j++) {
                    arrival += (Integer) one(c, "SELECT time FROM EDGES WHERE startNodeId = ? AND endNodeId = ?", leg.get(j - 1), leg.get(j));
                    if (j < leg.size() - 1) {
                        stops.append("<li><dl><dt>").append(clock(arrival)).append("</dt><dd>")
                                .append(one(c, "SELECT name_jp FROM STATIONS WHERE stationId = ?", station(c, leg.get(j)))).append("</dd></dl></li>");
                    }
                }
                if (stops.length() > 0) detail.append("<li class=\"stop\"><ul>").append(stops).append("</ul></li>");
                detail.append("</ul></div>");
            }
            station(c, detail, path.get(path.size() - 1), clock(arrival));
            int minutes = arrival - departure;
            page.append("<div id=\"route0").append(r).append("\"><dl class=\"routeSummary\"><dt>ルート").append(r).append("</dt><dd><ul>")
                    .append("<li class=\"time\"><span>").append(clock(departure)).append("→").append(clock(arrival)).append("</span>")
                    .append(minutes >= 60 ? minutes / 60 + "時間" + minutes % 60 + "分" : minutes + "分").append("</li>")
                    .append("<li class=\"transfer\">乗換：").append(legs.size() - 1).append("回</li>")
                    .append("<li class=\"fare\">").append(fare).append("</li>")
                    .append("<li class=\"distance\">").append(String.format("%.1fkm", km)).append("</li></ul></dd></dl>")
                    .append("<div class=\"routeDetail\"><div class=\"fareSection\"><p class=\"fare\"><span>").append(fare).append("</span></p>")
                    .append(detail).append("</div></div></div>");
            after = departure + 1;
        }
    }

    /**
     * Minutes from the search day's midnight to the first train of the leg's line, towards its
     * direction, at the leg's first station at or after the given minute: STATIONTIMES of that day,
     * or of the next day that has one.
     */
    private static int next(Connection c, LocalDate day, List<Integer> leg, int after) throws SQLException {
        Object dest = one(c, "SELECT destId FROM LINESTATIONDEST WHERE nodeId = ? AND nextNodeId = ?", leg.get(0), leg.get(1));
        for (int d = after / 1440; d <= after / 1440 + 7; d++) {
            Object seconds = one(c, "SELECT min(arrivalTime) FROM STATIONTIMES WHERE lineid = ? AND stationid = ? AND destid = ?"
                    + " AND arrivalTime >= ? AND CASE ? WHEN 6 THEN saturday WHEN 7 THEN sunday ELSE weekday END = 1",
                    line(c, leg.get(0)), station(c, leg.get(0)), dest, d == after / 1440 ? after % 1440 * 60 : 0,
                    day.plusDays(d).getDayOfWeek().getValue());
            if (seconds != null) return d * 1440 + (Integer) seconds / 60;
        }
        throw new IllegalStateException("no train at node " + leg.get(0));
    }

    /** A station block: its time(s) (one, or arrival and departure joined by the caller) and its name. */
    private static void station(Connection c, StringBuilder detail, int node, String times) throws SQLException {
        detail.append("<div class=\"station\"><ul class=\"time\"><li>").append(times).append("</li></ul><dl><dt><a>")
                .append(one(c, "SELECT name_jp FROM STATIONS WHERE stationId = ?", station(c, node))).append("</a></dt></dl></div>");
    }

    private static String clock(int minutes) {
        return String.format("%02d:%02d", minutes / 60 % 24, minutes % 60);
    }

    private static int station(Connection c, int node) throws SQLException {
        return (Integer) one(c, "SELECT stationId FROM NODES WHERE nodeId = ?", node);
    }

    private static int line(Connection c, int node) throws SQLException {
        return (Integer) one(c, "SELECT lineId FROM NODES WHERE nodeId = ?", node);
    }

    /** Kilometres between two stations on the earth's surface. */
    private static double distance(Connection c, int a, int b) throws SQLException {
        Object[] p = rows(c, "SELECT stationLat, stationLong FROM STATIONS WHERE stationId = ?", a).get(0);
        Object[] q = rows(c, "SELECT stationLat, stationLong FROM STATIONS WHERE stationId = ?", b).get(0);
        double lat1 = Math.toRadians((Double) p[0]), lat2 = Math.toRadians((Double) q[0]);
        double dLng = Math.toRadians((Double) q[1] - (Double) p[1]);
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /** The first column of the first row, or null. */
    private static Object one(Connection c, String sql, Object... args) throws SQLException {
        List<Object[]> rows = rows(c, sql, args);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    private static List<Object> all(Connection c, String sql, Object... args) throws SQLException {
        List<Object> out = new ArrayList<>();
        for (Object[] row : rows(c, sql, args)) out.add(row[0]);
        return out;
    }

    private static List<Object[]> rows(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            List<Object[]> out = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Object[] row = new Object[rs.getMetaData().getColumnCount()];
                    for (int i = 0; i < row.length; i++) row[i] = rs.getObject(i + 1);
                    out.add(row);
                }
            }
            return out;
        }
    }
}
