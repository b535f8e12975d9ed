/*
 * Sends one form-encoded request over HttpURLConnection, reads the whole reply body as UTF-8 text
 * and parses it as a single JSON object. The connection is released whatever happens.
 */
package id.go.valletia.absensi;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class JSONParser {

    /**
     * Sends the form-encoded params to url with the given method and returns the JSON answer.
     */
    public JSONObject makeHttpRequest(String url, String method, String params) throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            // Output must be enabled before getOutputStream, which opens the request body that the
            // params are written into.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(params.getBytes("UTF-8"));
            out.close();

            StringBuilder sb = new StringBuilder();
            // An HTTP error status makes getInputStream throw IOException, and a body that is not
            // one JSON object makes the JSONObject constructor throw JSONException; both reach the
            // caller.
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null)
                sb.append(line).append("\n");
            in.close();
            return new JSONObject(sb.toString());
        } finally {
            conn.disconnect();
        }
    }
}
