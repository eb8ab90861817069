/*
 * Performs a GET with an optional User-Agent and packs the status, content type, charset and body
 * text into an HttpResponse tagged with the caller's request id. The id lets a caller match an
 * answer to the request it made.
 */
package common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/** Plain GET over HttpURLConnection that keeps the request id with the answer. */
public class HttpClient {
	private String userAgent;

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public HttpResponse get(String url, int requestId) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (userAgent != null) {
				conn.setRequestProperty("User-Agent", userAgent);
			}
			HttpResponse hr = new HttpResponse();
			hr.requestId = requestId;
			hr.statusCode = conn.getResponseCode();
			hr.statusMessage = conn.getResponseMessage();
			// "text/html; charset=utf-8" gives the type "text/html" and the encoding "utf-8".
			String[] type = String.valueOf(conn.getContentType()).split(";");
			hr.contentType = type[0].trim();
			// This is the default when no charset parameter is given. If several are given, the
			// last one wins.
			hr.encoding = "utf-8";
			for (int i = 1; i < type.length; i++) {
				String param = type[i].trim();
				if (param.toLowerCase().startsWith("charset=")) {
					hr.encoding = param.substring("charset=".length());
				}
			}
			// From status 400 up, the body is read from the error stream, so error pages are kept.
			// That stream can be null, which leaves body null.
			InputStream in = hr.statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in != null) {
				hr.body = new StringBuilder();
				try (Reader reader = new InputStreamReader(in, hr.encoding)) {
					char[] buf = new char[4096];
					for (int n; (n = reader.read(buf)) != -1;) {
						hr.body.append(buf, 0, n);
					}
				}
			}
			return hr;
		} finally {
			conn.disconnect();
		}
	}
}
