/*
 * Sends a map of fields as one URL-encoded UTF-8 form body in a single POST. Any reply other than
 * 200 becomes an IOException, so a caller gets transport failures and refusals as the same
 * exception type.
 */
package app.crashreport;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/** Posts a report to the remote logger as a form; any failure throws. */
public class ErrorReporter {

	public void post(String url, HashMap<String, String> params) throws IOException {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			// Puts '&' only between pairs, so {a=1, b=2} gives "a=1&b=2" in the map's iteration
			// order. An empty map sends an empty body.
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
				.append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		byte[] data = form.toString().getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Fixed-length streaming sends the length up front instead of buffering, so exactly
			// data.length bytes must then be written.
			conn.setFixedLengthStreamingMode(data.length);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(data);
			}
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("report refused: " + status + " " + conn.getResponseMessage());
			}
		} finally {
			// Runs after success, refusal and failure alike, so the connection is released on
			// every path.
			conn.disconnect();
		}
	}
}
