/*
 * Fetches one URL with HttpURLConnection and writes the request line, the response headers and any
 * save result into a text view, with header names in bold. work() turns the input into a URL and
 * sends it with the method chosen by position. It follows redirects in its own loop, then reads
 * the body or error body and the header map. Each line goes through publishProgress to
 * onProgressUpdate, which styles only that message with styleHeaders and appends it. For GET with
 * a non-empty body, the body may be saved to a file and is posted with the final URL as a
 * MessageEvent.
 */
package com.dorbera.android.ping.tasks;

import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.MessageEvent;
import com.dorbera.android.ping.events.TrackingEvent;

import logging.ErrorLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpTask extends MyAsyncTask {

	/**
	 * Format string used with String.format and a Calendar to stamp saved file names.
	 */
	public final String fileDateFormat;

	public HttpTask(SharedPreferences prefs, TextView output, ScrollView scroller, PingApplication app, String mode) {

		this.prefs      	= prefs;
		this.outputView 	= output;
		this.scrollView 	= scroller;
		this.context		= app;
		this.tag			= mode;
		this.title      	= "HTTP";
		this.fileDateFormat = app.getResources().getString(R.string.httpheaderfilenamedate);
	}

	public static SpannableStringBuilder styleHeaders(String text) {
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);

		try {
			// Make HTTP headers bold
			Pattern pattern = Pattern.compile("^([^ :]+):", Pattern.MULTILINE);
			Matcher matcher = pattern.matcher(text);
			while (matcher.find()) {
				SpannableString ss = new SpannableString(matcher.group(1));
				ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.replace(matcher.start(), matcher.end() - 1, ss);
			}
		} catch (Exception e) {
			ErrorLogger.log(e, new StringBuilder("HTTPTask.style: "), "Ping & Net");
		}

		return ssb;
	}

	@Override
	public final void work(String... params) {
		super.work(params);
		PingApplication app = (PingApplication) context;
		summary = params[0];

		try {
			boolean saveToFile  = prefs.getBoolean("saveToFile", false);
			int method			= prefs.getInt("httpMethodPos_", 0);
			final boolean useHttps		= prefs.getBoolean("useHTTPS", false);

			if (useHttps) title = "HTTPS";
			boolean followRedirects = prefs.getBoolean("followRedirects", true);
			int portnumber		= (useHttps ? prefs.getInt("httpsPortNumber", 443) : prefs.getInt("httpPortNumber", 80));
			String userAgent 	= prefs.getString("userAgent", "");

			// A bare host name or IP is built into a URL with a scheme and port. Anything else is
			// taken as a URL: it gets a scheme only when it does not start with 'http', and it
			// keeps its own port.
			final boolean isHostname = PingApplication.hostnamePattern.matcher(params[0]).matches();
			final boolean isIp = PingApplication.isIpAddress(params[0]);
			String url;
			if (! isHostname && ! isIp) {
				url = params[0];
				if (! url.startsWith("http")) {
					if (useHttps)
						url = "https://" + url;
					else
						url = "http://" + url;
				}
				eventBus.post(new MessageEvent(app.main, "URL provided - ignoring port"));
			} else {
				// IPv6 addresses need brackets
				url =
						"http" + (useHttps ? "s" : "") + "://" + (params[0].contains(":") ? "[" : "") + params[0] + (params[0].contains(":") ? "]" : "") +
								(useHttps ? (portnumber == 443 ? "" : (":" + portnumber)) : (portnumber == 80 ? "" : (":" + portnumber))) +
								"/";
			}

			boolean redirect = true;
			StringBuilder httpHeaders = new StringBuilder(1000);
			HttpURLConnection urlConnection = null;

			// The connection is reopened for each hop. HttpURLConnection may follow some redirects
			// itself; this loop handles the 301, 302 and 303 answers it hands back, such as a move
			// between http and https.
			while (redirect) {
				redirect = false;
				urlConnection = (HttpURLConnection) new URL(url).openConnection();

				// Positions 1 to 6 select HEAD, POST, PUT, DELETE, OPTIONS and TRACE; 0 and any
				// other value give GET. Only GET later saves or posts the body.
				switch (method) {
					case 1:	// HEAD
						urlConnection.setRequestMethod("HEAD");
						publishProgress("HEAD: " + url);
						break;
					case 2: // POST
						urlConnection.setDoOutput(true);
						urlConnection.setRequestMethod("POST");
						publishProgress("POST: " + url);
						break;
					case 3: // PUT
						urlConnection.setRequestMethod("PUT");
						publishProgress("PUT: " + url);
						break;
					case 4: // DELETE
						urlConnection.setRequestMethod("DELETE");
						publishProgress("DELETE: " + url);
						break;
					case 5: // OPTIONS
						urlConnection.setRequestMethod("OPTIONS");
						publishProgress("OPTIONS: " + url);
						break;
					case 6: // TRACE
						urlConnection.setRequestMethod("TRACE");
						publishProgress("TRACE: " + url);
						break;
					default: // GET
						urlConnection.setRequestMethod("GET");
						publishProgress("GET: " + url);
						break;
				}

				urlConnection.setInstanceFollowRedirects(followRedirects);
				// Allows 5 s to connect and 10 s for reads.
				urlConnection.setConnectTimeout(5000);
				urlConnection.setReadTimeout(10000);

				if (userAgent.length() > 0) {
					urlConnection.setRequestProperty("User-Agent", userAgent);
					publishProgress("User-Agent: " + userAgent);
				}

				// The response code, not getInputStream, so 4xx/5xx answers still show their headers.
				urlConnection.getResponseCode();
				int responseCode = urlConnection.getResponseCode();
				redirect = responseCode == HttpURLConnection.HTTP_MOVED_PERM
						|| responseCode == HttpURLConnection.HTTP_MOVED_TEMP
						|| responseCode == HttpURLConnection.HTTP_SEE_OTHER;

				// With followRedirects off, a redirect status ends the loop and its own headers
				// are shown.
				if (followRedirects && redirect) {
					String newUrl = urlConnection.getHeaderField("Location");
					urlConnection.disconnect();
					publishProgress("\nRedirect: " + (url = new URL(new URL(url), newUrl).toString()));
				} else {
					redirect = false;
				}
			}

			// Status 400 and above reads the error stream. A null stream becomes an empty one, so
			// reading ends at once. readLine drops line breaks, so the body lines are joined
			// without them.
			InputStream body = urlConnection.getResponseCode() >= 400 ? urlConnection.getErrorStream() : urlConnection.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(body != null ? body : new ByteArrayInputStream(new byte[0])));
			StringBuilder httpData = new StringBuilder(1000);
			String inputLine;
			while ((inputLine = in.readLine()) != null)
				httpData.append(inputLine);
			in.close();

			Map<String, List<String>> hdrs = urlConnection.getHeaderFields();
			for (Map.Entry<String, List<String>> entry : hdrs.entrySet()) {
				// HttpURLConnection lists the status line under a null key, shown here as
				// 'Statusline'. Keys starting with X-Android are left out.
				String key = (entry.getKey() == null ? "Statusline" : entry.getKey());
				if (key.startsWith("X-Android")) continue;
				for (String val : entry.getValue())
					httpHeaders.append(key + ":" + val + "\n");
			}
			publishProgress("\n" + httpHeaders.toString());

			urlConnection.disconnect();

			// Only GET with a body is saved or posted; HEAD and the other methods show headers
			// only.
			if (method == 0 && httpData.length() > 0) {
				if (saveToFile) {
					String msg = "";
					try {
						// The file name keeps only the letters, digits, dots and hyphens of the
						// input, then adds the formatted date and .html. If the file already
						// exists, createNewFile returns false and the save is reported as failed.
						File file = new File(context.getExternalFilesDir(null) + "/" +
								params[0].replaceAll("[^\\p{Alnum}\\.-]", "") + "-" +
								String.format(fileDateFormat, Calendar.getInstance()) + ".html");
						if (file.createNewFile()) {
							BufferedWriter fw = new BufferedWriter(new FileWriter(file));
							fw.write(httpData.toString());
							fw.close();
							msg = "File has been saved to: " + file.getAbsolutePath();
							eventBus.post(new TrackingEvent("httpheader_save"));
						} else {
							throw new Exception("Can't create file: " + file.getAbsolutePath());
						}
					} catch (Exception e) {
						msg = "Page can't be saved: " + e.getMessage();
					}
					publishProgress("\n---" + msg);
				}
				eventBus.post(new MessageEvent(app.main, httpData.toString(), url));
			}
			eventBus.post(new TrackingEvent("httpheader"));

		} catch (Throwable e) {
			Log.e("Ping & Net", "HTTP problem: '" + params[0] + "': " + e.getMessage());
			publishProgress("\nProblem accessing URL: " + e.getMessage());
		}
	}

	@Override
	public final void onProgressUpdate(String... message) {
		if (isCancelled()) return;
		try {
			// Each message is styled on its own before appending, so spans from earlier messages
			// stay as they are.
			outputView.append(styleHeaders(message[0] + "\n"));
		} catch (Exception e) {
			ErrorLogger.log(e, new StringBuilder("HTTPTask.onProgressUpdate: "), "Ping & Net");
		}
	}
}
