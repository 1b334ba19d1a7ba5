/*
 * Checks one IP address or host name against three public abuse lists and streams the findings as
 * text into a TextView. work rejects local, multicast and future-use addresses. It resolves a name
 * to its first A answer, falling back to AAAA, then queries Stop Forum Spam over HTTP, Spamhaus
 * ZEN through a reversed-octet DNS lookup (IPv4 only), and AbuseIPDB over HTTP. Every piece of
 * output passes through publishProgress to onProgressUpdate, which enlarges header lines marked
 * with a leading hair space (U+200A) before appending them.
 */
package com.dorbera.android.ping.tasks;

import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorbera.android.ping.Globals;
import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.TrackingEvent;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;
import org.xbill.DNS.config.AndroidResolverConfigProvider;

import logging.ErrorLogger;

public class SpamCheckTask extends MyAsyncTask {

	// meanings of the Spamhaus return codes
	public static final HashMap<String,String> spamLabels = new HashMap<String,String>();
	static {
		// Keys must match the dotted text from getHostAddress exactly, because work looks up each
		// trimmed Spamhaus answer here; codes not listed are printed raw.
		spamLabels.put("127.0.0.2", "Spamhaus SBL Data");
		spamLabels.put("127.0.0.3", "Spamhaus SBL CSS Data");
		spamLabels.put("127.0.0.4", "CBL Data");
		spamLabels.put("127.0.0.9", "Spamhaus DROP/EDROP Data");
		spamLabels.put("127.0.0.10", "ISP Maintained");
		spamLabels.put("127.0.0.11", "Spamhaus Maintained");
		spamLabels.put("127.0.1.2", "spam domain");
		spamLabels.put("127.0.1.4", "phish domain");
		spamLabels.put("127.0.1.5", "malware domain");
		spamLabels.put("127.0.1.6", "botnet C&C domain");
		spamLabels.put("127.0.1.102", "abused legit spam");
		spamLabels.put("127.0.1.103", "abused spammed redirector domain");
		spamLabels.put("127.0.1.104", "abused legit phish");
		spamLabels.put("127.0.1.105", "abused legit malware");
		spamLabels.put("127.0.1.106", "abused legit botnet C&C");
		spamLabels.put("127.0.1.255", "IP queries prohibited!");
		spamLabels.put("127.255.255.252", "Typing error in DNSBL name");
		spamLabels.put("127.255.255.254", "Anonymous query through public resolver");
		spamLabels.put("127.255.255.255", "Excessive number of queries");
	}

	/**
	 * Stores the preferences and UI targets in fields declared outside this class; title labels
	 * this task.
	 */
	public SpamCheckTask(SharedPreferences nvp, TextView tv, ScrollView sv, PingApplication pa, String tag) {
		this.prefs = nvp;
		this.outputView = tv;
		this.scrollView = sv;
		this.context = pa;
		this.tag = tag;
		this.title = "Spam";
	}

	public static SpannableStringBuilder enlargeHeader(String in) {
		SpannableStringBuilder out = new SpannableStringBuilder(in);
		try {
			Pattern p = Pattern.compile("^(\u200a[0-9a-zA-Z _]*)$", Pattern.MULTILINE);
			Matcher m = p.matcher(out);
			while (m.find()) {
				SpannableString span = new SpannableString(m.group(0));
				span.setSpan(new RelativeSizeSpan(1.25f), 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				out.replace(m.start(), m.end(), span);
			}
		}
		catch (Exception e) {
			ErrorLogger.log(e, new StringBuilder("IPAuthTask.style: "), "Ping & Net");
		}
		return out;
	}

	@Override
	public final void work(String... addresses) {
		super.work(addresses);
		PingApplication app = (PingApplication) context;

		// summary keeps the input as typed, while targetIP may later be replaced by a resolved
		// address.
		String targetIP = summary = addresses[0];
		publishProgress("Spam Check " + summary + "\n");

		// Addresses classified as local, multicast or future use end the task before any network
		// query.
		PingApplication.LookupResult r = PingApplication.classifyAddress(targetIP);
		if (r == PingApplication.LookupResult.LOCAL ||
			r == PingApplication.LookupResult.MULTICAST ||
			r == PingApplication.LookupResult.FUTURE_USE
		) {
			publishProgress("\nCan't look up local, multicast or future use addresses.");
			return;
		}

		// Input matching neither IP pattern is treated as a host name, and only the first answer
		// record is used. If both lookups fail, or any step throws, the message is printed and the
		// task ends.
		if (!Globals.IPV4_PATTERN.matcher(targetIP).matches() && !Globals.IPV6_PATTERN.matcher(targetIP).matches()) {
			publishProgress("'" + targetIP + "' is not an IP address\n");
			try {
				AndroidResolverConfigProvider.setContext(context); // must set app context for Lookup
				Lookup request;
				request = new Lookup(targetIP, Type.A);
				request.run();

				if (request.getResult() == Lookup.SUCCESSFUL) {
					targetIP = ((ARecord)request.getAnswers()[0]).getAddress().getHostAddress();
					publishProgress("IPv4 is " + targetIP + "\n");
				}
				else {
					request = new Lookup(targetIP, Type.AAAA);
					request.run();
					if (request.getResult() == Lookup.SUCCESSFUL) {
						AAAARecord record = (AAAARecord) request.getAnswers()[0];
						InetAddress address = record.getAddress();
						targetIP = address.getHostAddress();
						publishProgress("IPv6 is " + targetIP + "\n");
					}
					else {
						throw new Exception("Can't determine either v4 or v6 address - giving up.");
					}
				}
			}
			catch (Exception e) {
				publishProgress(e.getMessage());
				return;
			}
		}

		try {
			// The endpoint prefix comes from a string resource with the address appended. A null
			// or blank response, or a success value other than 1, skips this section without
			// output.
			String url = app.nvp.getString2(R.string.spam_forum_api) + targetIP;
			String response = Globals.fetch(url, 2, 10, null);
			if (response != null && response.trim().length() > 0) {
				JSONObject jobj = new JSONObject(response);
				if (jobj.getInt("success") == 1) {
					// The hair space marks this line as a header for enlargeHeader.
					publishProgress("\n\u200AStop Forum Spam");
					jobj = jobj.getJSONObject("ip");
					if (jobj.getInt("appears") > 0) {
						publishProgress("\n    reported " + jobj.getInt("frequency") + " time(s)");
						publishProgress("\n    last seen " + jobj.getString("lastseen"));
						publishProgress("\n    country " + jobj.optString("country"));
						publishProgress("\n    asn " + jobj.optString("asn"));
					}
					else {
						publishProgress("\n    not reported");
					}
				}
			}

			Matcher m = Globals.IPV4_PATTERN.matcher(targetIP);
			if (m.find()) {
				publishProgress("\n\n\u200ASpamhaus");
				String reverse = m.group(4) + "." + m.group(3) + "." + m.group(2) + "." + m.group(1) + ".zen.spamhaus.org";
				Lookup request;
				int rc;
				request = new Lookup(reverse, Type.A);
				request.run();
				rc = request.getResult();
				switch(rc) {
					case Lookup.SUCCESSFUL: // host-specific reply, explain meaning
						Record[] records = request.getAnswers();
						for (int i = 0; i < records.length; i++) {
							String spamhausResultCode = ((ARecord)records[i]).getAddress().getHostAddress().trim();
							if (spamLabels.get(spamhausResultCode) != null) {
								publishProgress("\n    " + spamLabels.get(spamhausResultCode));
							}
							else {
								publishProgress("\n    " + spamhausResultCode);
							}
						}
						break;
					case Lookup.HOST_NOT_FOUND: // not in the list
						publishProgress("\n    not reported");
						break;
					default: // abnormal status
						String error = request.getErrorString();
						// Fixed wording is used only when error is null, and any code not covered
						// throws into the outer catch.
						if (error == null) {
							switch(request.getResult()) {
								case Lookup.SUCCESSFUL:
									error = "successful";
									break;
								case Lookup.UNRECOVERABLE:
									error = "unrecoverable error";
									break;
								case Lookup.TRY_AGAIN:
									error = "try again";
									break;
								case Lookup.HOST_NOT_FOUND:
									error = "host not found";
									break;
								case Lookup.TYPE_NOT_FOUND:
									error = "type not found";
									break;
								default:
									throw new IllegalStateException("unknown result");
							}
						}
						publishProgress("\n    can't check: " + error);
						break;
				}
			}

			// AbuseIPDB also gets its key as a request header, read from resources.
			url = app.nvp.getString2(R.string.spam_abuseipdb_api) + targetIP;
			HashMap<String,String> headers = new HashMap<String,String>();
			headers.put("Accept", "application/json");
			headers.put("Key", app.nvp.getString2(R.string.spam_abuseipdb_key));
			response = Globals.fetch(url, 2, 10, headers);
			// The header is printed before the response is parsed, so a parse failure shows the
			// header followed by the error message.
			publishProgress("\n\n\u200AAbuseIPDB");
			JSONObject jobj = new JSONObject(response).getJSONObject("data");
			// optInt gives 0 when totalReports is missing, so an absent count reads as not
			// reported.
			if (jobj.optInt("totalReports") == 0) {
				publishProgress("\n    not reported");
			}
			else {
				appendField(jobj, "countryCode");
				appendField(jobj, "countryName");
				appendField(jobj, "abuseConfidenceScore");
				appendField(jobj, "totalReports");
				appendField(jobj, "numDistinctUsers");
				appendField(jobj, "lastReportedAt");
				// reports is optional. Each entry must contain reportedAt and comment, or
				// getString throws into the outer catch and ends the listing.
				JSONArray reports = jobj.optJSONArray("reports");
				if (reports != null && reports.length() > 0) {
					publishProgress("\nreports:");
					for (int i=0; i < reports.length(); i++) {
						jobj = reports.getJSONObject(i);
						publishProgress("\n    " + jobj.getString("reportedAt"));
						publishProgress("\n    " + jobj.getString("comment"));
					}
				}
			}
			// The tracking event is posted only when all three checks finish without throwing.
			eventBus.post(new TrackingEvent("spam-check"));
		}
		catch (Exception e) {
			// Any failure after the address is known is logged with the target, its message is
			// shown, and the remaining checks are skipped.
			ErrorLogger.log(e,
							   ErrorLogger.newBuilder("SpamCheckTask problem: '", targetIP, "': "),
							   "Ping & Net");
			publishProgress("\n" + e.getMessage());
		}
	}

	@Override
	public final void onProgressUpdate(String... text) {
		// Output that arrives after cancellation is dropped.
		if (isCancelled())
			return;
		try {
			// Each chunk is styled on its own, so a header line must arrive whole in one
			// publishProgress call to be enlarged.
			outputView.append(enlargeHeader(text[0]));
		}
		catch (Exception e) {
			ErrorLogger.log(e, new StringBuilder("IPAuthTask.onProgressUpdate: "), "Ping & Net");
		}
	}

	/**
	 * Writes a field as a name line and an indented value line. It skips the field when optString
	 * yields nothing, for example when the key is missing. The score gets an "(of 100)" suffix.
	 */
	public final void appendField(JSONObject json, String name) {
		String result = json.optString(name);
		if (result == null || result.isEmpty())
			return;
		if ("abuseConfidenceScore".equals(name)) {
			publishProgress("\n    " + name + "\n        " + result + " (of 100)");
		}
		else {
			publishProgress("\n    " + name + "\n        " + result);
		}
	}

}
