/*
 * Posts the user's company code, seller code, recipients, subject, body and token as named
 * parameters to the user's host. The result is the single string in the XML reply.
 */
package com.welvoro.remotesalestouch;

import android.util.Log;

import com.welvoro.activeGps.ActiveGps;

/**
 * Sends a mail through the backend of the current user (guardar.asmx/EnviarCorreo). Blocking:
 * call it off the main thread.
 */
public class EmailSender {
    private static final String TAG = "EmailSender";

    /**
     * True only when the server answers "1". The database was opened by the app before any
     * caller runs, so the handler is taken as it is.
     */
    public static boolean sendByWebService(String to, String bcc, String subject, String body) {
        try {
            // Any failure is caught below and reported as false: no current user, a network error,
            // or a reply with no string element.
            CurrentUser cu = DatabaseHandler.getInstance(null).getCurrentUser();
            ConexionHttp http = new ConexionHttp(cu.getHost() + "/servicios/" + cu.getCompanyCode() + "/guardar.asmx/EnviarCorreo");
            String xml = http.conexionPOST(
                    new String[]{"EMPRESA_CODIGO", "VENDEDOR_CODIGO", "PARA", "CCO", "ASUNTO", "CUERPO", "RSALES_TOKEN"},
                    new String[]{cu.getCompanyCode(), cu.getCode(), to, bcc, subject, body, cu.getRsalesToken()},
                    false);
            Log.d(TAG, "RESPUESTA EnviarCorreo-----> " + xml);
            // A null or empty reply counts as failure without parsing. Otherwise the text of the
            // first string element must equal "1".
            return xml != null && !xml.equals("") && ActiveGps.parseXmlToStringResponse(xml, "string").equals("1");
        } catch (Exception e) {
            Log.d(TAG, "No se pudo enviar el correo. Detalle: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
}
