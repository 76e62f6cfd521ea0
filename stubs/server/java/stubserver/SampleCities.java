// Sample city data of the stand-in server: each folder of stubs/cities holds city.properties and Metro.sql.
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.sqlite.SQLiteDataSource;

/**
 * The cities the stand-in server offers. A city is a folder with city.properties (what the metro
 * list says of it: id, code, name, englishName, shortName, timestamp, enabled, order, description)
 * and Metro.sql (the SQL that makes its Metro.sqlite). Its zip is built from these, with plain
 * placeholder images: one solid shape each, in the line's colour (LINES.bgColor); the map's tiles
 * one light colour (TILE_COLOUR).
 */
public class SampleCities {

    /** The map tiles' colour: light, not the white around the map. */
    static final int TILE_COLOUR = 0xE8F5E9;

    public static class City {
        public final File dir;
        public final Properties props = new Properties();

        City(File dir) throws IOException {
            this.dir = dir;
            try (Reader in = new InputStreamReader(Files.newInputStream(new File(dir, "city.properties").toPath()), StandardCharsets.UTF_8)) {
                props.load(in);
            }
        }

        public String get(String key) {
            return props.getProperty(key, "");
        }

        public int id() {
            return Integer.parseInt(get("id"));
        }
    }

    public final List<City> cities = new ArrayList<>();
    private final Map<City, byte[]> zips = new HashMap<>();

    /** Reads the cities in the folders of root and builds their zips (under their own ids). */
    public SampleCities(File root) throws IOException {
        File[] dirs = root.listFiles(f -> new File(f, "city.properties").isFile());
        if (dirs == null) throw new IOException("no cities in " + root.getAbsolutePath());
        Arrays.sort(dirs);
        for (File dir : dirs) {
            City city = new City(dir);
            cities.add(city);
            zips.put(city, build(city, city.id()));
        }
    }

    /** The city the zip request names: by englishName (a first download) or shortName (an update). */
    public City byName(String name) {
        for (City city : cities) {
            if (name.equals(city.get("englishName")) || name.equals(city.get("shortName"))) return city;
        }
        return null;
    }

    public byte[] zip(City city) {
        return zips.get(city);
    }

    /**
     * The city's zip as the app unpacks it into its folder, for the given metro id (METROS.metroAppId):
     * Metro.sqlite, timestamp, Tiles/metro_zoom_row_col[@2x].png, images/dot|pin|&lt;line&gt;|&lt;line&gt;small[@2x].png
     * and exits/&lt;stationId&gt;.jpg.
     */
    public static byte[] build(City city, int metroId) throws IOException {
        long time = Long.parseLong(city.get("timestamp")) * 1000L;
        File db = File.createTempFile("Metro", ".sqlite");
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try {
            SQLiteDataSource source = new SQLiteDataSource();
            source.setUrl("jdbc:sqlite:" + db.getAbsolutePath());
            int mapWidth, mapHeight;
            Map<Integer, Integer> lineColours = new LinkedHashMap<>();
            List<Integer> exitStations = new ArrayList<>();
            try (Connection c = source.getConnection(); Statement st = c.createStatement()) {
                runSql(city, st);
                try (PreparedStatement ps = c.prepareStatement("UPDATE METROS SET metroAppId = ?")) {
                    ps.setInt(1, metroId);
                    ps.executeUpdate();
                }
                try (ResultSet rs = st.executeQuery("SELECT mapWidth, mapHeight FROM METROS")) {
                    rs.next();
                    mapWidth = rs.getInt(1);
                    mapHeight = rs.getInt(2);
                }
                try (ResultSet rs = st.executeQuery("SELECT lineId, bgColor FROM LINES")) {
                    while (rs.next()) lineColours.put(rs.getInt(1), Integer.parseInt(rs.getString(2).substring(1), 16));
                }
                try (ResultSet rs = st.executeQuery("SELECT DISTINCT stationId FROM EXITS")) {
                    while (rs.next()) exitStations.add(rs.getInt(1));
                }
            } catch (SQLException e) {
                throw new IOException("Metro.sql of " + city.dir + ": " + e.getMessage(), e);
            }
            entries.put("Metro.sqlite", Files.readAllBytes(db.toPath()));
            entries.put("timestamp", city.get("timestamp").getBytes(StandardCharsets.UTF_8));

            // Tiles of 256 px (512 px @2x) cover the map at each zoom level, down to one tile: one light
            // colour, so the map's extent shows on the map view's white.
            for (int zoom = 0, span = 256; ; zoom++, span *= 2) {
                for (int row = 0; row * span < mapHeight; row++) {
                    for (int col = 0; col * span < mapWidth; col++) {
                        String name = "Tiles/metro_" + zoom + "_" + row + "_" + col;
                        entries.put(name + ".png", image(256, 256, TILE_COLOUR, false, "png"));
                        entries.put(name + "@2x.png", image(512, 512, TILE_COLOUR, false, "png"));
                    }
                }
                if (span >= mapWidth && span >= mapHeight) break;
            }
            for (Map.Entry<Integer, Integer> line : lineColours.entrySet()) {
                int id = line.getKey(), colour = line.getValue();
                for (int scale = 1; scale <= 2; scale++) {
                    String suffix = scale == 2 ? "@2x.png" : ".png";
                    entries.put("images/dot" + id + suffix, image(12 * scale, 12 * scale, colour, true, "png"));
                    entries.put("images/pin" + id + suffix, image(20 * scale, 20 * scale, colour, true, "png"));
                    entries.put("images/" + id + suffix, image(30 * scale, 20 * scale, colour, false, "png"));
                    entries.put("images/" + id + "small" + suffix, image(15 * scale, 10 * scale, colour, false, "png"));
                }
            }
            for (int stationId : exitStations) {
                entries.put("exits/" + stationId + ".jpg", image(320, 240, 0x9E9E9E, false, "jpg"));
            }
        } finally {
            db.delete();
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                ZipEntry ze = new ZipEntry(entry.getKey());
                ze.setTime(time);
                zip.putNextEntry(ze);
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /**
     * The older version's bundled city, as the build makes it: into folder args[2], the zip of the
     * city in folder args[0] built under metro id args[1] (&lt;id&gt;.zip, its files in the folder &lt;id&gt;/, as
     * the app unpacks it into its files root) and the default metro list
     * naming it (metrolist_&lt;timestamp&gt;, the XML the older version reads). Unchanged files are left
     * as they are.
     */
    public static void main(String[] args) throws IOException {
        City city = new City(new File(args[0]));
        int id = Integer.parseInt(args[1]);
        byte[] zip = inFolder(build(city, id), id + "/");
        String list = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<metrolist>\n"
                + "<status>OK</status>\n<timestamp>" + city.get("timestamp") + "</timestamp>\n<item>"
                + "<id>" + id + "</id><name>" + city.get("code") + "</name><lastupdate>" + city.get("timestamp") + "</lastupdate>"
                + "<publishNote>" + city.get("description") + "</publishNote><mainPage>1</mainPage>"
                + "<businessEntrance>2</businessEntrance><areaCode></areaCode><filesize>" + zip.length + "</filesize>"
                + "<incrementalFilesize>0</incrementalFilesize><orderIndex>" + city.get("order") + "</orderIndex>"
                + "<fullDownload>http://localhost:8787/restsvcs/metrozip/" + city.get("englishName") + "</fullDownload>"
                + "<incrementalDownload></incrementalDownload><inMainLand>1</inMainLand></item>\n</metrolist>\n";
        File dir = new File(args[2]);
        dir.mkdirs();
        writeIfChanged(new File(dir, id + ".zip"), zip);
        writeIfChanged(new File(dir, "metrolist_" + city.get("timestamp")), list.getBytes(StandardCharsets.UTF_8));
    }

    /** The zip's entries moved into the folder (the bundled zip unpacks into the app's root, its city into &lt;id&gt;/). */
    static byte[] inFolder(byte[] zip, String folder) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)); ZipOutputStream to = new ZipOutputStream(out)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                ZipEntry moved = new ZipEntry(folder + entry.getName());
                moved.setTime(entry.getTime());
                to.putNextEntry(moved);
                in.transferTo(to);
                to.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static void writeIfChanged(File file, byte[] bytes) throws IOException {
        if (!file.isFile() || !Arrays.equals(bytes, Files.readAllBytes(file.toPath()))) Files.write(file.toPath(), bytes);
    }

    /** Runs the city's Metro.sql, statement by statement. */
    static void runSql(City city, Statement st) throws IOException, SQLException {
        for (String sql : new String(Files.readAllBytes(new File(city.dir, "Metro.sql").toPath()), StandardCharsets.UTF_8).split(";\\s*\n")) {
            if (!sql.replaceAll("--.*", "").trim().isEmpty()) st.executeUpdate(sql);
        }
    }

    /** A w x h image of one solid shape: a filled rectangle, or a filled circle on transparency. */
    static byte[] image(int w, int h, int rgb, boolean circle, String format) throws IOException {
        BufferedImage image = new BufferedImage(w, h, format.equals("jpg") ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double dx = x + 0.5 - w / 2.0, dy = y + 0.5 - h / 2.0;
                boolean inside = !circle || dx * dx + dy * dy <= w * w / 4.0;
                image.setRGB(x, y, inside ? 0xFF000000 | rgb : 0);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }
}
