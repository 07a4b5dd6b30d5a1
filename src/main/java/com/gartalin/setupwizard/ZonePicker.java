/*
 * Builds a list adapter of every time zone ID that java.util.TimeZone knows, and turns a picked
 * row back into a TimeZone. Each row is a map that holds the ID, a display name with underscores
 * turned into spaces, a formatted GMT offset and the raw offset in milliseconds. Only the name and
 * the GMT text reach the row views, while the other two fields ride along in the map. The two
 * methods share the KEY_ constants, so obtainTimeZoneFromItem only works on rows made by
 * constructTimezoneAdapter.
 */
package com.gartalin.setupwizard;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Builds the time zone list from java.util.TimeZone's zones: one row a zone, with its name and
 * its current GMT offset, sorted by name or by offset.
 */
public class ZonePicker {
    private static final String KEY_ID = "id";
    private static final String KEY_DISPLAYNAME = "name";
    private static final String KEY_GMT = "gmt";
    private static final String KEY_OFFSET = "offset";

    /**
     * @param layoutId a row layout holding android.R.id.text1 (name) and text2 (GMT offset)
     */
    public static SimpleAdapter constructTimezoneAdapter(Context context,
            boolean sortedByName, int layoutId) {
        // The clock is read once so that every zone's offset, including daylight saving, is taken
        // for the same instant.
        final long now = System.currentTimeMillis();
        final List<HashMap<String, Object>> zones = new ArrayList<HashMap<String, Object>>();
        for (String id : TimeZone.getAvailableIDs()) {
            final int offset = TimeZone.getTimeZone(id).getOffset(now);
            // Taking the absolute value keeps the sign out of the division and modulo, so the sign
            // is printed once; for example, -9000000 ms gives 150 minutes, shown as "GMT-02:30".
            final int minutes = Math.abs(offset) / 60000;
            final HashMap<String, Object> map = new HashMap<String, Object>();
            map.put(KEY_ID, id);
            map.put(KEY_DISPLAYNAME, id.replace('_', ' '));
            map.put(KEY_GMT, String.format("GMT%c%02d:%02d", offset < 0 ? '-' : '+',
                    minutes / 60, minutes % 60));
            // The offset is stored as an Integer so that sorting by offset compares numbers;
            // sorting by name compares the String stored under KEY_DISPLAYNAME.
            map.put(KEY_OFFSET, offset);
            zones.add(map);
        }
        final String sortKey = sortedByName ? KEY_DISPLAYNAME : KEY_OFFSET;
        Collections.sort(zones, new Comparator<HashMap<String, Object>>() {
            @SuppressWarnings("unchecked")
            @Override
            public int compare(HashMap<String, Object> a, HashMap<String, Object> b) {
                // The unchecked cast holds because every row keeps the same type under a given
                // key. Collections.sort is stable, so zones with equal keys keep the order that
                // getAvailableIDs gave them.
                return ((Comparable<Object>) a.get(sortKey)).compareTo(b.get(sortKey));
            }
        });
        return new SimpleAdapter(context, zones, layoutId,
                new String[] {KEY_DISPLAYNAME, KEY_GMT},
                new int[] {android.R.id.text1, android.R.id.text2});
    }

    /**
     * @param item a row of the adapter above
     */
    public static TimeZone obtainTimeZoneFromItem(Object item) {
        // The item must be a Map carrying KEY_ID, or the casts throw ClassCastException; an ID
        // that TimeZone does not know gives GMT.
        return TimeZone.getTimeZone((String) ((Map<?, ?>) item).get(KEY_ID));
    }
}
