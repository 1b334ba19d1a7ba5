package com.dorbera.android.ping.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorbera.android.ping.Globals;
import com.dorbera.android.ping.IPClickableSpan;
import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.TrackingEvent;

import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import logging.ErrorLogger;

import org.xbill.DNS.DohResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;
import org.xbill.DNS.config.AndroidResolverConfigProvider;

/**
 * DNS lookup of the host for each record type chosen in DNSRecordsDialog: the dnsTypes3 flags
 * follow R.array.record_list, and the parallel R.array.dnstypes names the type queried. The name
 * server is the system one, or the alternate one of DNSDialog (UDP or TCP on dnsPort, or DNS over
 * HTTPS when it holds a "/").
 */
public class DNSTask extends MyAsyncTask {

	/**
	 * Parallel to the "|"-separated fields of the dnsTypes3 preference, matched by index.
	 */
	public final String[] recordTypes;
	/**
	 * A result line is the type, four spaces and the record data.
	 */
	public static final Pattern typePattern = Pattern.compile("^([A-Z0-9]+)    ", Pattern.MULTILINE);
	public static final Pattern aaaaPattern = Pattern.compile("^AAAA    ([0-9a-f:]+)$", Pattern.MULTILINE);
	public static final Pattern namePattern = Pattern.compile("(\\S+)\\.$", Pattern.MULTILINE);

	public DNSTask(SharedPreferences prefs, TextView outputView, ScrollView scrollView,
	               PingApplication context, String tag) {
		this.prefs = prefs;
		this.outputView = outputView;
		this.scrollView = scrollView;
		this.context = context;
		this.tag = tag;
		this.recordTypes = context.getResources().getStringArray(R.array.dnstypes);
		this.title = "DNS";
	}

	/**
	 * Bolds the type of each result line and makes addresses and names clickable. Every
	 * replacement has the length of the text it replaces, so offsets in text also index the result.
	 */
	public static SpannableStringBuilder styleOutput(Context context, String text) {
		SpannableStringBuilder sb = new SpannableStringBuilder(text);

		try {
			Matcher m = typePattern.matcher(text);
			while (m.find()) {
				SpannableString span = new SpannableString(m.group(1));
				span.setSpan(new StyleSpan(Typeface.BOLD), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.replace(m.start(1), m.end(1), span);
			}
			m = Globals.IPV4_PATTERN.matcher(text);
			while (m.find()) {
				clickable(context, sb, m.start(), m.end());
			}
			m = aaaaPattern.matcher(text);
			while (m.find()) {
				clickable(context, sb, m.start(1), m.end(1));
			}
			m = namePattern.matcher(text);
			while (m.find()) {
				clickable(context, sb, m.start(1), m.end(1));
			}
		} catch (Exception e) {
			ErrorLogger.log(e, new StringBuilder("DNSTask.styleOutput: "), "Ping & Net");
		}

		return sb;
	}

	private static void clickable(Context context, SpannableStringBuilder sb, int start, int end) {
		CharSequence orig = sb.subSequence(start, end);
		SpannableString span = new SpannableString(orig);
		span.setSpan(new IPClickableSpan(orig, context), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.replace(start, end, span);
	}

	@Override
	public final void onProgressUpdate(String... values) {
		if (isCancelled()) return;
		try {
			outputView.append(styleOutput(context, values[0] + "\n"));
		} catch (Exception e) {
			ErrorLogger.log(e, new StringBuilder("DNSTask.onProgressUpdate: "), "Ping & Net");
		}
	}

	@Override
	public final void work(String... params) {
		super.work(params);
		this.summary = params[0];

		try {
			// The last system server that is not link-local, unless an alternate one is chosen.
			AndroidResolverConfigProvider.setContext(context);
			ResolverConfig config = ResolverConfig.getCurrentConfig();
			String dns = config.server() == null ? null : config.server().getHostName();
			for (InetSocketAddress a : config.servers()) {
				if (a.getAddress().isLinkLocalAddress()) continue;
				dns = a.getHostName();
			}

			boolean useDoh = false;
			if (prefs.getBoolean("useAlternateNS", false)) {
				dns = prefs.getString("alternateNS", "9.9.9.10");
				useDoh = dns.contains("/");
			} else {
				if (PingApplication.isvpnrouted()) {
					publishProgress("It looks like a VPN is active, in which case the default DNS " +
							"server is unlikely to be reachable. In case of a timeout, try using the " +
							"Alternate NS option to specify an external DNS server.\n");
				}
				if (dns == null) {
					publishProgress("No default name server is available - please specify an alternate one.");
					return;
				}
			}

			int dnsPort = prefs.getInt("dnsPort", 53);
			boolean useTcp = prefs.getBoolean("useTcp", false);
			Resolver res;
			if (useDoh) {
				res = new DohResolver("https://" + dns);
			} else {
				res = new SimpleResolver(dns);
				res.setPort(dnsPort);
				res.setTCP(useTcp);
			}

			publishProgress("DNS lookup on " + params[0] + "\n");
			publishProgress("DNS server: " + dns +
					(useDoh ? ", DoH" : (", port " + dnsPort + ", " + (useTcp ? "TCP" : "UDP"))) + "\n");

			String[] flags = prefs.getString("dnsTypes3", "t|t").split("\\|");
			boolean any = false;
			for (int i = 0; i < flags.length && i < recordTypes.length; i++) {
				if (!"t".equals(flags[i])) continue;
				if (isCancelled()) break;
				any = true;
				String recordType = recordTypes[i];
				Lookup lookup = new Lookup(params[0], Type.value(recordType));
				lookup.setCache(null);
				lookup.setResolver(res);
				lookup.run();
				if (lookup.getResult() == Lookup.SUCCESSFUL) {
					for (Record rec : lookup.getAnswers()) {
						publishProgress(Type.string(rec.getType()) + "    " + rec.rdataToString());
					}
				} else {
					publishProgress("no " + recordType + " record: " + lookup.getErrorString());
				}
				publishProgress("");
			}
			if (!any) {
				publishProgress("No DNS record types have been selected.");
			}

			eventBus.post(new TrackingEvent(useDoh ? "dns_doh" : "dns"));
		} catch (Exception e) {
			Log.e("Ping & Net", "DNSTask problem: '" + params[0] + "': " + e.getMessage());
			publishProgress("problem querying server '" + params[0] + "': " + e.getMessage() + "\n");
		}
	}
}
