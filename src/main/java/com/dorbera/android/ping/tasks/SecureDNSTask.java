/*
 * Queries a DNS-over-HTTPS JSON endpoint for each record type selected in preferences and streams
 * every matching answer with its TTL into a text view. work() reads the provider index and the
 * pipe-separated selection string, fills a resource URL template once per selected type, fetches
 * and parses the JSON Answer array, and reports through publishProgress. onProgressUpdate runs
 * each line through style() so type labels turn bold and addresses clickable. recordTypes and the
 * selection string are matched by position.
 */
package com.dorbera.android.ping.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.ScrollView;
import android.widget.TextView;

import logging.ErrorLogger;

import com.dorbera.android.ping.Globals;
import com.dorbera.android.ping.IPClickableSpan;
import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.TrackingEvent;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xbill.DNS.Type;

public class SecureDNSTask extends MyAsyncTask {

	/**
	 * Type names in dnstypes resource order; entry i pairs with field i of the dnsTypes3
	 * preference.
	 */
	public final String[] recordTypes;
	/**
	 * Matches the type label that work() writes at the start of each answer line, ahead of the
	 * four-space separator.
	 */
	public static final Pattern typePattern = Pattern.compile("^([A-Z]+)   ", Pattern.MULTILINE);
	public static final Pattern aaaaPattern = Pattern.compile("^AAAA    ([0-9a-f:]+)", Pattern.MULTILINE);

	public SecureDNSTask(SharedPreferences prefs, TextView outputView, ScrollView scrollView,
	                     PingApplication context, String tag) {
		this.prefs = prefs;
		this.outputView = outputView;
		this.scrollView = scrollView;
		this.context = context;
		this.tag = tag;
		this.recordTypes = context.getResources().getStringArray(R.array.dnstypes);
		this.title = "secDNS";
	}

	/**
	 * Makes three passes over the original text: type labels become bold, IPv4 matches become
	 * clickable, and AAAA values become clickable only if InetAddress parses them. Each
	 * replacement keeps the same length, so matcher offsets on text stay valid in sb.
	 */
	public static SpannableStringBuilder style(Context context, String text) {
		SpannableStringBuilder sb = new SpannableStringBuilder(text);

		try {
			Matcher m = typePattern.matcher(text);
			while (m.find()) {
				int origStart = m.start(1);
				int origEnd = m.end(1);
				String orig = m.group(1);
				SpannableString proxySpan = new SpannableString(orig);
				proxySpan.setSpan(new StyleSpan(Typeface.BOLD), 0, proxySpan.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.replace(origStart, origEnd, proxySpan);
			}
			m = Globals.IPV4_PATTERN.matcher(text);
			while (m.find()) {
				CharSequence orig = sb.subSequence(m.start(), m.end());
				SpannableString proxySpan = new SpannableString(orig);
				proxySpan.setSpan(new IPClickableSpan(orig, context), 0, proxySpan.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.replace(m.start(), m.end(), proxySpan);
			}
			m = SecureDNSTask.aaaaPattern.matcher(text);
			while (m.find()) {
				CharSequence ipSequence = m.group(1);
				String ip = ipSequence.toString();
				boolean isIP = false;
				try {
					InetAddress.getByName(ip);
					isIP = true;
				} catch (Exception ignored) {
				}
				if (isIP) {
					SpannableString proxySpan = new SpannableString(ip);
					proxySpan.setSpan(new IPClickableSpan(ip, context), 0, proxySpan.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					sb.replace(m.start(1), m.end(1), proxySpan);
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e, new StringBuilder("DNSTask.style: "), "Ping & Net");
		}

		return sb;
	}

	@Override
	public final void onProgressUpdate(String...values) {
		if (isCancelled()) return;

		try {
			outputView.append(style(context, values[0] + "\n"));
		} catch (Exception e) {
			ErrorLogger.log(e, new StringBuilder("SecureDNSTask.onProgressUpdate: "), "Ping & Net");
		}
	}

	@Override
	public final void work(String...params) {
		super.work(params);

		this.summary = params[0];

		// Each "t" enables the type at that position; any other value skips it. For example,
		// "t|f|t" queries recordTypes[0] and recordTypes[2], and the default "t|t" queries the
		// first two.
		String recTypes = this.prefs.getString("dnsTypes3", "t|t");
		if ("".equals(recTypes)) {
			publishProgress("No DNS record types have been selected.");
			return;
		}
		String[] urlList = context.getResources().getStringArray(R.array.secureDNSUrls);
		String[] dnsProviders = context.getResources().getStringArray(R.array.secureDNSChoices);
		boolean setCD = this.prefs.getBoolean("secdnsSetCDBit", false);
		int dns_provider = this.prefs.getInt("secdnsProvider", 0);

		// An out-of-range stored index falls back to the first provider.
		if ((dns_provider < 0) || (dns_provider >= dnsProviders.length)) dns_provider = 0;

		publishProgress(
				ErrorLogger.concat(
						new StringBuilder("Secure DNS lookup on ").append(dnsProviders[dns_provider])
								.append(setCD ? ", cd" : "").append("\n\n"),
						params[0], "\n"));

		String[] recordTypeFields = recTypes.split("\\|");
		int index = -1;
		for (String field : recordTypeFields) {
			++index;
			if (!"t".equals(field)) continue;
			// Cancellation is checked before each query; after a break the tracking event is still
			// posted.
			if (isCancelled()) {
				break;
			}

			String recordType = this.recordTypes[index];
			String urlTemplate = urlList[dns_provider];
			String url;
			// The Google template takes the numeric type code (AAAA gives 28); other providers
			// take the type name.
			if(dnsProviders[dns_provider].equals("Google")) {
				url = urlTemplate.replace("TYPE_PAR", "" + Type.value(recordType));
			} else {
				url = urlTemplate.replace("TYPE_PAR", recordType);
			}
			if (setCD) {
				url = ErrorLogger.concat(url, "&cd=1");
			}
			// The queried name is inserted into the URL unchanged.
			url = url.replace("NAME_PAR", params[0]);

			try {
				HashMap<String, String> headers = new HashMap<>();
				if(dnsProviders[dns_provider].equals("Cloudflare")) {
					// Cloudflare's JSON API chooses this format from the Accept header.
					headers.put("Accept", "application/dns-json");
				}
				String response = Globals.fetch(url, 2, 5, headers);
				JSONObject json = new JSONObject(response);
				JSONArray answer = json.optJSONArray("Answer");
				// A response without an Answer array, for example when no such records exist,
				// reports "no result" and moves on to the next type.
				if (answer == null) {
					publishProgress("no result for " + recordType + " record\n");
					continue;
				}
				for (int i = 0; i < answer.length(); i++) {
					JSONObject resultObject = answer.getJSONObject(i);
					int type = resultObject.getInt("type");
					// Answers can include other types, such as CNAMEs along a chain; only records
					// of the requested type are printed.
					if (!Type.string(type).equals(recordType)) continue;
					publishProgress(recordType + "    " + resultObject.getString("data"));
					publishProgress("TTL=" + resultObject.getString("TTL") + "\n");
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex,
						ErrorLogger.newBuilder(url, " : "), "Ping & Net");
				// A failure for one type is logged and reported, and the loop continues with the
				// remaining types.
				publishProgress("problem querying " + recordType + " record\n");
			}
		}

		eventBus.post(new TrackingEvent("dns_https_" + dnsProviders[dns_provider]));
	}

	@Override
	public final Void doInBackground(String...params) {
		this.work(params);
		return null;
	}
}
