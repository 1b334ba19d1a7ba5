/*
 * Looks up registration data over RDAP for a domain, an IP address or an AS number and prints
 * selected fields. The constructor fills three static caches once: a public suffix set and two
 * JSON service tables. work classifies the input, cuts a domain down to its registrable name,
 * picks a server from the tables (falling back to rdap.org), builds an ip/, autnum/ or domain/
 * query and fetches it. The print helpers read the JSON reply and send each line through
 * publishProgress, whose handler bolds line prefixes ending in a colon.
 */
package com.dorbera.android.ping.tasks;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorbera.android.ping.Globals;
import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.TrackingEvent;

import logging.ErrorLogger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RDAPTask extends MyAsyncTask {

	/**
	 * Static caches shared by all instances; each is loaded only while still empty or null, so
	 * later tasks reuse the first load.
	 */
	public static final HashSet<String> publicSuffixes = new HashSet<>();

	public static JSONArray domainServices = null;
	public static JSONArray asnServices = null;

	public RDAPTask(SharedPreferences prefs, TextView outputView, ScrollView scrollView, PingApplication context, String menuTag) {
		this.prefs = prefs;
		this.outputView = outputView;
		this.scrollView = scrollView;
		this.context = context;
		this.tag = menuTag;
		this.title = "RDAP";

		Resources res = context.getResources();

		// load public suffixes from raw resources
		if (publicSuffixes.isEmpty()) {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(res.openRawResource(R.raw.public_suffix_list)))) {
				String s;
				while ((s = br.readLine()) != null) {
					// Reading stops at the first line containing "newGTLDs", so later entries
					// never enter the set.
					if (s.contains("newGTLDs")) {
						break;
					}
					// Comment lines, blank lines and lines starting with "!" are skipped; wildcard
					// lines such as "*.x" are kept as-is and matched literally in work.
					if (!s.startsWith("//")) {
						if (!s.isEmpty() && !s.startsWith("!")) {
							publicSuffixes.add(s);
						}
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e, new StringBuilder("RDAPTask: "), "Ping & Net");
			}
		}

		// load the services used for domain lookups
		if (domainServices == null) {
			try (InputStream	inputStream = res.openRawResource(R.raw.ipservices)) {
				String	json = new BufferedReader(new InputStreamReader(inputStream)).lines().collect(Collectors.joining(" "));
				JSONObject	rootObj = new JSONObject(json);
				// Each entry in "services" is read by work as [list of TLDs or AS ranges, list of
				// base URLs], and only the first URL is used.
				domainServices = rootObj.getJSONArray("services");
			} catch (Exception e) {
				ErrorLogger.log(e, new StringBuilder("RDAPTask: "), "Ping & Net");
			}
		}

		// load ASN services
		if (asnServices == null) {
			try (InputStream	inputStream = res.openRawResource(R.raw.asnservices)) {
				String	json = new BufferedReader(new InputStreamReader(inputStream)).lines().collect(Collectors.joining(" "));
				JSONObject	rootObj = new JSONObject(json);
				asnServices = rootObj.getJSONArray("services");
			} catch (Exception e) {
				ErrorLogger.log(e, new StringBuilder("RDAPTask: "), "Ping & Net");
			}
		}
	}

	@Override
	public final void work(String ... params) {
		super.work(params);

	    this.summary = params[0];

		// An input is a domain only when it is neither an AS number nor an IP address.
		boolean isASN = PingApplication.asNumberPattern.matcher(params[0]).matches();
	    boolean isIP = PingApplication.isIpAddress(params[0]);

		String	serviceServer = "";
		String	tld = "";
		String	domainName = isASN ? "" : params[0];
	    boolean isDomain = !isIP && !isASN;

		if (isDomain) {
			// basic heuristic: split domain into labels on dots, and use public suffix if we have a match
			domainName = params[0];
			String[] parts = domainName.split("\\.");
			int		len = parts.length;
	
			if (len > 3 && publicSuffixes.contains("*." + parts[len-2] + "." + parts[len-1])) {
				domainName = parts[len - 4] + "." + parts[len - 3] + "." + parts[len - 2] + "." + parts[len - 1];
			} else if (len > 2 && (publicSuffixes.contains(parts[len-2] + "." + parts[len-1]) || publicSuffixes.contains("*." +parts[len-1]))) {
				domainName = parts[len - 3] + "." + parts[len - 2] + "." + parts[len - 1];
			} else if (len > 1 && publicSuffixes.contains(parts[len - 1])) {
				domainName = parts[len - 2] + "." + parts[len - 1];
			}
			// The last label becomes the TLD used to pick a domain service.
			tld = parts[len - 1];
		} else {
			// strip the prefix from AS numbers
			if (isASN) {
				// Drops the first two characters of the input, leaving the number used in the
				// range check and the autnum query.
				domainName = params[0].substring(2);
			}
		}
		publishProgress(ErrorLogger.concat("RDAP ", domainName, "\n"));

		// .de domains are looked up at DENIC
		if (domainName.endsWith(".de")) {
			serviceServer = "https://rdap.denic.de/";
		} else {
			// find matching ASN service if applicable
			if (isASN) {
				try {
					serviceBlock:
					for (int i = 0; i < asnServices.length(); i++) {
						JSONArray	serviceEntry = asnServices.getJSONArray(i);
						String		baseUrl = serviceEntry.getJSONArray(1).getString(0);
						JSONArray	asRanges = serviceEntry.getJSONArray(0);

						for (int j = 0; j < asRanges.length(); j++) {
							// Each entry is an AS number or a range "first-last".
							String[] range = asRanges.getString(j).split("-");
							long asn = Long.parseLong(domainName);
							if (asn >= Long.parseLong(range[0]) && asn <= Long.parseLong(range[range.length - 1])) {
								serviceServer = baseUrl;
								break serviceBlock;
							}
						}
					}
				} catch (JSONException e) {
		    		Log.e("Ping & Net", "RDAPTask JSON problem: " + e.getMessage());
				}
			} else if (!isIP) {
				// find matching domain service if applicable
				try {
					serviceBlock:
					for (int i = 0; i < domainServices.length(); i++) {
						JSONArray	serviceEntry = domainServices.getJSONArray(i);
						String		baseUrl = serviceEntry.getJSONArray(1).getString(0);
						JSONArray	tlds = serviceEntry.getJSONArray(0);

						for (int j = 0; j < tlds.length(); j++) {
							// The TLD must equal a table entry exactly; the first matching service
							// wins.
							if (tlds.getString(j).equals(tld)) {
								serviceServer = baseUrl;
								break serviceBlock;
							}
						}
					}
				} catch (JSONException e) {
		    		Log.e("Ping & Net", "RDAPTask JSON problem: " + e.getMessage());
				}
			}

			// if no specific service found, fall back to rdap.org
			if (serviceServer.equals("")) {
				serviceServer = "https://rdap.org/";
			}
		}
	    publishProgress(ErrorLogger.concat("Server ", serviceServer, "\n"));

		String	queryUrl = serviceServer;

    	if (isIP) {
    		PingApplication.LookupResult	   ipLookupResult = PingApplication.classifyAddress(domainName);
			// Returns before any query, so no tracking event is posted for these addresses.
			if (ipLookupResult == PingApplication.LookupResult.LOCAL || ipLookupResult == PingApplication.LookupResult.MULTICAST || ipLookupResult == PingApplication.LookupResult.FUTURE_USE) {
				publishProgress("\nCan't look up local, multicast or future use addresses.");
				return;
			}
			// The path segment is appended directly to the server base URL.
			queryUrl += "ip/" + domainName;
    	} else if (isASN) {
    		queryUrl += "autnum/" + domainName;
    	} else {
    		queryUrl += "domain/" + domainName;
    	}

		try {
			String	jsonString = Globals.fetch(queryUrl, 2, 10, null);

			// A null or blank reply becomes an exception whose message is printed by the catch
			// below.
			if (jsonString == null || jsonString.trim().length() == 0) {
				throw new Exception("Can't access rdap.org, or it doesn't support this domain");
			}

			JSONObject	rootObj = new JSONObject(jsonString);

			// Domains print their name, status, events, nameservers and entities; IP and AS
			// replies print network fields instead.
			if (isDomain) {
				printField(rootObj, "handle", true);
				printField(rootObj, "ldhName", true);
				printSection(rootObj, "status");
				printSection(rootObj, "events");
				printSection(rootObj, "nameservers");
				printEntities(rootObj);
			} else if (isIP || isASN) {
				printField(rootObj, "handle", true);
				printField(rootObj, "parentHandle", true);
				printField(rootObj, "name", true);
				printField(rootObj, "type", true);
				printField(rootObj, "ipVersion", true);
				printField(rootObj, "startAddress", true);
				printField(rootObj, "endAddress", true);
				printField(rootObj, "country", true);
				printSection(rootObj, "status");
				printSection(rootObj, "events");
				printField(rootObj, "port43", true);
				printEntities(rootObj);
			}
	        // Posted only after the reply has been parsed and printed without an exception.
	        eventBus.post(new TrackingEvent("rdap"));
	    } catch (Exception e) {
			ErrorLogger.log(e, ErrorLogger.newBuilder("RDAPTask problem: '", domainName, "': "), "Ping & Net");
			publishProgress("\n" + e.getMessage());
		}
	}

	@Override
	public final void onProgressUpdate(String ... args) {
		// Once cancelled, further output is discarded.
		if (isCancelled()) {
			return;
		}

		try {
			outputView.append(boldPrefix(args[0]));
		} catch (Exception e) {
			ErrorLogger.log(e, new StringBuilder("RDAPTask.onProgressUpdate: "), "Ping & Net");
		}
	}

	public static SpannableStringBuilder boldPrefix(String text) {
    	SpannableStringBuilder sb = new SpannableStringBuilder(text);

    	try {
    		// Matches a run of letters and digits followed by a colon at the start of any line,
    		// e.g. "handle:" in "\nhandle:"; indented lines such as "        registration: ..."
    		// fail because a space comes first.
    		Pattern pattern = Pattern.compile("^([0-9a-zA-Z]*):", Pattern.MULTILINE);
	    	Matcher matcher = pattern.matcher(sb);
	    	while (matcher.find()) {
	    		SpannableString str = new SpannableString(matcher.group(0));
				str.setSpan(new StyleSpan(Typeface.BOLD), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The replacement has the same length as the match, so the matcher's positions
				// stay valid while it scans on.
				sb.replace(matcher.start(), matcher.end(), str);
	    	}
    	} catch(Exception ex) {
			ErrorLogger.log(ex, new StringBuilder("RDAPTask.style: "), "Ping & Net");
    	}

    	return sb;
	}

	public final void printSection(JSONObject jObj, String name) {
		try {
			JSONArray	subObj = jObj.optJSONArray(name);
			// A missing or empty array prints nothing, not even the heading.
			if (subObj != null && subObj.length() > 0) {
				publishProgress("\n" + name + ":");
				for (int j = 0; j < subObj.length(); j++) {
					// Events print "action: date", nameservers their ldhName, and any other
					// section each element as a string; a JSON error stops the rest of the section
					// silently.
					if (name.equals("events")) {
						JSONObject	eventObj = subObj.getJSONObject(j);
						publishProgress("\n        " + eventObj.getString("eventAction") + ": " + eventObj.getString("eventDate"));
					} else if (name.equals("nameservers")) {
						publishProgress("\n        " + subObj.getJSONObject(j).getString("ldhName"));
					} else {
						publishProgress("\n        " + subObj.getString(j));
					}
				}
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * A vcard array is ["vcard", [[name, params, type, value], ...]]. fn, email and tel print the
	 * value at index 3, and adr prints the "label" from its params at index 1, when it has one.
	 */
	public final void printVcard(JSONArray vcardArray) throws JSONException {
		JSONArray	vcardList = vcardArray.getJSONArray(1);
		for (int k = 0; k < vcardList.length(); k++) {
			JSONArray	vcardField = vcardList.getJSONArray(k);
			String		tag = vcardField.getString(0);
			if (tag.equals("fn") || tag.equals("email") || tag.equals("tel")) {
				publishProgress("\n        " + vcardField.get(3));
			} else if (tag.equals("adr") && ((JSONObject)vcardField.get(1)).has("label")) {
				JSONObject	adrObj = (JSONObject)vcardField.get(1);
				// Newlines in the address label are replaced with ", " so the address fits one
				// output line.
				publishProgress("\n        " + adrObj.get("label").toString().replaceAll("\n", ", "));
			}
		}
	}

	public final void printEntities(JSONObject parentObj) {
		try {
			JSONArray	entities = parentObj.optJSONArray("entities");
			if (entities != null && entities.length() > 0) {
				for (int j = 0; j < entities.length(); j++) {
					JSONObject	entityObj = entities.getJSONObject(j);
					JSONArray	vcardArray = entityObj.optJSONArray("vcardArray");
					// Entities without a vcardArray print nothing; an exception ends the loop for
					// all remaining entities.
					if (vcardArray != null) {
						publishProgress("\nvcard:");
						printField(entityObj, "handle", false);
						printVcard(vcardArray);
						// The handle and vcard of the first nested entity are printed as well, when
						// there is a nested list.
						if (entityObj.optJSONArray("entities") != null) {
							// Only the first nested entity is printed, without a "handle:"
							// heading.
							printField((JSONObject)entityObj.optJSONArray("entities").get(0), "handle", false);
							printVcard(((JSONObject)entityObj.optJSONArray("entities").get(0)).getJSONArray("vcardArray"));
						}
					}
				}
			}
		} catch (JSONException | NullPointerException e) {
		}
	}

	public final void printField(JSONObject obj, String name, boolean publish) {
		try {
			// getString throws for a missing key, so absent fields print nothing.
			String value = obj.getString(name);
			if (value != null) {
				boolean printable = false;
				if (name.equals("handle")) {
					try {
						// A handle that parses as an int, such as "12345", is not printed; a value
						// such as "NET-1" is.
						Integer.parseInt(value);
					} catch(Exception e) {
						printable = true;
					}
				} else {
					printable = true;
				}
				if (printable) {
					// With publish set the output is "\nname:\n" plus the indented value;
					// otherwise only the indented value.
					publishProgress("\n" + (publish ? name + ":\n" : "") + "        " + value);
				}
			}
		} catch (JSONException e) {
		}
	}

}
