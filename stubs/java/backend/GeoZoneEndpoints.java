package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Backend stand-in: the geozone endpoints (see BackendServer). Zones come from the data file's
 * "geozones" (the sync reply's fields plus updated_at, epoch ms); accepted events are kept in
 * data "geozone_events"; a user with "used_on_other_device" true gets 403/5555 on events.
 */
class GeoZoneEndpoints {
    static final long PING_INTERVAL_SECONDS = 300;

    static void register(BackendServer backend) {
        backend.route("geozones.sync", "/geozones/sync/android/?", request -> sync(backend.data, request));
        backend.route("geozones.event", "/geozones/new/event/?", request -> {
            if (usedOnOtherDevice(backend.data, request)) {
                return new BackendServer.Response(403, "application/json; charset=utf-8",
                        new JSONObject().put("status", 403).put("internal_code", 5555).toString());
            }
            backend.keep("geozone_events", request.toJson());
            return BackendServer.Response.json(new JSONObject().put("success", true));
        });
        backend.route("geozones.ping", "/geozones/new/ping/?", request -> BackendServer.Response.json(new JSONObject()
                .put("success", true).put("next_ping_time", System.currentTimeMillis() / 1000 + PING_INTERVAL_SECONDS)));
    }

    /** Zones changed after last_sync_date or not yet held (alert_codes); held alerts gone or inactive are deleted. */
    private static BackendServer.Response sync(JSONObject data, BackendServer.Request request) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT-05"));
        long lastSync = request.param("last_sync_date").isEmpty() ? 0 : format.parse(request.param("last_sync_date")).getTime();
        List<String> held = Arrays.asList(request.param("alert_codes").split(","));
        JSONArray zones = new JSONArray();
        JSONArray deleted = new JSONArray();
        JSONArray all = data.optJSONArray("geozones");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject zone = all.getJSONObject(i);
            String alertId = String.valueOf(zone.getJSONObject("geoalert").getInt("id"));
            boolean active = zone.getBoolean("is_active") && zone.getJSONObject("geoalert").getBoolean("is_active");
            if (active && (zone.optLong("updated_at") > lastSync || !held.contains(alertId))) zones.put(zone);
            if (!active && held.contains(alertId)) deleted.put(Integer.parseInt(alertId));
        }
        for (String code : held) {
            if (!code.isEmpty() && !holdsAlert(all, code)) deleted.put(Integer.parseInt(code));
        }
        return BackendServer.Response.json(new JSONObject().put("success", true).put("deleted_alerts", deleted).put("geozones", zones));
    }

    private static boolean holdsAlert(JSONArray zones, String code) throws Exception {
        for (int i = 0; zones != null && i < zones.length(); i++) {
            if (String.valueOf(zones.getJSONObject(i).getJSONObject("geoalert").getInt("id")).equals(code)) return true;
        }
        return false;
    }

    private static boolean usedOnOtherDevice(JSONObject data, BackendServer.Request request) throws Exception {
        JSONObject user = SessionEndpoints.user(data, request.param("company_code"), request.param("user_code"));
        return user != null && user.optBoolean("used_on_other_device");
    }
}
