/*
 * Probes which SSL/TLS protocol versions a host accepts on a configurable port and, optionally,
 * which cipher suites it accepts, streaming each finding to a TextView. work takes the protocols
 * the local default SSLEngine supports and calls probeProtocol once for each, which prints its
 * verdict immediately. Host-mismatch and certificate-chain details go into report and are printed
 * after all probes. When showCiphers is set, connectWithCipher is tried per suite.
 * onProgressUpdate bolds "label:" prefixes and scrolls to the bottom.
 */
package com.dorbera.android.ping.tasks;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.SSLCertificateSocketFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.events.TrackingEvent;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.commons.net.util.TrustManagerUtils;

import logging.ErrorLogger;

public class SslScanTask extends MyAsyncTask {

	/**
	 * The platform's default host name check, used here only to add a mismatch note to report;
	 * probe connections themselves accept any certificate.
	 */
	public static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	/**
	 * Both flags limit their report section to the first probe that reaches it and are not reset
	 * in this class.
	 */
	public boolean certMismatchReported = false;
	public boolean certChainLogged = false;
	public boolean useSni = false;
	/**
	 * Parallel to protocols: protocolSupported[i] holds the probe result for protocols[i], filled
	 * in by work.
	 */
	public boolean[] protocolSupported;
	public String[] protocols;
	/**
	 * Collects mismatch and certificate text during probing, so it appears in one block after all
	 * the protocol lines.
	 */
	public final StringBuilder report = new StringBuilder(1000);

	public SslScanTask(SharedPreferences nvp, TextView tv, ScrollView sv, PingApplication pa, String tag) {
		this.prefs = nvp;
		this.outputView = tv;
		this.scrollView = sv;
		this.context = pa;
		this.tag = tag;
		// SNI mode is read once, at construction, from the useSNI preference.
		useSni = nvp.getBoolean("useSNI", false);
		this.title = "SSL";
	}

	/**
	 * Bolds the label before the first colon on each line that doesn't start with '-' and has at
	 * least two characters before that colon. The colon stays plain because the replacement ends
	 * at m.end()-1. For example, "TLSv1.2: supported" bolds "TLSv1.2". Matches are found in in
	 * while edits go to out, which stays aligned because each replacement keeps the same length.
	 */
	public static SpannableStringBuilder boldenHeaders(String in) {
		SpannableStringBuilder out = new SpannableStringBuilder(in);
		try {
			Pattern p = Pattern.compile("^([^-\\n][^:\\n]+):", Pattern.MULTILINE);
			Matcher m = p.matcher(in);
			while (m.find()) {
				SpannableString snip = new SpannableString(m.group(1));
				snip.setSpan(new StyleSpan(Typeface.BOLD), 0, snip.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				out.replace(m.start(), m.end()-1, snip);
			}
			return out;
		}
		catch (Exception e) {
			ErrorLogger.log(e, new StringBuilder("SslScanTask.style: "), "Ping & Net");
		}
		return out;
	}

	@Override
	public final void work(String... params) {
		super.work(params);

		this.summary = params[0];

		try {
			eventBus.post(new TrackingEvent("ssl_scan"));
			publishProgress("SSL scan of " + summary + (useSni ? " (SNI)" : "") + "\n");

			// The candidate list comes from this device's default engine, so only versions the
			// device itself can speak are probed.
			SSLEngine defaultSSLEngine = SSLContext.getDefault().createSSLEngine();
			ArrayList<String> supportedProtocols = new ArrayList<String>();
			for (String proto : defaultSSLEngine.getSupportedProtocols()) {
				supportedProtocols.add(proto);
			}
			protocols = new String[supportedProtocols.size()];
			protocols = supportedProtocols.toArray(protocols);
			protocolSupported = new boolean[protocols.length];

			// The port comes from the sslPortNumber preference and defaults to 443.
			int port = prefs.getInt("sslPortNumber", 443);
			for (int i = 0; i < protocols.length; i++) {
				String protocol = protocols[i];
				protocolSupported[i] = probeProtocol(port, protocol, summary);
			}
			if (report.length() > 0) {
				publishProgress(report.toString());
			}
			else {
				// An empty string still produces a blank line, because onProgressUpdate appends a
				// newline.
				publishProgress("");
			}
			if (prefs.getBoolean("showCiphers", false)) {
				publishProgress("Supports the following ciphers:");
				// A handshake with the default context checks the certificate. On
				// SSLHandshakeException, ctx switches to a trust-all context for the first
				// protocol that probed as supported; if none did, ctx stays the default one.
				SSLContext ctx = SSLContext.getDefault();
				try {
					connectWithCipher(ctx, summary, port, null);
				}
				catch (SSLHandshakeException expected) {
					// probably an untrusted certificate; continue with the first supported protocol
					publishProgress("(The certificate might not be trusted; trying to proceed.)");

					for (int i = 0; i < protocols.length; i++) {
						if (protocolSupported[i]) {
							ctx = SSLContext.getInstance(protocols[i]);
							ctx.init(null, new TrustManager[] { TrustManagerUtils.getAcceptAllTrustManager() }, null);
							break;
						}
					}
				}
				// Each suite the context offers is tried in its own connection and printed only
				// when the handshake completes; cancellation is checked before every attempt.
				for (String cipher : ctx.getSupportedSSLParameters().getCipherSuites()) {
					if (isCancelled())
						return;
					try {
						connectWithCipher(ctx, summary, port, cipher);
						publishProgress(cipher);
					}
					catch (Exception e) {
						// cipher not accepted by the server
					}
				}
			}
		}
		catch (Exception e) {
			publishProgress(e.getMessage());
		}
	}

	/**
	 * Returns true only when a handshake limited to protocol completes and the negotiated protocol
	 * name equals it, ignoring case. result starts as NOT_SUPPORTED. It becomes the session
	 * protocol after a handshake, or NO_IMPLEMENTATION when the exception message contains
	 * "implementation not found". NOT_SUPPORTED and NO_IMPLEMENTATION each print one line, while a
	 * handshake that negotiates some other version prints nothing and returns false.
	 */
	public final boolean probeProtocol(int port, String protocol, String host) {
		String result = "NOT_SUPPORTED";
		SSLSocket sock = null;
		try {
			SSLContext ctx = SSLContext.getInstance(protocol);
			// Accepting every certificate keeps the protocol verdict independent of whether the
			// certificate is trusted.
			ctx.init(null, new TrustManager[] { TrustManagerUtils.getAcceptAllTrustManager() }, null);

			sock = (SSLSocket) ctx.getSocketFactory().createSocket(host, port);
			// With SNI, the socket from the protocol-specific context is closed and replaced by
			// one from SSLCertificateSocketFactory, with the host name set for SNI.
			if (useSni) {
				sock.close();
				SSLCertificateSocketFactory factory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(0);
				sock = (SSLSocket) factory.createSocket(host, port);
				factory.setHostname(sock, host);
			}
			// Enabling only this protocol means the handshake can succeed only if the server
			// accepts that version.
			sock.setEnabledProtocols(new String[] { protocol });
			SSLSession session = sock.getSession();
			sock.startHandshake();

			result = session.getProtocol();

			// The host name check only adds a report entry and doesn't affect the verdict.
			boolean verificationPass = DEFAULT_VERIFIER.verify(host, session);
			if (!verificationPass && certMismatchReported == false) {
				// report only once
				report.append("\nCould not verify host, found:\n");
				// The peer's distinguished name is split at commas, giving one component per line.
				String sub = session.getPeerPrincipal().getName();
				String[] found = sub.split(",");
				for (String f : found) {
					report.append(f+"\n");
				}
				certMismatchReported = true;
			}

			// The chain comes from the first probe that gets this far. The flag is set even when
			// showCertChain is off, so later probes skip this block.
			if (certChainLogged == false) {
				if (prefs.getBoolean("showCertChain", false)) {
					for (Certificate cert : session.getPeerCertificates()) {
						report.append("\nCertificate: " + cert.getType() + "\n");
						if (cert instanceof X509Certificate) {
							X509Certificate x509cert = (X509Certificate) cert;
							report.append("Subject: " + x509cert.getSubjectDN() + "\n");
							report.append("Issuer: " + x509cert.getIssuerDN() + "\n");
							report.append("SigAlg: " + x509cert.getSigAlgName() + "\n");
							report.append("Valid from: " + x509cert.getNotBefore() + "\n");
							report.append("Valid to: " + x509cert.getNotAfter() + "\n");
						}
					}
				}
				certChainLogged = true;
			}

			sock.close();
		}
		catch(Exception e) {
			String msg = e.getMessage();
			// Any other failure (or one without a message) keeps NOT_SUPPORTED.
			if (msg != null && msg.contains("implementation not found")) {
				result = "NO_IMPLEMENTATION";
			}
			// Closing here covers failures that happen after the socket was created.
			if (sock != null) {
				try {
					sock.close();
				}
				catch (IOException ignored) {
				}
			}
		}
		if (result.equalsIgnoreCase(protocol)) {
			publishProgress(ErrorLogger.concat(protocol, ": supported"));
			return true;
		}
		else if (result.equals("NOT_SUPPORTED")) {
			publishProgress(ErrorLogger.concat(protocol, ": NOT supported"));
		}
		else if (result.equals("NO_IMPLEMENTATION")) {
			publishProgress(ErrorLogger.concat(protocol, ": unknown"));
		}
		return false;
	}

	/**
	 * Opens one connection limited to TLSv1.2 and, when cipher isn't null, to that single suite;
	 * with null the context's default suites apply. It returns normally only if the handshake
	 * completes, and try-with-resources closes the socket either way.
	 */
	public static void connectWithCipher(SSLContext ctx, String host, int port, String cipher) throws IOException {
		try (SSLSocket socket = (SSLSocket) ctx.getSocketFactory().createSocket(host, port)) {
			socket.setEnabledProtocols(new String[] { "TLSv1.2"});
			if (cipher != null) {
				socket.setEnabledCipherSuites(new String[] { cipher });
			}
			socket.startHandshake();
		}
	}

	@Override
	public final void onProgressUpdate(String... text) {
		// Output that arrives after cancellation is discarded.
		if (isCancelled())
			return;
		try {
			// The added newline puts each publishProgress chunk on its own line. Scrolling is
			// posted 100 ms later rather than run immediately.
			outputView.append(boldenHeaders(text[0] + "\n"));
			if (scrollView != null) {
				scrollView.postDelayed(new Runnable() {
					public void run() {
						scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					}
				}, 100L);
			}
		}
		catch (Exception e) {
			ErrorLogger.log(e, new StringBuilder("SslScanTask.onProgressUpdate: "), "Ping & Net");
		}
	}

}
