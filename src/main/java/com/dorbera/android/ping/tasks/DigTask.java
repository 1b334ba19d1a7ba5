/*
 * Runs one DNS query with the dnsjava library for a name or address and writes the styled answer
 * into a text view. work() takes the server from the device resolver config or from the
 * alternate-name-server preference. It builds a SimpleResolver, or a DohResolver when that server
 * value contains a slash, and sends one query built from the type, class, recursion and
 * reverse-lookup preferences. Each output line goes through publishProgress to onProgressUpdate.
 * That method appends the line and then re-runs styleOutput over the whole view text, so addresses
 * and names get an IPClickableSpan and record types are bolded.
 */
package com.dorbera.android.ping.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorbera.android.ping.IPClickableSpan;
import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.events.TrackingEvent;

import logging.ErrorLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xbill.DNS.DClass;
import org.xbill.DNS.DohResolver;
import org.xbill.DNS.ExtendedFlags;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Header;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.ReverseMap;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;
import org.xbill.DNS.config.AndroidResolverConfigProvider;

public class DigTask extends MyAsyncTask {

	/**
	 * Matches an A record line that ends in a dotted quad and captures the address. MULTILINE lets
	 * $ stop at each line end of a full response dump.
	 */
	public static final Pattern ipv4Pattern = Pattern.compile("\\s+A\\s+([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})$", Pattern.MULTILINE);
	public static final Pattern ipv6Pattern = Pattern.compile("\\s+AAAA\\s+([0-9a-f:]+)$", Pattern.MULTILINE);
	/**
	 * Captures a name that ends in a dot at line end, without the dot. For example, a CNAME line
	 * ending in 'example.com.' yields 'example.com'.
	 */
	public static final Pattern trailingDotPattern = Pattern.compile("(\\S+)\\.$", Pattern.MULTILINE);
	/**
	 * Captures the record type after the IN class, e.g. 'CNAME' in 'IN CNAME ', so it can be
	 * bolded. Records of other classes are not matched.
	 */
	public static final Pattern dnsClassPattern = Pattern.compile("IN\\s+([A-Z0-9]+)\\s+", Pattern.MULTILINE);

	public DigTask(SharedPreferences prefs, TextView output, ScrollView scroller, PingApplication app, String mode) {

		this.prefs			= prefs;
		this.outputView 	= output;
		this.scrollView 	= scroller;
		this.context		= app;
		this.tag			= mode;
		this.title			= "Dig";
	}

	/**
	 * Each replace swaps a substring for the same characters with a span attached, so lengths
	 * never change. Offsets found by matching the plain text therefore stay valid in ssb across
	 * all four passes. On any exception, the passes already done are kept and ssb is returned
	 * partly styled.
	 */
	public static SpannableStringBuilder styleOutput(Context parent, String text) {
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);

		try {
			Matcher matcher = ipv4Pattern.matcher(text);
			while (matcher.find()) {
				CharSequence host = ssb.subSequence(matcher.start(1), matcher.end(1));
				SpannableString ss = new SpannableString(host);
				ss.setSpan(new IPClickableSpan(host, parent), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.replace(matcher.start(1), matcher.end(1), ss);
			}

			matcher = ipv6Pattern.matcher(text);
			while (matcher.find()) {
				CharSequence host = ssb.subSequence(matcher.start(1), matcher.end(1));
				SpannableString ss = new SpannableString(host);
				ss.setSpan(new IPClickableSpan(host, parent), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.replace(matcher.start(1), matcher.end(1), ss);
			}

			matcher = trailingDotPattern.matcher(text);
			while (matcher.find()) {
				CharSequence host = ssb.subSequence(matcher.start(1), matcher.end(1));
				SpannableString ss = new SpannableString(host);
				ss.setSpan(new IPClickableSpan(host, parent), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.replace(matcher.start(1), matcher.end(1), ss);
			}

			matcher = dnsClassPattern.matcher(text);
			while (matcher.find()) {
				SpannableString ss = new SpannableString(matcher.group(1));
				ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.replace(matcher.start(1), matcher.end(1), ss);
			}

		} catch (Exception e) {
			ErrorLogger.log(e, new StringBuilder("DigTask.style: "), "Ping & Net");
		}

		return ssb;
	}

	@Override
	public final void work(String... params) {
		super.work(params);
		summary = params[0];
		String servername = null;
		boolean useDoh = false;

		try {
			AndroidResolverConfigProvider.setContext(context);
			// Starts with the first configured server, which the loop below may replace. A null
			// host name here later stops the run unless an alternate server is set.
			servername = ResolverConfig.getCurrentConfig().server().getHostName();
			// Use the last configured server that isn't link-local
			for (InetSocketAddress s : ResolverConfig.getCurrentConfig().servers()) {
				if (s.getAddress().isLinkLocalAddress()) continue;
				servername = s.getHostName();
			}

			// With the alternate option on, the preference replaces the detected server. A value
			// with a slash, such as a host plus a path, is treated as a DNS-over-HTTPS endpoint,
			// and the port and TCP settings are then not used.
			if (prefs.getBoolean("digUseAlternateNS", false)) {
				servername = prefs.getString("digAlternateNS", "9.9.9.9");
				useDoh = servername.contains("/");
			}

			else {
				if (PingApplication.isvpnrouted()) {
					publishProgress(new String[]{"It looks like a VPN is active, in which case the default DNS server is unlikely " +
							"to be reachable. In case of a timeout, try using the Alternate NS option to specify an external DNS server.\n"});
				}

				// Only the default path checks for a missing server; the alternate path skips this
				// check.
				if (servername == null) {
					publishProgress(new String[]{"No default name server is available - please specify an alternate one."});
					return;
				}
			}

			int portnumber = prefs.getInt("digPort", 53);
			boolean useTcp = prefs.getBoolean("digUseTcp", false);
			Resolver res;

			if (useDoh) {
				res = new DohResolver("https://" + servername);
				eventBus.post(new TrackingEvent("dig_doh"));
			}
			else {
				res = new SimpleResolver(servername);
				res.setPort(portnumber);
				res.setTCP(useTcp);
			}

			res.setIgnoreTruncation(prefs.getBoolean("digIgnore", false));
			if (prefs.getBoolean("digSetDnssecOK", false)) {
				// EDNS version 0 with the DO flag marks the query as DNSSEC OK, so the server may
				// return DNSSEC records.
				res.setEDNS(0, 0, ExtendedFlags.DO, Collections.emptyList());
			}

			boolean digReverse = prefs.getBoolean("digReverse", false);
			boolean digUseRecursion = prefs.getBoolean("digUseRecursion", true);

			publishProgress("Dig for " + params[0] + "\n");
			publishProgress("DNS server: " + servername + (digReverse?", reverse lookup":"")
							+ (useDoh ? "" : (", port " + portnumber + ", " + (useTcp ? "TCP" : "UDP")))
							+ (digUseRecursion?"":", no recursion") + "\n");

			// The name is made absolute relative to the root, so 'example.com' and 'example.com.'
			// give the same query name.
			Name name = Name.fromString(params[0], Name.root);
			// An unknown type or class name gives a negative value, which falls back to A or IN.
			int rrtype = Type.value(prefs.getString("digType", "A"));
			if (rrtype < 0) rrtype = Type.A;
			int dnsclass = DClass.value(prefs.getString("digClass", "IN"));
			if (dnsclass < 0) dnsclass = DClass.IN;

			// Reverse mode overrides the chosen type and class. The input must be an IP address,
			// which is mapped to its in-addr.arpa or ip6.arpa name and queried for PTR in class
			// IN.
			if (digReverse) {
				name = ReverseMap.fromAddress(params[0]);
				rrtype = Type.PTR;
				dnsclass = DClass.IN;
			}

			try {
				Record rec = Record.newRecord(name, rrtype, dnsclass, 0);
				Message query = Message.newQuery(rec);
				if (!digUseRecursion) {
					// clear the RD (recursion desired) flag
					Header header = query.getHeader();
					header.unsetFlag(Flags.RD);
				}

				// Wall-clock time is taken around send only, so the reported query time excludes
				// building the name and message.
				long startTime = System.currentTimeMillis();
				Message response = res.send(query);
				long afterTime = System.currentTimeMillis();

				// For a zone transfer with NOERROR, the answer records print one per line,
				// followed by the answer and additional counts from the header. Any other rcode,
				// and every other query type, prints the whole message.
				if (rrtype == Type.AXFR) {
					if (response.getRcode() != Rcode.NOERROR) {
						publishProgress(response.toString());
					}
					else {
						Record[] records = response.getSectionArray(Section.ANSWER);
						for (int i = 0; i < records.length; i++)
							publishProgress(records[i].toString());

						publishProgress(";; done (" + response.getHeader().getCount(Section.ANSWER) + " records, " + response.getHeader().getCount(Section.ADDITIONAL) + " additional)");
					}
				}
				else {
					publishProgress(response.toString());
				}

				publishProgress("\nQuery time: " + (afterTime - startTime) + " ms");

			} catch (IOException | RuntimeException e) {
				// Query failures are caught here and the run still posts the dig tracking event.
				// rrtype is logged as its numeric code. Earlier errors, such as a bad name or
				// reverse address, go to the outer catch, which posts no event.
				Log.e("Ping & Net", "DigTask: exception for type '" + rrtype + "' and server '" + params[0] + "': " + e.getMessage());
				publishProgress("problem querying server '" + params[0] + "' for type '" + rrtype + "'\n");
			}

			eventBus.post(new TrackingEvent("dig"));

		} catch (Exception e) {
			Log.e("Ping & Net", "DigTask problem: '" + params[0] + "': " + e.getMessage());
			publishProgress("problem querying server '" + params[0] + "': " + e.getMessage() + "\n");
		}
	}

	@Override
	public final void onProgressUpdate(String... message) {
		// A cancelled task drops late updates, so nothing more is written to the view.
		if (isCancelled()) return;
		try {
			outputView.append(message[0] + "\n");
			// The text is rebuilt from the plain string each time, which drops earlier spans and
			// re-styles everything. Each update therefore costs time in proportion to the whole
			// output so far.
			outputView.setText(styleOutput(context, outputView.getText().toString()));
		} catch (Exception e) {
			ErrorLogger.log(e, new StringBuilder("DigTask.onProgressUpdate: "), "Ping & Net");
		}
	}
}
