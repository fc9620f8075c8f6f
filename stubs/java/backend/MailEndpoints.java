package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backend stand-in: the mail endpoint (EmailSender) and the client visits (CMHManager), see
 * BackendServer. Accepted mails and visits are kept in data under "mails" and "visits".
 */
class MailEndpoints {
    static void register(BackendServer backend) {
        // A mail is accepted ("1") when every recipient looks like an address; else "0".
        backend.route("mail", "/servicios/([^/]+)/guardar\\.asmx/EnviarCorreo", request -> {
            boolean valid = !request.param("PARA").trim().isEmpty();
            for (String to : (request.param("PARA") + "," + request.param("CCO")).split("[,;]")) {
                if (!to.trim().isEmpty() && !to.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) valid = false;
            }
            if (valid) backend.keep("mails", request.toJson().put("company", request.match.group(1)));
            return BackendServer.Response.asmx("string", valid ? "1" : "0");
        });
        // A visit needs its company (as in the path), seller, client and code; one per code.
        backend.route("visit", "/servicios/([^/]+)/guardar\\.asmx/GestionesInicioInsert4", request -> {
            boolean valid = request.param("EMPRESA_CODIGO").equals(request.match.group(1));
            for (String name : new String[]{"VENDEDOR_CODIGO", "CLIENTE_CODIGO", "CODIGO_GESTION", "FECHA_INICIO"}) {
                if (request.param(name).isEmpty() || request.param(name).equals("null")) valid = false;
            }
            if (valid && find(backend, request.param("EMPRESA_CODIGO"), request.param("CODIGO_GESTION")) == null) {
                backend.keep("visits", request.toJson());
            }
            return BackendServer.Response.asmx("string", valid ? "1" : "0");
        });
    }

    private static JSONObject find(BackendServer backend, String company, String code) {
        synchronized (backend.data) {
            JSONArray visits = backend.data.optJSONArray("visits");
            for (int i = 0; visits != null && i < visits.length(); i++) {
                JSONObject v = visits.optJSONObject(i);
                if (v.optString("EMPRESA_CODIGO").equals(company) && v.optString("CODIGO_GESTION").equals(code)) return v;
            }
            return null;
        }
    }
}
