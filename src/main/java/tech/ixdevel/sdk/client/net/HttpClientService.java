/*
 * Lazily created singleton that makes a blocking GET and returns the whole body as one string; the
 * Holder class defers building the instance until getInstance first runs.
 */
package tech.ixdevel.sdk.client.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Plain HTTP GET through the JDK's HttpURLConnection.
 */
public class HttpClientService {
	/**
	 * Used for both the connect and the read timeout, so a silent server fails the call after 5
	 * seconds.
	 */
	private static final int TIMEOUT_MILLIS = 5000;

	private static class Holder {
		public final static HttpClientService instance = new HttpClientService();
	}

	public static HttpClientService getInstance() {
		return Holder.instance;
	}

	private HttpClientService() {
	}

	/**
	 * Sends the headers and returns the response body. An HTTP error status throws IOException.
	 */
	public String syncGet(String url, Map<String, String> headers) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			// getInputStream sends the request and, for an error status, throws before any body is
			// read.
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				int count;
				while ((count = in.read(chunk)) != -1) {
					out.write(chunk, 0, count);
				}
				// Decodes as UTF-8 whatever charset the response declares.
				return new String(out.toByteArray(), StandardCharsets.UTF_8);
			}
		} finally {
			connection.disconnect();
		}
	}
}
