package app.metro;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tc.TCUtil;
import com.tc.cm.CMApplication;
import com.tc.cm.data.MetroInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Process-wide state: the user's consent, the current metro and its loaded map, the known metros
 * and the route being planned. Everything but the map and the route lives in shared preferences,
 * so a later start sees what an earlier one chose.
 */
public class AppState {

    public static final String PREFS = "CM_SHARE_PREFERENCE";
    /** Each known metro is kept as JSON under its type. */
    public static final String METROS_PREFS = "CM_METROS";

    private static AppState instance;

    public final MetroMap.RouteQuery routeQuery = new MetroMap.RouteQuery();
    private MetroMap metroMap;
    private int currentMetroType;

    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
            instance.reload();
        }
        return instance;
    }

    /** The metro the user entered last, or null when none has been chosen. */
    public static MetroInfo getCurrentMetro() {
        int type = getInstance().getCurrentMetroType();
        for (MetroInfo metro : getInstance().getMetros()) {
            if (metro.getType() == type) return metro;
        }
        return null;
    }

    private SharedPreferences prefs() {
        return CMApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private SharedPreferences metroPrefs() {
        return CMApplication.getInstance().getSharedPreferences(METROS_PREFS, Context.MODE_PRIVATE);
    }

    public void reload() {
        currentMetroType = prefs().getInt("currentMetroType", 0);
    }

    /** The current metro's id once its data is on the device, else 0. */
    public int getDownloadedMetroType() {
        return new File(CMApplication.getInstance().getExternalFilesPath() + currentMetroType + "/Metro.sqlite").exists()
                ? currentMetroType : 0;
    }

    public boolean isAgreed() {
        return prefs().getBoolean("agreed", false);
    }

    public void setAgreed(boolean agreed) {
        prefs().edit().putBoolean("agreed", agreed).apply();
    }

    public void setStorageGranted(boolean granted) {
        prefs().edit().putBoolean("storageGranted", granted).apply();
    }

    /**
     * True until the user tables have been migrated once. With markDone the migration counts as
     * done from this call on.
     */
    public boolean needsMigration(boolean markDone) {
        boolean needed = !prefs().getBoolean("migrated", false);
        if (needed && markDone) prefs().edit().putBoolean("migrated", true).apply();
        return needed;
    }

    public int getCurrentMetroType() {
        return currentMetroType;
    }

    public void setCurrentMetroType(int type) {
        if (type != currentMetroType) metroMap = null;
        currentMetroType = type;
        prefs().edit().putInt("currentMetroType", type).apply();
    }

    /** Loads the current metro's map; null when its data is missing or unreadable. */
    public synchronized MetroMap loadMetroData() {
        try {
            metroMap = new MetroMap(currentMetroType,
                    CMApplication.getInstance().getResources().getDisplayMetrics().density >= 2);
        } catch (Exception e) {
            metroMap = null;
        }
        return metroMap;
    }

    /** The current metro's map, loaded on first use. */
    public MetroMap getMetroMap() {
        if (metroMap == null) loadMetroData();
        return metroMap;
    }

    /** The device key sent with the metro list; made once and kept. */
    public String getKey() {
        String key = prefs().getString("deviceKey", null);
        if (key == null) {
            key = UUID.randomUUID().toString();
            prefs().edit().putString("deviceKey", key).apply();
        }
        return key;
    }

    public boolean isStored(String key) {
        return key != null && prefs().contains(key);
    }

    public void removeStored(String key) {
        prefs().edit().remove(key).apply();
    }

    /** Known metros in the server's order. */
    public List<MetroInfo> getMetros() {
        Gson gson = new Gson();
        List<MetroInfo> metros = new ArrayList<>();
        for (Map.Entry<String, ?> entry : metroPrefs().getAll().entrySet()) {
            metros.add(gson.fromJson((String) entry.getValue(), MetroInfo.class));
        }
        Collections.sort(metros, (a, b) -> a.getOrder() - b.getOrder());
        return metros;
    }

    /**
     * Stores the metro with its download state read from its folder: expiry is the timestamp the
     * downloaded data carries, 0 when the metro is not on the device.
     */
    public MetroInfo saveMetro(MetroInfo metro) {
        String ts = TCUtil.file2String(CMApplication.getInstance().getExternalFilesPath()
                + metro.getType() + "/timestamp");
        metro.setExpiry(ts == null || ts.trim().isEmpty() ? 0 : Long.parseLong(ts.trim()));
        metroPrefs().edit().putString(String.valueOf(metro.getType()), new Gson().toJson(metro)).apply();
        return metro;
    }

    /** Takes the server's metro list (a JSON array of metros); downloaded metros it lacks stay. */
    public void saveMetroList(String json) {
        List<MetroInfo> metros = new Gson().fromJson(json, new TypeToken<List<MetroInfo>>() {}.getType());
        for (MetroInfo metro : getMetros()) {
            if (metro.getExpiry() == 0) metroPrefs().edit().remove(String.valueOf(metro.getType())).apply();
        }
        for (MetroInfo metro : metros) {
            metro.setName(metro.name);
            saveMetro(metro);
        }
    }
}
