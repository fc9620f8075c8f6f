package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backend stand-in: the session and tracking endpoints (see BackendServer). Users come from the
 * data file's "users" (company, code, password, rsalesToken, optional active=false, and the
 * LoginPedidos fields). Uploaded positions are kept in data "positions" (each record's fields in
 * order), session update acknowledgements in data "session_updates".
 */
class SessionEndpoints {
    static final String[] LOGIN_FIELDS = {"GEOCERCAS_ACTIVA", "GPS_ACTIVO", "FECHA_ACTUALIZACION", "GPS_FRECUENCIA",
            "HORA_INICIO", "HORA_FIN", "LUN", "MAR", "MIE", "JUE", "VIE", "SAB", "DOM", "VARIACION_POSICION",
            "VARIACION_POSICION_METROS"};

    static void register(BackendServer backend) {
        backend.route("session.login", "/servicios/([^/]+)/LoginPedidos\\.aspx", request -> {
            JSONObject user = user(backend.data, request.param("E"), request.param("U"));
            if (user == null || !user.optString("password").equals(request.param("C"))) {
                return BackendServer.Response.json(new JSONObject().put("ERROR", "Usuario o clave incorrectos"));
            }
            JSONObject usuario = new JSONObject();
            for (String field : LOGIN_FIELDS) usuario.put(field, user.get(field));
            // The reply's HOST becomes the session's host: the app keeps talking to this server.
            usuario.put("HOST", backend.url());
            return BackendServer.Response.json(new JSONObject().put("USUARIO", usuario));
        });
        backend.route("session.positions", "/servicios/([^/]+)/guardar\\.asmx/RecorridoFullInsert7", request -> {
            JSONObject user = user(backend.data, request.param("Empresa"), request.param("Usuario"));
            if (user == null || !user.optBoolean("active", true)) return forbidden(8890);
            if (!user.optString("rsalesToken").equals(request.param("RSALES_TOKEN"))) return forbidden(8889);
            for (String record : request.param("locations").split("\\|RS-R\\|", -1)) {
                JSONArray fields = new JSONArray();
                for (String field : record.split("\\|RS-C\\|", -1)) fields.put(field);
                fields.remove(fields.length() - 1);
                backend.keep("positions", fields);
            }
            return BackendServer.Response.asmx("string", new JSONObject().put("success", true).toString());
        });
        backend.route("session.updated", "/servicios/([^/]+)/guardar\\.asmx/RecorridoFullInsert[28]", request -> {
            JSONObject user = user(backend.data, request.param("Empresa"), request.param("Encuestador"));
            if (user == null) return BackendServer.Response.asmx("int", "0");
            backend.keep("session_updates", request.toJson());
            return BackendServer.Response.asmx("int", "1");
        });
    }

    private static BackendServer.Response forbidden(int internalCode) throws Exception {
        BackendServer.Response body = BackendServer.Response.asmx("string",
                new JSONObject().put("status", 403).put("internal_code", internalCode).toString());
        return new BackendServer.Response(403, body.contentType, body.body);
    }

    static JSONObject user(JSONObject data, String company, String code) throws Exception {
        JSONArray users = data.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (company.equals(user.optString("company")) && code.equals(user.optString("code"))) return user;
        }
        return null;
    }
}
