/*
 * Runs a traceroute by launching the system ping (or ping6) once per hop with a rising TTL. Each
 * run's first reply line gives that hop's address and name, and the trace stops when that address
 * equals the destination taken from hop 1's PING header. Each finished hop is published as text,
 * and onProgressUpdate appends it after styleOutput bolds hop numbers and makes host names
 * clickable. Optional per-hop times go through appendStats. An optional geo lookup sends the
 * collected addresses to a server, whose pipe-separated reply fills the "(??)" placeholders in
 * order.
 */
package com.dorbera.android.ping.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorbera.android.ping.Globals;
import com.dorbera.android.ping.IPClickableSpan;
import com.dorbera.android.ping.Ping;
import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.MessageEvent;
import com.dorbera.android.ping.events.TrackingEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.ReverseMap;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;
import org.xbill.DNS.config.AndroidResolverConfigProvider;

public class TracerouteTask extends MyAsyncTask {
	/**
	 * Captures "name (a.b.c.d)" from a reply line: group 1 is the name and group 2 the dotted IPv4
	 * address.
	 */
	public static final Pattern		hopPattern = Pattern.compile("([^ ]+) \\(([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})\\)");
	/**
	 * Matches each hop line written by work(), which starts with a one- or two-digit hop number
	 * and " - "; indented continuation lines don't match.
	 */
	public static final Pattern		hopLinePattern = Pattern.compile("^\\d{1,2} - .*$", Pattern.MULTILINE);

	public TracerouteTask(SharedPreferences prefs, TextView outputView, ScrollView scrollView, PingApplication context, String tag) {
		this.prefs = prefs;
		this.outputView = outputView;
		this.scrollView = scrollView;
		this.context = context;
		this.tag = tag;
		this.title = "Trace";
	}

	/**
	 * Only numeric entries count toward the average. For ["12", "15"] with 3 pings this
	 * appends "12   15   (ms)", then "Avg: 13 ms" (27 / 2, truncated) and "Loss: 1/3 (33 %)".
	 */
	public static void appendStats(StringBuilder o, ArrayList <String> pings, int noOfPings) {
		int count = 0;
		int total = 0;

		for (String ping : pings) {
			o.append(ping).append("   ");
			try {
				total += Integer.parseInt(ping);
				count++;
			}
			catch (Exception e) {
				// not a number - nothing to do here
			}
		}

		if (count > 0) {
			o.append("(ms)");
			o.append("\n      Avg: ").append(total / count).append(" ms     Loss: ");
			int loss = noOfPings - count;
			// The percentage is truncated by integer division.
			o.append("" + loss + "/" + noOfPings + " (" + (loss * 100 / noOfPings) + " %)");
		}
		else {
			// With no numeric times only the loss is written, and skipping the average avoids
			// dividing by zero.
			o.append("Loss: " + noOfPings + "/" + noOfPings + " (100 %)");
		}
	}

	/**
	 * Returns the responding host from one ping output line, or null when none is found. For IPv6
	 * it skips the 5-character "PING " or "From " prefix, or the 11 characters of "bytes from ".
	 * For IPv4 it returns the first Globals.IPV4_PATTERN match anywhere in the line.
	 */
	public static String extractHost(String result, boolean ipv6) {
		if (ipv6) {
			if (result.startsWith("PING")) {
				result = result.substring(5);
				return result.substring(0, result.indexOf("(")).trim();
			}
			else if (result.startsWith("From")) {
				result = result.substring(5);
				return result.substring(0, result.indexOf(" ")).trim();
			}
			else if (result.contains("bytes from")) {
				result = result.substring(result.indexOf("bytes from") + 11);
				return result.substring(0, result.indexOf(": ")).trim();
			}
		}
		else {
			Matcher m = Globals.IPV4_PATTERN.matcher(result);
			if (m.find()) {
				return m.group(0);
			}
		}
		return null;
	}

	/**
	 * For every hop line, sets the hop number bold and links the first word after "-" with an
	 * IPClickableSpan. Each replacement has the same length as the text it replaces, so offsets
	 * found in the plain string stay valid in the builder. On any exception it logs and returns
	 * the partly styled builder.
	 */
	public static SpannableStringBuilder styleOutput(Context context, String output) {
		SpannableStringBuilder builder = new SpannableStringBuilder(output);

		try {
			Matcher m = hopLinePattern.matcher(output);
			while (m.find()) {
				String hopLine = m.group(0);

				String hopString = hopLine.substring(0, hopLine.indexOf(" "));

				SpannableString hopNumber = new SpannableString(hopString);
				hopNumber.setSpan(new StyleSpan(Typeface.BOLD), 0, hopNumber.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				builder.replace(m.start(), m.start() + hopString.length(), hopNumber);

				String hostnamePart = hopLine.substring(hopLine.indexOf("-") + 1);
				if (hostnamePart.trim().length() > 0) {

					String hostString = hostnamePart.trim();
					// When the host text holds a space, only its first word is linked.
					boolean hasDom = hostString.contains(" ");
					if (hasDom) {
						hostString = hostString.substring(0, hostString.indexOf(" "));
					}

					SpannableString hostName = new SpannableString(hostString);
					ClickableSpan clickableSpan = new IPClickableSpan(hostString, context);
					hostName.setSpan(clickableSpan, 0, hostName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					// Offsets count back from the end of the matched line and shift 5 characters
					// earlier when the host text was cut at a space.
					int start = m.end() - hostString.length() - (hasDom ? 5 : 0);
					int end = m.end() - (hasDom ? 5 : 0);
					builder.replace(start, end, hostName);
				}
			}
		}
		catch (Exception e) {
			Log.e("Ping & Net", "TracerouteTask.style: " + e.getMessage());
		}

		return builder;
	}

	@Override
	public final void work(String... args) {
		super.work(args);

		summary = args[0];

		final PingApplication context = (PingApplication) this.context;
		final String geoLookupServer = context.nvp.getString2(R.string.geoLookupServer);
		// Host names are shown by default, so -n is added only when the user turns them off.
		final boolean numericHops = !prefs.getBoolean("showHostNames", true);
		final boolean pingTimes = prefs.getBoolean("showPingTimes", false);
		final boolean geolookup = prefs.getBoolean("showGeoLocation", false);
		final int noOfPings = prefs.getInt("pingCountTR", 3);

		ArrayList <String> ips = new ArrayList <String>();

		publishProgress("Trace to " + args[0] + "\n");

		// is it a mobile connection?
		boolean mobile = false;
		// With no active network the lookup throws, and mobile stays false.
		try {
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
			mobile = activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
		}
		catch (Exception e) {
			// Default mobile to false
		}

		// String pref can be empty string, but not null!
		String suPrefix = prefs.getString("suPrefix", "");

		try {
			// An unresolvable target throws here, so the outer catch publishes the error and no
			// ping is started.
			InetAddress.getByName(args[0]); // to see whether we have a resolvable name
			boolean ipv6 = prefs.getString("traceType", "").equals("ICMP IPv6");

			StringBuilder out = new StringBuilder(100);
			boolean endTrace = false;
			String lastName = null;
			String endDest = null;
			boolean hostNameBeforeTerm = false;
			ArrayList <String> pingLine = null;

			// loop over hops
			for (int hop = 1; !endTrace && hop < 30; hop++) {
				if (isCancelled()) {
					break;
				}

				// Timeout grows with distance: hop 1 gets 2 s, hop 15 gets 3 s, and hop 15 on
				// mobile gets 5 s.
				int timeOut = 2 + hop / 10;
				if (mobile) {
					timeOut += 2;
				}

				out.append(hop).append(" - ");

				ArrayList <String> arg = new ArrayList <String>();
				// The words of suPrefix, split on single spaces, come before the ping command.
				if (suPrefix.trim().length() > 0) {
					String parts[] = suPrefix.trim().split(" ");
					for (String part : parts) {
						arg.add(part);
					}
				}

				if (ipv6) {
					arg.add("ping6");
				}
				else {
					arg.add("ping");
				}
				arg.add("-c");
				arg.add("" + noOfPings);
				arg.add("-w");
				arg.add("" + timeOut);
				arg.add("-t");
				arg.add("" + hop);
				if (numericHops) {
					arg.add("-n");
				}
				arg.add(args[0]);

				// For hop 1 with defaults this runs "ping -c 3 -w 2 -t 1 target", so the TTL
				// limits how far the packets travel.
				process = Runtime.getRuntime().exec(arg.toArray(new String[0]));
				InputStreamReader reader = new InputStreamReader(process.getInputStream());
				BufferedReader in = new BufferedReader(reader);
				// Reset for every hop, so after the loop hostNameBeforeTerm reflects only the last
				// hop.
				hostNameBeforeTerm = false;
				lastName = null;

				String line;
				boolean add = false;

				while ((line = in.readLine()) != null) {
					// fetch dst IP (might be a hostname) only on first trace hop
					if (hop == 1 && line.startsWith("PING")) {
						// Only hop 1's PING header sets endDest, the numeric destination that
						// later reply addresses are compared against.
						endDest = InetAddress.getByName(extractHost(line, ipv6)).getHostAddress();
					}

					// Only the first reply line of a run is used; later lines are still read to
					// the end of the output but ignored.
					if (!add && (line.startsWith("From ") || line.contains(" bytes from "))) {
						add = true;

						String host = null;
						String name = null;

						Matcher mHop = hopPattern.matcher(line);
						if (mHop.find()) {
							// extract hostname
							name = mHop.group(1);
							// In reverse-lookup form the last six labels are the four octets plus
							// "in-addr" and "arpa", so only the labels before them are written.
							// Host becomes lastName, which was reset to null for this hop.
							if (name.endsWith(".in-addr.arpa") && !numericHops) {
								// name in reverse lookup form - show the labels before the address part
								out.append(mHop.group(2)).append("\n      ");
								String[] labels = name.split("\\.");
								for (int i = 0; i < labels.length - 6; i++) {
									out.append(labels[i]).append(".");
								}
								out.append(labels[labels.length - 6]);
								host = lastName;
							}
							else {
								host = mHop.group(2);

								// number only - might also be terminating IP
								out.append(host);
								// Addresses classified OK get a "(??)" placeholder for the geo
								// reply to fill; others get a dash pair.
								if (geolookup) {
									PingApplication.LookupResult ac = PingApplication.classifyAddress(host);
									if (ac != PingApplication.LookupResult.OK) {
										out.append(" (\u2013\u2013)");
									}
									else {
										out.append(" (??)");
									}
								}
								if (!numericHops) {
									out.append("\n      ").append(name);
								}
								ips.add(host);
							}
							hostNameBeforeTerm = true;
						}
						else {
							// Without the "name (address)" form, the host is taken from the line
							// and reverse-resolved, and the name is shown only when it differs
							// from the address.
							host = extractHost(line, ipv6);
							if (host != null) {
								ips.add(host);
								out.append(host);
								if (geolookup) {
									PingApplication.LookupResult ac = PingApplication.classifyAddress(host);
									if (ac != PingApplication.LookupResult.OK) {
										out.append(" (\u2013\u2013)");
									}
									else {
										out.append(" (??)");
									}
								}
								if (!numericHops) {
									try {
										String hostname = InetAddress.getByName(host).getHostName();
										if (hostname != null && hostname.trim().length() > 0) {
											if (!hostname.equals(host)) {
												hostNameBeforeTerm = true;
												out.append("\n      ").append(hostname);
											}
										}
									}
									catch (UnknownHostException e) {
										Log.e("Ping & Net", "TracerouteTask problem 1: '" + args[0] + "': " + e.getMessage());
									}
								}
							}
							else {
								host = lastName;
							}
						}

						// The hop is pinged separately for its times, which wait in pingLine until
						// the hop is published.
						if (pingTimes) {
							Ping pinger = new Ping(this.context);
							Ping.PingResults result = pinger.pingHost(host, noOfPings, ipv6);
							pingLine = result.times;
						}

						String term = extractHost(line, ipv6);
						// The trace ends when this reply's address resolves to endDest.
						if (term != null && endDest.equals(InetAddress.getByName(term).getHostAddress())) {
							endTrace = true;
						}
					}
				}
				in.close();
				reader.close();
				process.destroy();

				// the last hop is shown after the loop
				if (!endTrace) {
					if (pingLine != null) {
						out.append("\n      ");
						appendStats(out, pingLine, noOfPings);
						pingLine = null;
					}
					publishProgress(out.toString());
					out.setLength(0);
				}
			}

			// no host name shown for the last hop - look up the name of the destination
			if (!hostNameBeforeTerm && !numericHops && endDest != null) {
				try {
					// dnsjava's Android resolver config needs the context before ResolverConfig
					// can read the DNS servers.
					AndroidResolverConfigProvider.setContext(this.context);
					SimpleResolver res = new SimpleResolver(ResolverConfig.getCurrentConfig().server());
					res.setTCP(true);
					Message query = Message.newQuery(Record.newRecord(ReverseMap.fromAddress(endDest), Type.PTR, DClass.IN, 0L));
					Message response = res.send(query);
					Record[] recs = response.getSectionArray(Section.ANSWER);
					if (recs.length == 0) {
						out.append("\n      ").append(args[0]);
						publishProgress(out.toString());
					}
					for (Record rec : recs) {
						out.append("\n      ").append(rec.rdataToString());
						publishProgress(out.toString());
					}
				}
				catch (Exception e) {
					Log.e("Ping & Net", "TracerouteTask problem 3: " + e.getMessage());
					publishProgress(out.toString());
				}
			}
			else {
				publishProgress(out.toString());
			}

			// The destination's stats go on their own indented line after its name.
			if (pingTimes) {
				Ping pinger = new Ping(this.context);
				Ping.PingResults result = pinger.pingHost(endDest, noOfPings, ipv6);
				out.setLength(0);
				out.append("      ");
				appendStats(out, result.times, noOfPings);

				publishProgress(out.toString());
			}

			if (geolookup) {
				// Only OK addresses are sent, the same ones that got "(??)" and in the same order,
				// so reply segments line up with the placeholders. Room for 15 characters per
				// address is reserved.
				StringBuilder p = new StringBuilder(ips.size() * 15);
				boolean first = true;
				for (String ip : ips) {
					PingApplication.LookupResult ac = PingApplication.classifyAddress(ip);
					if (ac != PingApplication.LookupResult.OK) {
						continue;
					}
					if (!first) {
						p.append(",");
					}
					p.append(ip);
					first = false;
				}

				HashMap <String, String> headers = new HashMap <String, String>();
				headers.put("X-Client", Build.VERSION.SDK);
				
				String response = Globals.fetch(geoLookupServer + "?ip=" + p.toString(), 2, 5, headers);

				if (response != null) {
					// A "<" in the reply is treated as an HTML page rather than data.
					if (response.contains("<")) {
						eventBus.post(new MessageEvent(context.main, "HTML in response - WLAN login page?"));
					}
					else {
						// The "geo:" prefix sends the reply to placeholder substitution in
						// onProgressUpdate.
						publishProgress("geo:" + response);
						eventBus.post(new TrackingEvent("geolookup_list"));
					}
				}
				else {
					eventBus.post(new MessageEvent(context.main, "Geo lookup failed - do you have an active internet connection?"));
				}
			}

			eventBus.post(new TrackingEvent("traceroute"));
		}
		catch (Exception e) {
			Log.e("Ping & Net", "TracerouteTask problem 2: '" + args[0] + "': " + e.getMessage());
			publishProgress(e.getMessage());
			// destroying the hop's ping also closes its streams
			if (process != null) process.destroy();
		}
	}

	@Override
	public final void onProgressUpdate(String... values) {
		if (isCancelled()) {
			return;
		}

		try {
			// Each "|" segment replaces the next "(??)" while keeping its brackets: "(??)" with
			// segment "US" becomes "(US)". A segment holding "?" becomes a dash pair, and the
			// whole text is restyled and set again.
			if (values[0].startsWith("geo:")) {
				String[] dec = values[0].substring(4).split("\\|");
				String out = outputView.getText().toString();
				for (String segment : dec) {
					int pos = out.indexOf("(??)");
					if (pos < 0) break;
					segment = segment.contains("?") ? "\u2013\u2013" : segment;
					out = out.substring(0, pos + 1) + segment + out.substring(pos + 3);
				}
				outputView.setText(styleOutput(context, out));
			}
			else {
				// Other updates are styled and appended with a trailing newline.
				outputView.append(styleOutput(context, values[0] + "\n"));
			}

			if (scrollView != null) {
				// After 100 ms, scrolls to the bottom so the newest output stays visible.
				scrollView.postDelayed(new Runnable() {
					@Override
					public void run() {
						scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					}
				}, 100L);
			}
		}
		catch (Exception e) {
			Log.e("Ping & Net", "TracerouteTask.onProgressUpdate: " + e.getMessage());
		}
	}
}
