/*
 * Small HTTP client bound to one URL given at construction, offering three blocking calls that
 * each return the response body as one string. conexionGET performs a plain GET with 15-second
 * timeouts and returns null on any failure. conexionPOST and conexionNewGET build a form-encoded
 * parameter string from parallel name and value arrays and send it as a POST body or as a GET
 * query. Both use 30-second timeouts and, on failure, return an empty string or the server's error
 * body. Neither of these two follows redirects.
 */
package com.welvoro.remotesalestouch;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class ConexionHttp {

    private String url;

    private static final String LOG_TAG = "ConexionHttp";

    /**
     * Connect and read timeout of 15000 ms, used only by conexionGET; the other two methods set
     * 30000 ms directly.
     */
    private static final int TIMEOUT = 15 * 1000; //15 segundos

    public ConexionHttp(String url){
        this.url = url;
        // Only spaces are escaped here; for example "a b.php" becomes "a%20b.php", while every
        // other character is left as given.
        this.url = this.url.replace(" ", "%20");
    }

    /**
     * Returns the body with its line breaks dropped, since readLine strips them: "a\nb" comes back
     * as "ab". Returns null when any exception occurs, including an HTTP status of 400 or above,
     * which makes getInputStream throw.
     */
    public String conexionGET(){

        URL Url;
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        String jsonResult = null;
        try {
            Url = new URL(url);

            URLConnection connection = Url.openConnection();
            connection.setConnectTimeout(ConexionHttp.TIMEOUT);
            connection.setReadTimeout(ConexionHttp.TIMEOUT);

            inputStream = connection.getInputStream();
            bufferedReader = new BufferedReader(new InputStreamReader (inputStream));

            StringBuffer responseBuffer = new StringBuffer();
            String tempResponse = "";
            while ((tempResponse = bufferedReader.readLine()) != null) {
                responseBuffer.append(tempResponse);
            }

            jsonResult = responseBuffer.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try
            {
                if (bufferedReader != null) bufferedReader.close();
                if (inputStream != null) inputStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        System.gc();
        return jsonResult;
    }

    /**
     * pParamValue must have at least as many entries as pParamName, since both are indexed in the
     * same loop. readError decides whether a failed request returns the server's error body or an
     * empty string.
     */
    public String conexionPOST(final String[] pParamName,final String[] pParamValue, final boolean readError){
        String out = "";
        String urlParameters = "";
        try {
            for (int i=0; i<pParamName.length; i++){
                if (i>0) urlParameters += "&";
                // Values are URL-encoded as UTF-8, but names are not, and a null value is sent as
                // the literal text null. Names {a,b} with values {"x y", null} give a=x+y&b=null.
                if (pParamValue[i] != null)
                    urlParameters += pParamName[i] + "=" + URLEncoder.encode(pParamValue[i], "UTF-8");
                else
                    urlParameters += pParamName[i] + "=" + URLEncoder.encode("null", "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "ERROR 1");
            return "";
        }
        HttpURLConnection connection = null;
        try {
            Log.d(LOG_TAG, "urlParameters: "+urlParameters);

            URL Url = new URL(url);
            connection = (HttpURLConnection) Url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
            connection.setRequestProperty("Content-Language", "es-CO");

            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            //disabling automatic redirection
            connection.setInstanceFollowRedirects(false);
            // Redirects are disabled just above, so a 3xx reply is not followed; its own body
            // becomes the return value.
            connection.connect();

            //Send request
            DataOutputStream wr = new DataOutputStream (connection.getOutputStream());
            wr.writeBytes (urlParameters);
            wr.flush ();
            wr.close ();

            //Get Response
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuffer response = new StringBuffer();
            while((line = rd.readLine()) != null) {
                response.append(line);
            }
            rd.close();
            out = response.toString();
            Log.d(LOG_TAG, " response -->"+out);
            return out;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "ERROR 2");

            // The error body is read only when readError is set and the server actually sent one.
            // Otherwise out is still the empty string set at the top.
            if (readError) {
                // no error stream when the connection could not be opened or established
                InputStream es = connection != null ? connection.getErrorStream() : null;
                if (es != null) {
                    BufferedReader rde = new BufferedReader(new InputStreamReader(es));
                    String lineError;
                    String errorMessage = "";
                    try {
                        while ((lineError = rde.readLine()) != null) {
                            errorMessage += lineError;
                        }
                        rde.close();
                    } catch (IOException ee) {
                        Log.d(LOG_TAG, "ERROR 2 response --> IOException");
                    }
                    out = errorMessage;
                    Log.d(LOG_TAG, " response -->"+errorMessage);
                }
            }
            return out;
        } finally {
            // Runs on every exit path, including the returns inside try and catch, so the
            // connection is released whatever path returns.
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Uses the same parameter encoding as conexionPOST, but appends the string to the URL after a
     * question mark: a base URL ending in /list with names {a} and values {1} is requested as
     * .../list?a=1. Unlike conexionPOST, a non-200 status does not go through the catch block; its
     * body is read from the error stream and returned.
     */
    public String conexionNewGET(final String[] pParamName,final String[] pParamValue){
        String out = "";
        String urlParameters = "";
        try {
            for (int i=0; i<pParamName.length; i++){
                if (i>0) urlParameters += "&";
                if (pParamValue[i] != null)
                    urlParameters += pParamName[i] + "=" + URLEncoder.encode(pParamValue[i], "UTF-8");
                else
                    urlParameters += pParamName[i] + "=" + URLEncoder.encode("null", "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "ERROR 1 new GET");
            return "";
        }
        HttpURLConnection connection = null;
        try {
            Log.d(LOG_TAG, "url: "+url);
            Log.d(LOG_TAG, "urlParameters: "+urlParameters);

            URL urlcon = new URL(url+"?"+urlParameters);
            connection = (HttpURLConnection) urlcon.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Language", "es-CO");

            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.connect();

            int status = connection.getResponseCode();
            Log.d(LOG_TAG,"response status: "+status);
            InputStream es;
            // The caller gets an error body in the same form as a success body and cannot tell
            // them apart from the return value; the status appears only in the log.
            if (status != HttpURLConnection.HTTP_OK) {
                es = connection.getErrorStream();
            } else {
                es = connection.getInputStream();
            }
            BufferedReader rd = new BufferedReader(new InputStreamReader(es));
            String line;
            StringBuffer response = new StringBuffer();
            while((line = rd.readLine()) != null) {
                response.append(line);
            }
            rd.close();
            out = response.toString();
            Log.d(LOG_TAG, " new GET response -->"+out);
            return out;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "ERROR 2 new GET");
            // no error stream when the connection could not be opened or established
            InputStream es = connection != null ? connection.getErrorStream() : null;
            if (es != null) {
                BufferedReader rde = new BufferedReader(new InputStreamReader(es));
                String lineError;
                String errorMessage = "";
                try {
                    while ((lineError = rde.readLine()) != null) {
                        errorMessage += lineError;
                    }
                    rde.close();
                } catch (IOException ee) {
                    Log.d(LOG_TAG, "ERROR 2 response --> IOException");
                }
                out = errorMessage;
                Log.d(LOG_TAG, " response -->"+errorMessage);
            }
            return out;
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }
}
