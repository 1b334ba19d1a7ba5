/*
 * Sends ICMPv6 echo requests over a datagram ICMPv6 socket and reports each round trip as text.
 * work resolves the target. For each of pingCount echoes it opens a fresh socket, calls sendEcho
 * and then receiveReply on it, times the pair and closes the socket. Timing totals collect in the
 * instance fields and are printed as a summary at the end. Every line goes out through
 * publishProgress and arrives in onProgressUpdate, which appends it to the output view and, for
 * reply lines, records the current coordinates with the reply time.
 */
package com.dorbera.android.ping.tasks;

import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.TrafficStats;
import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.events.TrackingEvent;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.Date;

import logging.ErrorLogger;

public class Ping6Task extends PingTask {
    // ICMPv6 header of an echo request: type 128, code 0, checksum 0
    public static final byte[] ECHO_REQUEST = new byte[] { -128, 0, 0, 0 };
    /**
     * These start at the extreme int values so the first successful reply sets both min and max.
     * The four fields are only ever added to in work, so every round of its loop feeds the same
     * totals.
     */
    public int maxTime = Integer.MIN_VALUE;
    public int minTime = Integer.MAX_VALUE;
    public int successCount = 0;
    public int totalTime = 0;

    /**
     * Reads one reply and compares it byte by byte with sendbuf. sendbuf must hold at least 6
     * bytes, because bytes 4 and 5 are rewritten. A reply that does not match throws, so that the
     * caller does not count it.
     */
    public static void receiveReply(FileDescriptor fd, byte[] sendbuf, int port, ByteBuffer byteBuffer)
            throws ErrnoException, SocketException {
        byte[] recvbuf;
        // recvfrom fills this in with the sender's address; the port passed in only seeds it.
        InetSocketAddress srcAddr = new InetSocketAddress(port);
        // Below Android 10 the socket gets no receive timeout, so a lost reply would block
        // recvfrom for good: the wait is bounded here and ends as a timeout (EAGAIN).
        StructPollfd pollFd = new StructPollfd();
        pollFd.fd = fd;
        pollFd.events = (short) OsConstants.POLLIN;
        if (Os.poll(new StructPollfd[]{pollFd}, (int) SocketTimeouts.TIMEOUT_MS) == 0) {
            throw new ErrnoException("poll", OsConstants.EAGAIN);
        }
        // recvfrom writes at the buffer's position, so the buffer must be fresh and hold at least
        // sendbuf.length bytes; work allocates packetSize bytes for each echo.
        int rec = Os.recvfrom(fd, byteBuffer, 0, srcAddr);
        // A reply whose length differs from the request cannot match byte for byte, so it is
        // rejected before any copying.
        if (sendbuf.length != rec) {
            throw new SocketException("echo reply of another length");
        }

        recvbuf = new byte[rec];
        ((Buffer) byteBuffer).flip();
        byteBuffer.get(recvbuf, 0, rec);
        // type 129 is an ICMPv6 echo reply
        if (-127 != recvbuf[0]) {
            throw new SocketException("not an echo reply");
        }

        // Bytes 4 and 5 of an ICMPv6 echo are its identifier, and the expected value is the
        // socket's local port, high byte first. For port 1000 that gives 3 and 232, stored as -24.
        // The port parameter is reused here only as a variable.
        port = ((InetSocketAddress) Os.getsockname(fd)).getPort();
        sendbuf[4] = (byte) (port / 256);
        sendbuf[5] = (byte) (port % 256);

        // The reply differs from the request in type and checksum, so those bytes are set to the
        // request's values (type 128, checksum 0) before comparing. The code byte and the random
        // payload must come back unchanged.
        recvbuf[0] = -128;
        recvbuf[2] = 0;
        recvbuf[3] = 0;
        for (int idx = 0; idx < recvbuf.length; idx++) {
            if (recvbuf[idx] != sendbuf[idx]) {
                throw new SocketException("echo reply does not match the request");
            }
        }
    }

    /**
     * Sends buffer unchanged to the destination and returns the random port used in the sendto
     * address; work passes that value on to receiveReply.
     */
    public static int sendEcho(FileDescriptor fd, Inet6Address destination, byte[] buffer)
            throws ErrnoException, SocketException, UnknownHostException {
        String destHost = destination.toString();
        InetAddress target = destination;
        // Inet6Address.toString gives the host name, a slash and the literal, so the text after
        // the slash is resolved again as a bare address.
        if (destHost.contains("/")) {
            target = InetAddress.getByName(destHost.substring(destHost.indexOf("/") + 1));
        }

        // A value from 0 to 2047.
        int port = random.nextInt(2048);
        Os.sendto(fd, ByteBuffer.wrap(buffer), 0, target, port);
        return port;
    }

    public Ping6Task(SharedPreferences prefs, TextView outputView, ScrollView scrollView, PingApplication context, String target) {
        super(prefs, outputView, scrollView, false, context, target);
    }

    @Override
    public final void work(String... args) {
        LocationManager lm = this.locationManager;
        // Tags this thread's socket traffic with a random value for TrafficStats accounting.
        TrafficStats.setThreadStatsTag(random.nextInt(Integer.MAX_VALUE));
        PingApplication ctx = (PingApplication) this.context;
        this.summary = args[0];
        Inet6Address inetAddress;
        try {
            publishProgress("ping6 " + args[0] + "\n");

            try {
                // An IPv4 result makes this cast throw ClassCastException, which is caught below
                // together with UnknownHostException.
                inetAddress = (Inet6Address) InetAddress.getByName(args[0]);
                String hostname = inetAddress.toString();
                if (hostname.contains("/")) {
                    inetAddress = (Inet6Address) InetAddress.getByName(hostname.substring(hostname.indexOf("/") + 1));
                }

                // The loop stops early when the task is cancelled; echoes not sent still count as
                // dropped, because the summary divides by pingCount.
                for (int i = 1; i <= pingCount; i++) {
                    if (i > pingCount || isCancelled()) {
                        break;
                    }
                    FileDescriptor fd = null;
                    try {
                        if (i > 1) {
                            // The pause of interval seconds comes before every echo but the first.
                            Thread.sleep(this.interval * 1000L);
                        }

                        // The payload is packetSize random bytes with the first four overwritten
                        // by the echo header. packetSize must be at least 6, since receiveReply
                        // writes bytes 4 and 5.
                        byte[] sendbuf = new byte[packetSize];
                        random.nextBytes(sendbuf);
                        System.arraycopy(ECHO_REQUEST, 0, sendbuf, 0, ECHO_REQUEST.length);
                        ByteBuffer byteBuffer = ByteBuffer.allocate(packetSize);
                        // The clock starts before the socket is created, so the reported time
                        // includes socket setup as well as the round trip.
                        long startTime = System.currentTimeMillis();
                        fd = Os.socket(OsConstants.AF_INET6, OsConstants.SOCK_DGRAM, OsConstants.IPPROTO_ICMPV6);
                        if (this.broadcast) {
                            Os.setsockoptInt(fd, OsConstants.SOL_SOCKET, OsConstants.SO_BROADCAST, 1);
                        }
                        // On Android 10 and later the socket gets send and receive timeouts; below
                        // that, only the poll in receiveReply bounds the wait.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            Os.setsockoptTimeval(fd, OsConstants.SOL_SOCKET, OsConstants.SO_SNDTIMEO, SocketTimeouts.timeval());
                            Os.setsockoptTimeval(fd, OsConstants.SOL_SOCKET, OsConstants.SO_RCVTIMEO, SocketTimeouts.timeval());
                        }

                        // sendEcho runs first because its return value is the port argument, and
                        // receiveReply reads the reply from the same socket.
                        receiveReply(fd, sendbuf, sendEcho(fd, inetAddress, sendbuf), byteBuffer);

                        int time = (int) (System.currentTimeMillis() - startTime);
                        // This is reached only when receiveReply returned without throwing, so
                        // only matching replies are counted.
                        this.successCount++;
                        this.totalTime += time;
                        if (time < this.minTime) {
                            this.minTime = time;
                        }
                        if (time > this.maxTime) {
                            this.maxTime = time;
                        }
                        if (this.showTimestamp) {
                            publishProgress("--- " + DateFormat.getDateTimeInstance().format(new Date()));
                        }
                        if (this.showAverage) {
                            // Times go into replyTimes only when averages are shown, and
                            // recentAverage is taken after the new time is added.
                            replyTimes.add(time);
                            publishProgress(i + " time=" + time + " ms" + ", avg=" + recentAverage() + " ms");
                        } else {
                            publishProgress(i + " time=" + time + " ms");
                        }
                    } catch (IOException | ErrnoException ioe) {
                        // A receive timeout arrives either as SocketTimeoutException or as
                        // ErrnoException with EAGAIN, from the poll or from SO_RCVTIMEO. Any other
                        // I/O failure, including a mismatched reply, is reported as a failed
                        // connection.
                        if (ioe instanceof SocketTimeoutException
                                || (ioe instanceof ErrnoException && ((ErrnoException) ioe).errno == OsConstants.EAGAIN)) {
                            publishProgress("connection timed out");
                        } else {
                            publishProgress("could not connect");
                        }
                    } finally {
                        // The socket is closed whether the echo was answered or not.
                        if (fd != null) {
                            try {
                                Os.close(fd);
                            } catch (ErrnoException ignored) {
                            }
                        }
                    }
                }
            } catch (UnknownHostException | ClassCastException e) {
                // No echo is sent in this case, but the summary below still runs.
                publishProgress(args[0] + " does not exist or is not an IPv6 address\n");
            }

            // The average is truncated: replies of 10 and 11 ms give 21/2 = 10.5, printed as 10.
            if (successCount > 0) {
                publishProgress("\nmin=" + minTime + " ms");
                publishProgress("avg=" + ((int) (((float) totalTime) / successCount)) + " ms");
                publishProgress("max=" + maxTime + " ms");
            }
            // The drop rate is a whole percent padded to three characters, so 3 replies out of 4
            // give "1/4 dropped:  25 %".
            publishProgress(String.format("%d/%d dropped: %3.0f",
                    pingCount - successCount, pingCount,
                    (pingCount - successCount) * 100.0d / pingCount)
                    + " %");

            TrackingEvent trackingEvent = new TrackingEvent("ping_ipv6");
            trackingEvent.putProperty(PingApplication.CD.VERSION, Build.VERSION.SDK);
            trackingEvent.putProperty(PingApplication.CD.FLAGS, ctx.getFlagString());
            eventBus.post(trackingEvent);
            SharedPreferences.Editor spe = prefs.edit();
            // The host is saved with a "6|" prefix, for example "6|::1".
            spe.putString("lastPingHost", "6|" + args[0]);
            spe.apply();
        } catch (Exception ex) {
            // Any other failure ends the run here, and its message is shown as an output line.
            Log.e("Ping & Net", "Ping6 problem: '" + args[0] + "': " + ex.getMessage());
            publishProgress(ex.getMessage());
        } finally {
            // This runs whether or not work failed, so the task stops receiving location updates
            // when it ends.
            if (lm != null) {
                lm.removeUpdates(this);
            }
        }
    }

    @Override
    public final void onProgressUpdate(final String... values) {
        // Output is skipped only when the task is cancelled and suppressSave is set.
        if (!isCancelled() || !this.suppressSave) {
            try {
                this.outputView.append(values[0] + "\n");
                // Only reply lines, which contain "time=", are tied to a location, and only while
                // longitude is below 500.
                if (longitude < 500.0d && values[0].contains("time=")) {
                    // The coordinates are printed on the first reply, and after that only when
                    // either one has moved more than 1e-6 from the last printed value.
                    if (!locationLogged || ((previousLongitude < 500.0d && Math.abs(previousLongitude - longitude) > 1.0E-6d) || (previousLatitude < 500.0d && Math.abs(previousLatitude - latitude) > 1.0E-6d))) {
                        this.outputView.append("--- lat: " + coordinateFormat.format(latitude) + ", long: " + coordinateFormat.format(longitude) + "\n");
                        locationLogged = true;
                        previousLongitude = longitude;
                        previousLatitude = latitude;
                    }
                    // For "3 time=12 ms, avg=11 ms" the text before " ms" is "3 time=12", and the
                    // part after "time=" leaves "12". The text before the first space, "3",
                    // becomes the point's sequence label.
                    String time = values[0].substring(0, values[0].indexOf(" ms"));
                    if (time.contains("time=")) {
                        time = time.substring(time.indexOf("time=") + 5);
                    }
                    geoPoints.add(new Point(values[0].substring(0, values[0].indexOf(" ")), latitude, longitude, time));
                }
                // The whole text is restyled after each line, unless memory is low.
                if (!lowMemory) {
                    outputView.setText(applyStyles(this.context, outputView.getText().toString()));
                }
                if (this.scrollView != null) {
                    // Scrolling is posted 100 ms later, so it runs after this update has returned
                    // and the appended text is in the view.
                    this.scrollView.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    }, 100L);
                }
                return;
            } catch (Exception e) {
                // Any failure while updating the view is logged and the line is dropped, so the
                // exception does not escape the update.
                ErrorLogger.log(e, new StringBuilder("Ping6Task.onProgressUpdate: "), "Ping & Net");
                return;
            }
        }
    }
}
