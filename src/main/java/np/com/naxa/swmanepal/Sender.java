package np.com.naxa.swmanepal;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Posts its name/value pairs form-encoded to host + path in the background and hands the response
 * body to onPostExecute. When the server can't be reached, the result is the error's text.
 */
public class Sender extends AsyncTask<Void, Void, String> {
    private final String host;
    private String path = "";
    private final Uri.Builder form = new Uri.Builder();

    public Sender(String host) {
        this.host = host;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void addNameValuePairs(String name, String value) {
        form.appendQueryParameter(name, value == null ? "" : value);
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(host + path).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.build().getEncodedQuery().getBytes("UTF-8"));
            out.close();
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (Exception e) {
            return e.toString();
        }
    }
}
