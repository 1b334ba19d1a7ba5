package com.dorbera.android.ping.tasks;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.TrackingEvent;

import logging.ErrorLogger;

import org.apache.commons.net.whois.WhoisClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Whois over TCP (port 43) with commons-net's WhoisClient. The first server is the nvp value of
 * R.string.whois_server ("host" or "host:port"); a referral in its answer ("refer:", "whois:" or
 * "Registrar WHOIS Server:") is followed once.
 */
public class WhoisTask extends MyAsyncTask {

	/** Lines naming the server that holds the full record. */
	public static final Pattern REFERRAL = Pattern.compile(
			"^\\s*(?:refer|whois|Registrar WHOIS Server):\\s*(\\S+)\\s*$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
	/** "Label:" at the start of a line, not in a comment line. */
	public static final Pattern LABEL = Pattern.compile("^\\s*([^\\s%#>:][^:\\n]*):(?=\\s|$)", Pattern.MULTILINE);
	/** Comment lines: "%" (RIPE style), "#" (ARIN style) and ">>>" notices. */
	public static final Pattern COMMENT = Pattern.compile("^(?:%|#|>>>).*$", Pattern.MULTILINE);

	public final String server;

	public WhoisTask(SharedPreferences prefs, TextView output, ScrollView scroller, PingApplication app, String tag) {
		this.prefs = prefs;
		this.outputView = output;
		this.scrollView = scroller;
		this.context = app;
		this.tag = tag;
		this.title = "Whois";
		this.server = app.nvp.getString2(R.string.whois_server);
	}

	/** Bold labels and italic comment lines; the result page restyles saved text with it. */
	public static CharSequence styleOutput(String text) {
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		try {
			Matcher m = LABEL.matcher(text);
			while (m.find()) {
				ssb.setSpan(new StyleSpan(Typeface.BOLD), m.start(1), m.end(1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			m = COMMENT.matcher(text);
			while (m.find()) {
				ssb.setSpan(new StyleSpan(Typeface.ITALIC), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		} catch (Exception e) {
			ErrorLogger.log(e, new StringBuilder("WhoisTask.style: "), "Ping & Net");
		}
		return ssb;
	}

	/** The server named by the first referral line of an answer, or null. */
	public static String referral(String answer) {
		Matcher m = REFERRAL.matcher(answer);
		return m.find() ? m.group(1) : null;
	}

	/** Asks one server ("host" or "host:port", port 43 by default) about name. */
	public static String query(String server, String name) throws Exception {
		String host = server;
		int port = WhoisClient.DEFAULT_PORT;
		int colon = server.lastIndexOf(':');
		// A single colon separates a port; IPv6 literals (several colons) keep port 43.
		if (colon > 0 && colon == server.indexOf(':')) {
			host = server.substring(0, colon);
			port = Integer.parseInt(server.substring(colon + 1));
		}
		WhoisClient whois = new WhoisClient();
		whois.setConnectTimeout(5000);
		whois.setDefaultTimeout(10000);
		whois.connect(host, port);
		try {
			return whois.query(name);
		} finally {
			whois.disconnect();
		}
	}

	@Override
	public final void work(String... params) {
		super.work(params);
		summary = params[0];
		eventBus.post(new TrackingEvent("whois"));
		String current = server;
		try {
			publishProgress("Whois " + summary + " @ " + current + "\n");
			String answer = query(current, summary);
			publishProgress(answer);
			String next = referral(answer);
			if (next != null && !next.equalsIgnoreCase(current) && !isCancelled()) {
				current = next;
				publishProgress("\nWhois " + summary + " @ " + current + "\n");
				publishProgress(query(current, summary));
			}
		} catch (Exception e) {
			publishProgress("Whois server " + current + " can't be reached: " + e.getMessage());
		}
	}

	@Override
	public final void onProgressUpdate(String... message) {
		if (isCancelled()) return;
		try {
			outputView.append(styleOutput(message[0] + "\n"));
		} catch (Exception e) {
			ErrorLogger.log(e, new StringBuilder("WhoisTask.onProgressUpdate: "), "Ping & Net");
		}
	}
}
