/*
 * Builds each page of a swipeable pager of the Main activity. Page 0 inflates the input form: the
 * host field, the host spinner and the task buttons, all wired onto the activity so that a button
 * click ends in activity.doTask with the button's view id. Page 0 also reads the launching intent
 * (shared text, app shortcuts, "Server" and "Action" extras) and may click a task button by
 * itself. Every other page n shows activity.results.get(n - 1), styled by a task class chosen from
 * the prefix of the result's title. The activity flags interrupt and ignoreSpinnerSelection are
 * shared with these listeners and decide when spinner changes are acted on.
 */
package com.dorbera.android.ping;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorbera.android.TaskData;
import com.dorbera.android.ping.events.TrackingEvent;
import com.dorbera.android.ping.tasks.DNSTask;
import com.dorbera.android.ping.tasks.DigTask;
import com.dorbera.android.ping.tasks.HttpTask;
import com.dorbera.android.ping.tasks.NetworkInfoTask;
import com.dorbera.android.ping.tasks.PingTask;
import com.dorbera.android.ping.tasks.RDAPTask;
import com.dorbera.android.ping.tasks.ReverseDNSTask;
import com.dorbera.android.ping.tasks.SecureDNSTask;
import com.dorbera.android.ping.tasks.SpamCheckTask;
import com.dorbera.android.ping.tasks.SslScanTask;
import com.dorbera.android.ping.tasks.SubnetTask;
import com.dorbera.android.ping.tasks.TracerouteTask;
import com.dorbera.android.ping.tasks.WhoisTask;

import logging.ErrorLogger;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.regex.Matcher;

/**
 * Keeps only the two views below; all other state lives on the hosting Main activity, so the
 * fragment works only when attached to Main.
 */
public class MainScreenSlidePageFragment extends Fragment {

	/**
	 * Set again on every onCreateView from whichever layout was inflated, so they always refer to
	 * this page's current views.
	 */
	public TextView textView;
	public ScrollView scrollView;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
	                         final Bundle savedInstanceState) {

		// 0 == main fragment
		int defaultPosition = 0;
		// The creator of the fragment must supply arguments; without a "position" key the page
		// falls back to the input form.
		int position = getArguments().getInt("position", defaultPosition);
		// For example, position 0 inflates fragment_main, while position 3 inflates the task
		// layout and later shows results.get(2).
		ViewGroup rootView = (ViewGroup)inflater.inflate(position == 0 ? R.layout.fragment_main : R.layout.fragment_main_screen_slide_page, container, false);
		textView = (TextView)rootView.findViewById(R.id.textView);
		scrollView = (ScrollView)rootView.findViewById(R.id.scrollView);

		// The cast fails with ClassCastException if any other activity hosts this fragment.
		Main activity = (Main)getActivity();

		// Main fragment, set up UI elements
		if (position == 0) {

			// Read below for "currentServer", "useWhiteText" and "lastPingHost".
			SharedPreferences prefs = activity.app.getPreferences();

			// Both views are stored on the activity, not the fragment, so doTask, hideKeyboard and
			// the listeners below all share one instance; recreating this page replaces them.
			activity.serverSpinner = (Spinner)rootView.findViewById(R.id.spinner);
			activity.hostField = (AutoCompleteTextView)rootView.findViewById(R.id.server);
			// Need an arrayAdapter to store and load entries into the textView
			MatchEverywhereListAdapter arrayAdapter = new MatchEverywhereListAdapter(activity, activity.serverList);
			// The adapter matches typed text anywhere inside an entry, not only at its start.
			activity.hostField.setAdapter(arrayAdapter);
			// A suggestion is shown by its label: the host field gets its address.
			activity.hostField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// AutoCompleteTextView has already replaced the text by the time this runs, so
					// the field holds the chosen suggestion as returned by getItem, cut to the
					// part after its first space.
					activity.app.setHistory(activity.hostField.getText().toString(), activity.hostField, activity.serverList);
				}
			});
			activity.hostField.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence string, int arg1, int arg2, int arg3) {
					// Any edit returns the spinner to its "Select host" header so it no longer
					// shows a host other than the typed one; while activity.interrupt is set, text
					// can change without this reset.
					if (!activity.interrupt) {
						activity.serverSpinner.setSelection(0);
					}
				}

				@Override
				public void afterTextChanged(Editable arg0) {
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				}

			});

			Intent i = activity.getIntent();
			String action = i.getAction();
			String type = i.getType();
			boolean gotExtra = false;
			// Only plain text shared to the app through ACTION_SEND is taken as a host.
			if (Intent.ACTION_SEND.equals(action) && type != null && "text/plain".equals(type) && activity.hostField != null) {
				String extra = i.getStringExtra(Intent.EXTRA_TEXT);
				// Only 1 to 49 characters are accepted; for example, a shared 60-character
				// paragraph is ignored and the saved host is loaded instead.
				if (extra != null && extra.length() > 0 && extra.length() < 50) {
					// The false argument turns off filtering, so setting the text does not pop up
					// the suggestion list.
					activity.hostField.setText(extra, false);
					gotExtra = true;
					// Blanking the extra means that when the page is rebuilt from the same intent,
					// the length check fails and the saved host is used instead of the shared
					// text.
					i.putExtra(Intent.EXTRA_TEXT, "");
				}
			}

			if (!gotExtra) {
				String hostHistory = prefs.getString("currentServer", "");
				activity.hostField.setText(hostHistory, false);
				// A spinner reports its first selection on its own once its adapter is set; this
				// flag makes onItemSelected swallow that one call so the restored host is not
				// touched.
				activity.ignoreSpinnerSelection = true;
			}

			activity.hostField.setTextColor(prefs.getBoolean("useWhiteText", false) ? Color.WHITE : Color.BLACK);

			// Populate spinner dropdown
			activity.serverSpinner.setVisibility(View.VISIBLE);
			// Returning false lets the spinner handle the touch as usual and still open its
			// dropdown.
			activity.serverSpinner.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					try {
						// Hide the keyboard in case it is showing when we click on spinner
						activity.hideKeyboard(activity.hostField);
					}
					catch (Exception e) { }
					return false;
				}
			});

			// Add servers to spinner
			// Filter servers for spinner, avoid duplication with proper hosts when using other resolvers
			ArrayList<String> spinnerEntriesList = new ArrayList<>();
			for (String server : activity.serverList) {
				if (server.contains(" ")) {
					// A labelled entry keeps only the part after its first space, so "Office h1"
					// and "h1" both become "h1" and the check below keeps a single copy.
					server = server.substring(server.indexOf(" ") + 1);
				}

				if (!spinnerEntriesList.contains(server)) {
					spinnerEntriesList.add(server);
				}
			}
			Collections.sort(spinnerEntriesList);
			// The header is added after sorting so it always stays at index 0; the selection
			// listener treats position 0 as no host.
			spinnerEntriesList.add(0, "Select host");

			// Add any IPs to spinner list
			try {
				// Starting at 1 puts local addresses right after the header, ahead of the sorted
				// servers, in the order they are found; two addresses land at positions 1 and 2.
				int count1 = 1;
				Enumeration<NetworkInterface> en1 = NetworkInterface.getNetworkInterfaces();
				while (en1.hasMoreElements()) {
					NetworkInterface ni = en1.nextElement();
					Enumeration<InetAddress> en2 = ni.getInetAddresses();
					while (en2.hasMoreElements()) {
						InetAddress in = en2.nextElement();
						String name = ni.getDisplayName();
						String address = in.getHostAddress();
						// Skips interfaces whose name starts with "lo", addresses carrying a "%"
						// zone suffix and addresses already listed; the pattern then keeps only
						// IPv4 addresses.
						if (!name.startsWith("lo") && !address.contains("%") && !spinnerEntriesList.contains(address)) {
							Matcher matcher = Globals.IPV4_PATTERN.matcher(address);
							if (matcher.matches()) {
								spinnerEntriesList.add(count1, address);
								count1++;
							}
						}
					}
				}
			}
			catch (Exception e) {
				// A failure only logs, and the spinner still gets the header and the server
				// entries.
				ErrorLogger.log(e, new StringBuilder("Problem getting network interfaces: "), "Ping & Net");
			}

			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, spinnerEntriesList); //selected item will look like a spinner set from XML
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			activity.serverSpinner.setAdapter(spinnerArrayAdapter);
			activity.serverSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
					// The flag is consumed here, so exactly one selection callback is skipped.
					if (activity.ignoreSpinnerSelection) {
						activity.ignoreSpinnerSelection = false;
						return;
					}

					try {
						activity.hideKeyboard(activity.hostField);
					}
					catch (Exception e) {
					}

					if (position >= 0) {
						String selectedItem = activity.serverSpinner.getItemAtPosition(position).toString();

						// Position 0 is the "Select host" header, so only real hosts reach
						// setHistory.
						if (position > 0) {
							activity.app.setHistory(selectedItem, activity.hostField, activity.serverList);
						}

						// Places the cursor at the start of the host field.
						activity.hostField.setSelection(0);
					}
				}

				@Override
				public void onNothingSelected(final AdapterView<?> arg0) {
				}

			});

			Button pingButton = (Button)rootView.findViewById(R.id.pingbutton);
			Button pingL6Button = (Button)rootView.findViewById(R.id.ping6button);
			Button socketButton = (Button)rootView.findViewById(R.id.sockettest);
			Button dnsButton = (Button)rootView.findViewById(R.id.dnslookup);
			Button whoisButton = (Button)rootView.findViewById(R.id.whois);
			Button tracerouteButton = (Button)rootView.findViewById(R.id.traceroute);
			Button httpButton = (Button)rootView.findViewById(R.id.headers);
			Button trace4Button = (Button)rootView.findViewById(R.id.trace4button);
			Button portSweepButton = (Button)rootView.findViewById(R.id.portsweep);
			Button iperfButton = (Button)rootView.findViewById(R.id.iperf);
			Button scanButton = (Button)rootView.findViewById(R.id.scanbutton);
			Button iperf6Button = (Button)rootView.findViewById(R.id.iperf6);
			Button networkButton = (Button)rootView.findViewById(R.id.networkbutton);
			Button proxyTestButton = (Button)rootView.findViewById(R.id.proxy);
			Button sslButton = (Button)rootView.findViewById(R.id.ssl);
			Button digButton = (Button)rootView.findViewById(R.id.dig);

			// With IPv4 ping unavailable, both the ping button and the "Test with IPv4" button are
			// greyed out, while the IPv6 button is removed from the layout entirely when IPv6 ping
			// is unavailable.
			if (!activity.app.ping4Enabled)	{
				pingButton.setEnabled(false);
				trace4Button.setEnabled(false);
			}
			if (!activity.app.ping6Enabled)	pingL6Button.setVisibility(View.GONE);

			// doTask chooses the task from the clicked view's id, so the ids in the layout are
			// what links each button to its task.
			View.OnClickListener task_listener = new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					try {
						activity.hideKeyboard(activity.hostField);
					}
					catch (Exception e) { }
					// Runs even if hiding the keyboard threw, since that exception is swallowed
					// above.
					activity.doTask(view.getId());
				}
			};

			// Set up the new server field buttons
			pingButton.setOnClickListener(task_listener);
			pingL6Button.setOnClickListener(task_listener);
			socketButton.setOnClickListener(task_listener);
			dnsButton.setOnClickListener(task_listener);
			whoisButton.setOnClickListener(task_listener);
			tracerouteButton.setOnClickListener(task_listener);
			httpButton.setOnClickListener(task_listener);
			trace4Button.setOnClickListener(task_listener);
			portSweepButton.setOnClickListener(task_listener);
			iperfButton.setOnClickListener(task_listener);
			scanButton.setOnClickListener(task_listener);
			iperf6Button.setOnClickListener(task_listener);
			networkButton.setOnClickListener(task_listener);
			proxyTestButton.setOnClickListener(task_listener);
			sslButton.setOnClickListener(task_listener);
			digButton.setOnClickListener(task_listener);

			// Buttons with their own click handlers
			Button secureDNSButton = (Button)rootView.findViewById(R.id.secdns);
			Button ntpButton = (Button)rootView.findViewById(R.id.ntpbutton);
			Button rdapButton = (Button)rootView.findViewById(R.id.rdapbutton);
			Button macButton = (Button)rootView.findViewById(R.id.macbutton);
			Button spamButton = (Button)rootView.findViewById(R.id.spambutton);

			// Each of these five handlers does the same as task_listener: hide the keyboard, then
			// call doTask with the button's id.
			secureDNSButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					try {
						activity.hideKeyboard(activity.hostField);
					}
					catch (Exception e) { }
					activity.doTask(view.getId());
				}
			});

			ntpButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					try {
						activity.hideKeyboard(activity.hostField);
					}
					catch (Exception e) { }
					activity.doTask(view.getId());
				}
			});

			rdapButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					try {
						activity.hideKeyboard(activity.hostField);
					}
					catch (Exception e) { }
					activity.doTask(view.getId());
				}
			});

			macButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					try {
						activity.hideKeyboard(activity.hostField);
					}
					catch (Exception e) { }
					activity.doTask(view.getId());
				}
			});

			spamButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					try {
						activity.hideKeyboard(activity.hostField);
					}
					catch (Exception e) { }
					activity.doTask(view.getId());
				}
			});

			// External intent - handle app shortcut
			String ping4include = "4|";
			String ping6include = "6|";
			String shortcut = i.getStringExtra("Shortcut");
			String extra = i.getAction();
			// A ping shortcut needs both a "Shortcut" extra and the matching intent action.
			boolean pingShortcut = shortcut != null && extra != null && "com.example.android.ping.shortcuts.ping".equals(extra);
			boolean networkShortcut = shortcut != null && extra != null && "com.example.android.ping.shortcuts.network".endsWith(extra);
	        // This test looks only at the action, not at the "Shortcut" extra.
	        boolean repeatShortcut = extra != null && "com.example.android.ping.shortcuts.repeat".endsWith(extra);

			boolean ping4 = true;
			if (pingShortcut) {

				// See if there's an entry in last pings, some sort of default selection
				String placeholder = prefs.getString("lastPingHost", activity.hostField.getText().toString());
				if (placeholder.startsWith(ping4include)) {
					// IPv4 entrys start with 4|
					ping4 = true;
					placeholder = placeholder.substring(ping4include.length());

				}
				else if (placeholder.startsWith(ping6include)) {
					ping4 = false;
					placeholder = placeholder.substring(ping6include.length());
				}
				activity.hostField.setText(placeholder, false);
			}
			else if (i.getStringExtra("Server") != null) {
				// Outside a ping shortcut, a "Server" extra overrides the host loaded earlier.
				activity.hostField.setText(i.getStringExtra("Server"), false);
			}

			if (pingShortcut) {
				// From here on extra holds a button label, matched against the labels in the
				// runnable below.
				extra = ping4 ? "IPv4" : "IPv6";
			}
			else if (networkShortcut) {
				extra = "Network Info";
			}
			else {
				extra = i.getStringExtra("Action");
			}

			if (extra != null) {

				// See if the intent is still there
				String done = i.getStringExtra("Done");
				// Setting "Done" marks the intent as handled, so when the page is rebuilt from the
				// same intent it neither posts the tracking event again nor repeats the automatic
				// click.
				if (done == null) {
					i.putExtra("Done", "true");
					if (pingShortcut || networkShortcut || repeatShortcut) {
				        // Shortcut launches are tracked by their "Shortcut" extra, or as "repeat";
				        // any other launch is tracked with the intent's "Exception" extra.
				        shortcut = repeatShortcut ? "repeat" : shortcut;
						activity.eventBus.post(new TrackingEvent("Shortcut", shortcut));
					} else {
						shortcut = i.getStringExtra("Exception");
						activity.eventBus.post(new TrackingEvent("Exception", shortcut));
					}
					final String taskLabel = extra;
					// Posting defers the click until after onCreateView has returned and the page
					// is attached, so performClick runs the button's listener on a page that is
					// already in place.
					rootView.post(new Runnable() {
						@Override
						public void run() {
							View button = null;
							if ("IPv4".equals(taskLabel))	button = pingButton;
							else if ("IPv6".equals(taskLabel)) button = pingL6Button;
							else if ("Socket Test".equals(taskLabel)) button = socketButton;
							else if ("DNS Lookup".equals(taskLabel)) button = dnsButton;
							else if ("Whois Lookup".equals(taskLabel)) button = whoisButton;
							else if ("Traceroute".equals(taskLabel)) button = tracerouteButton;
							else if ("HTTP Headers".equals(taskLabel)) button = httpButton;
							else if ("Test with IPv4".equals(taskLabel)) button = trace4Button;
							else if ("Port Sweep".equals(taskLabel)) button = portSweepButton;
							else if ("iPerf Test".equals(taskLabel))	button = iperfButton;
							else if ("Port Scan".equals(taskLabel))	button = scanButton;
							else if ("iPerf6 Test".equals(taskLabel)) button = iperf6Button;
							else if ("Network Info".equals(taskLabel)) button = networkButton;
							else if ("Test Proxy".equals(taskLabel)) button = proxyTestButton;
							else if ("SSL Scan".equals(taskLabel)) button = sslButton;
							else if ("Dig".equals(taskLabel)) button = digButton;
							// A label with no matching button leads to no click and no task.
							if (button != null) {
								button.performClick();
							}
						}
					});
				}
			}
		}
		// Task fragment, update it with values
		else {
			TextView task_text_view = (TextView)rootView.findViewById(R.id.textView);
			// Lets tap targets added by the task stylers react to taps.
			task_text_view.setMovementMethod(LinkMovementMethod.getInstance());
			// Page n shows result n - 1; if fewer results exist, for example position 2 with only
			// one result, the text from the layout is left as it is.
			if (activity.results.size() >= position) {
				// Get the text
				TaskData td = activity.results.get(position - 1);
				// The first matching prefix wins, and the match is case-sensitive, so "sec"
				// matches only a lowercase title.
				if (td.title.startsWith("HTTP")) {
					task_text_view.setText(HttpTask.styleHeaders(activity.results.get(position - 1).text));
				}
				else if (td.title.startsWith("DNS")) {
					String text = activity.results.get(position - 1).text;
					task_text_view.setText(DNSTask.styleOutput(activity.app, text));
				}
				else if (td.title.startsWith("Rev")) {
					String text = activity.results.get(position - 1).text;
					task_text_view.setText(ReverseDNSTask.style(activity.app, text));
				}
				else if (td.title.startsWith("SSL")) {
					task_text_view.setText(SslScanTask.boldenHeaders(activity.results.get(position - 1).text));
				}
				else if (td.title.startsWith("Whois")) {
					task_text_view.setText(WhoisTask.styleOutput(activity.results.get(position - 1).text));
				}
				else if (td.title.startsWith("Trace")) {
					String text = activity.results.get(position - 1).text;
					task_text_view.setText(TracerouteTask.styleOutput(activity.app, text));
				}

				else if (td.title.startsWith("Ping")) {
					String text = activity.results.get(position - 1).text;
					task_text_view.setText(PingTask.applyStyles(activity.app, text));
				}

				else if (td.title.startsWith("Network")) {
					task_text_view.setText(NetworkInfoTask.styleText(activity.results.get(position - 1).text, false, false, activity.app));
				}
				else if (td.title.startsWith("Dig")) {
					String text = activity.results.get(position - 1).text;
					task_text_view.setText(DigTask.styleOutput(activity.app, text));
				}
				else if (td.title.startsWith("Subnet")) {
					String text = activity.results.get(position - 1).text;
					task_text_view.setText(SubnetTask.styleText(activity.app, text));
				}
				else if (td.title.startsWith("sec")) {
					String text = activity.results.get(position - 1).text;
					task_text_view.setText(SecureDNSTask.style(activity.app, text));
				}
				else if (td.title.startsWith("RDAP")) {
					task_text_view.setText(RDAPTask.boldPrefix(activity.results.get(position - 1).text));
				}
				else if (td.title.startsWith("Spam")) {
					task_text_view.setText(SpamCheckTask.enlargeHeader(activity.results.get(position - 1).text));
				}

				// No formatting required
				else {
					// Titles that match none of the prefixes are shown as raw text.
					task_text_view.setText(activity.results.get(position - 1).text);
				}
			}

			// Font size, typeface and theme colour are applied to every task page, whether or not
			// a result was found.
			task_text_view.setTextSize(activity.fontSize);
			task_text_view.setTypeface(activity.useMonospace ? Typeface.MONOSPACE : Typeface.DEFAULT);
			TypedValue out = new TypedValue();
			// Resolves the theme's textViewColor attribute, following references, so out.data
			// holds the colour value.
			activity.getTheme().resolveAttribute(R.attr.textViewColor, out, true);
			task_text_view.setTextColor(out.data);
			SmoothProgressBar p = (SmoothProgressBar)rootView.findViewById(R.id.spinner_google);
			// Task pages built here never show the progress bar.
			p.setVisibility(View.GONE);
		}
		return rootView;
	}

}
