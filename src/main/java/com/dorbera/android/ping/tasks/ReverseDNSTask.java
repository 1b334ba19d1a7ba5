/*
 * Performs a reverse DNS (PTR) lookup for a user-supplied target and streams the result lines into
 * a text view, optionally followed by other domains hosted on the same IP. work() runs on the
 * background thread through doInBackground. It picks a resolver from the system config or the
 * alternate-NS preference, maps a hostname to its first A or AAAA address when needed, and sends
 * the PTR query. Every line goes through publishProgress, and onProgressUpdate passes it to
 * style() so addresses and domain names become clickable before being appended.
 */
package com.dorbera.android.ping.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import logging.ErrorLogger;

import com.dorbera.android.ping.IPClickableSpan;
import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.events.TrackingEvent;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Cache;
import org.xbill.DNS.DClass;
import org.xbill.DNS.DohResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.ReverseMap;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;
import org.xbill.DNS.config.AndroidResolverConfigProvider;

public class ReverseDNSTask extends MyAsyncTask {

	public ReverseDNSTask(SharedPreferences prefs, TextView outputView, ScrollView scrollView,
	              PingApplication context, String tag) {
		this.prefs = prefs;
		this.outputView = outputView;
		this.scrollView = scrollView;
		this.context = context;
		this.tag = tag;
		this.title = "RevDNS";
	}

	/**
	 * Wraps the first address following " is " (as in the "IPv4 address is ..." line) and every
	 * four-space-indented name line (as in the same-IP domain list) in an IPClickableSpan. Each
	 * replacement has the same length as the text it replaces, so offsets found in the plain input
	 * stay valid in the builder. On any exception the partly styled builder is still returned.
	 */
	public static SpannableStringBuilder style(Context context, String input) {
		SpannableStringBuilder builder = new SpannableStringBuilder(input);

		try {
			Pattern pattern = Pattern.compile(" is ([0-9a-f\\:\\.]+) ");
			Matcher matcher = pattern.matcher(input);
			if (matcher.find()) {
				int origStart = matcher.start(1);
				int origEnd = matcher.end(1);
				String orig = matcher.group(1);
				SpannableString proxySpan = new SpannableString(orig);
				proxySpan.setSpan(new IPClickableSpan(orig, context), 0, proxySpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				builder.replace(origStart, origEnd, proxySpan);
			}

			pattern = Pattern.compile("^    ([\\p{L}0-9\\.-]+)$", Pattern.MULTILINE);
			matcher = pattern.matcher(input);
			while (matcher.find()) {
				int origStart = matcher.start(1);
				int origEnd = matcher.end(1);
				String orig = matcher.group(1);
				SpannableString proxySpan = new SpannableString(orig);
				proxySpan.setSpan(new IPClickableSpan(orig, context), 0, proxySpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				builder.replace(origStart, origEnd, proxySpan);
			}
		} catch (Exception e) {
			ErrorLogger.log(e, new StringBuilder("ReverseDNSTask.style: "), "Ping & Net");
		}

		return builder;
	}

	@Override
	public final void onProgressUpdate(String...values) {
		// Lines arriving after cancellation are dropped; values[0] is the single line from one
		// publishProgress call.
		if (isCancelled()) return;
		try {
			outputView.append(style(context, values[0] + "\n"));
		} catch (Exception e) {
			ErrorLogger.log(e, new StringBuilder("ReverseDNSTask.onProgressUpdate: "), "Ping & Net");
		}
	}

	@Override
	public final void work(String...params) {
		super.work(params);

		Resolver res;
		String target;
		String dns = "";
		boolean useTcp = false;
		int dnsPort = 53;

		PingApplication myapp = (PingApplication) context;

		this.summary = params[0];

		try {
			AndroidResolverConfigProvider.setContext(this.context);
			ResolverConfig r = ResolverConfig.getCurrentConfig();
			dns = ResolverConfig.getCurrentConfig().server().getHostName();
			for (InetSocketAddress a : r.servers()) {
				if (a.getAddress().isLinkLocalAddress()) {
					continue;
				}
				dns = a.getHostName();
			}

			boolean useDoh = false;

			if (prefs.getBoolean("useAlternateNS", false)) {
				dns = prefs.getString("alternateNS", "9.9.9.9");
				if (dns.contains("/")) {
					useDoh = true;
				}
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

			// Port and TCP only reach the SimpleResolver; with DoH they are ignored and left out
			// of the server line.
			dnsPort = prefs.getInt("dnsPort", 53);
			useTcp = prefs.getBoolean("useTcp", false);

			if (useDoh) {
				res = new DohResolver("https://" + dns);
				eventBus.post(
						new TrackingEvent("reverse_dns_doh")
				);
			} else {
				res = new SimpleResolver(dns);
				res.setPort(dnsPort);
				res.setTCP(useTcp);
			}

			boolean ip2domain = prefs.getBoolean("useIP2Domain", false);
			target = params[0];
			publishProgress("Reverse DNS on " + target + "\n");
			publishProgress("DNS server: " + dns +
					(useDoh ? "" : (", port " + dnsPort + ", " + (useTcp ? "TCP" : "UDP"))) + "\n");
			try {
				Name addrName;
				try {
					// ReverseMap.fromAddress accepts only literal IPv4 or IPv6 text, so a hostname
					// throws here and falls into the forward-lookup path below.
					addrName = ReverseMap.fromAddress(target);
				} catch (UnknownHostException e) {
					// not an IP address
					publishProgress("'" + target + "' is not an IP address\n");
					// try to resolve the domain to its addresses instead
					Lookup lookup = new Lookup(target, Type.A);
					// With the cache disabled, the answer comes from the chosen resolver rather
					// than from cached results.
					lookup.setCache(null);
					lookup.setResolver(res);
					lookup.run();
					boolean hasResult = lookup.getResult() == Lookup.SUCCESSFUL;
					if (hasResult) {
						// Only the first answer is used, and target is reassigned so the PTR query
						// and the same-IP lookup both use this address.
						ARecord record = (ARecord) lookup.getAnswers()[0];
						InetAddress ip4 = record.getAddress();
						target = ip4.getHostAddress();
						publishProgress("IPv4 address is " + target + " \n");
						addrName = ReverseMap.fromAddress(target);
					} else {
						// no IPv4, let's check if the domain has IPv6 addresses
						lookup = new Lookup(target, Type.AAAA);
						lookup.setCache(null);
						lookup.setResolver(res);
						lookup.run();
						if (lookup.getResult() == Lookup.SUCCESSFUL) {
							hasResult = true;
							AAAARecord rec = (AAAARecord) lookup.getAnswers()[0];
							InetAddress ip6 = rec.getAddress();
							target = ip6.getHostAddress();
							publishProgress("IPv6 address is " + target + " \n");
							addrName = ReverseMap.fromAddress(target);
						} else {
							// A null name skips the PTR query, but the same-IP lookup below still
							// runs with the original hostname.
							addrName = null;
						}
					}
					if (!hasResult) {
						publishProgress("Can't lookup its IP address, either - giving up\n");
					}
				}
				if (addrName != null) {
					Message query = Message.newQuery(Record.newRecord(addrName, Type.PTR, DClass.IN, 0));
					Message response = res.send(query);
					Record[] answers = response.getSectionArray(Section.ANSWER);
					if (answers.length == 0) {
						publishProgress("No results\n");
					} else {
						for (Record answer : answers) {
							publishProgress(answer.rdataToString() + "\n");
						}
					}
				}
				if (ip2domain) {
					eventBus.post(
							new TrackingEvent("reverse_dns_ip2domain")
					);
					List<String> domains = myapp.lookupDomains(target);
					// The header is printed only when at least one domain is returned; the
					// trailing empty line ends the block either way.
					boolean first = true;
					for (String domain: domains) {
						if (first) {
							publishProgress("Domains(s) hosted on the same IP:");
							first = false;
						}
						publishProgress("    " + domain);
					}
					publishProgress("");
				}
			} catch (RuntimeException e) {
				// Runtime failures during querying are reported here, and the reverse_dns event
				// below is still posted; checked exceptions such as I/O errors from send reach the
				// outer catch, which skips that event.
				Log.e("Ping & Net", "ReverseDNSTask: exception for server '" + params[0] + "': " + e.getMessage());
				publishProgress("problem querying server '" + params[0] + "'\n");
			}
			eventBus.post(
					new TrackingEvent("reverse_dns")
			);
		} catch (Exception e) {
			Log.e("Ping & Net", "ReverseDNSTask problem: '" + params[0] + "': " + e.getMessage());
			publishProgress(e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public final Void doInBackground(String...params) {
		this.work(params);
		return null;
	}
}
