/*
 * Does the multicast DNS work in Java over plain UDP sockets with dnsjava, rather than through the
 * system daemon. start() gives each operation its own socket with a 200 ms receive timeout and a
 * daemon thread. run() then keeps only records that asked() and isNew() accept, and answered()
 * posts the callbacks to the main looper.
 */
package com.github.druk.dnssd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for druk's dnssd (not served): browse, resolve and record queries over multicast DNS
 * (RFC 6762/6763), done here with dnsjava's wire format. Each operation has its own thread and
 * socket: it sends its question to the mDNS group (224.0.0.251:5353, or the address and port in
 * the system properties dnssd.mdns.address and dnssd.mdns.port), repeating it after 1, 2, 4, 8 s,
 * takes the answers responders send back to its port (one-shot "legacy unicast" queries) and
 * hands each new one to its listener on the main thread, as the library does, until stopped.
 */
public abstract class DNSSD {
    public static final int UNKNOWN_ERROR = -65537;
    public static final String DOMAIN = "local.";
    public static final String SERVICE_TYPES = "_services._dns-sd._udp";

    final Handler handler = new Handler(Looper.getMainLooper());
    final Set<Operation> running = ConcurrentHashMap.newKeySet();

    protected DNSSD(Context context) {
    }

    /**
     * Browses a service type such as "_http._tcp" in "local.". For the meta type
     * "_services._dns-sd._udp" each type found comes as serviceName "_http", regType
     * "_tcp.local." and domain ".", as from the daemon.
     */
    public DNSSDService browse(String regType, final BrowseListener listener) throws DNSSDException {
        String type = regType.endsWith(".") ? regType.substring(0, regType.length() - 1) : regType;
        if (type.endsWith(".local")) type = type.substring(0, type.length() - ".local".length());
        final boolean meta = type.equals(SERVICE_TYPES);
        final String browsed = type + ".";
        return start(new Operation(name(type + "." + DOMAIN), DClass.IN, Type.PTR) {
            @Override
            void answered(List<Record> records) {
                for (Record r : records) {
                    if (!(r instanceof PTRRecord) || !isNew(r)) continue;
                    Name target = ((PTRRecord) r).getTarget();
                    final String serviceName = label(target, 0);
                    String rest = new Name(target, 1).toString();
                    final String type = meta ? rest : browsed;
                    final String domain = meta ? "." : DOMAIN;
                    final Operation op = this;
                    // Flags and interface index are always 0 here, and serviceLost is never
                    // called, so a service that leaves is not reported, unlike the daemon-backed
                    // library.
                    post(() -> listener.serviceFound(op, 0, 0, serviceName, type, domain));
                }
            }

            @Override
            void failed(int errorCode) {
                post(() -> listener.operationFailed(this, errorCode));
            }
        });
    }

    /** Resolves an instance found by browse to its host name, port and TXT record. */
    public DNSSDService resolve(int flags, final int ifIndex, String serviceName, String regType, String domain,
                                final ResolveListener listener) throws DNSSDException {
        String escaped = serviceName.replace("\\", "\\\\").replace(".", "\\.");
        final Name fullName = name(escaped + "." + regType + (regType.endsWith(".") ? "" : ".") + domain);
        // The flags argument is ignored here; the library passes it on to the daemon.
        return start(new Operation(fullName, DClass.IN, Type.SRV, Type.TXT) {
            final Map<String, String> txt = new HashMap<>();

            @Override
            void answered(List<Record> records) {
                for (Record r : records) {
                    if (r instanceof TXTRecord) {
                        for (Object s : ((TXTRecord) r).getStrings()) {
                            String entry = s.toString();
                            int eq = entry.indexOf('=');
                            if (eq < 0) txt.put(entry, null);
                            else txt.put(entry.substring(0, eq), entry.substring(eq + 1));
                        }
                    }
                }
                for (Record r : records) {
                    if (!(r instanceof SRVRecord) || !isNew(r)) continue;
                    final SRVRecord srv = (SRVRecord) r;
                    final Map<String, String> txtRecord = new HashMap<>(txt);
                    final Operation op = this;
                    post(() -> listener.serviceResolved(op, 0, ifIndex, fullName.toString(),
                            srv.getTarget().toString(), srv.getPort(), txtRecord));
                }
            }

            @Override
            void failed(int errorCode) {
                post(() -> listener.operationFailed(this, errorCode));
            }
        });
    }

    /** Queries the records of one type and class of a name, e.g. A (1) or AAAA (28) of a host. */
    public DNSSDService queryRecord(int flags, final int ifIndex, String fullName, int rrtype, int rrclass,
                                    final QueryListener listener) throws DNSSDException {
        // The flags argument is ignored here too; only name, class and type shape the question.
        return start(new Operation(name(fullName.endsWith(".") ? fullName : fullName + "."), rrclass, rrtype) {
            @Override
            void answered(List<Record> records) {
                for (Record r : records) {
                    if (!isNew(r)) continue;
                    final Record rec = r;
                    final Operation op = this;
                    post(() -> listener.queryAnswered(op, 0, ifIndex, rec.getName().toString(), rec.getType(),
                            rec.getDClass() & 0x7fff, rec.rdataToWireCanonical(), (int) rec.getTTL()));
                }
            }

            @Override
            void failed(int errorCode) {
                post(() -> listener.operationFailed(this, errorCode));
            }
        });
    }

    /** Ends every operation still running. */
    public void onServiceStopped() {
        for (Operation op : running) {
            op.stop();
        }
    }

    static Name name(String text) throws DNSSDException {
        try {
            return Name.fromString(text, Name.root);
        } catch (TextParseException e) {
            throw new DNSSDException(UNKNOWN_ERROR, "bad name " + text + ": " + e.getMessage());
        }
    }

    static String label(Name name, int n) {
        byte[] label = name.getLabel(n);
        return new String(label, 1, label[0] & 0xff, StandardCharsets.UTF_8);
    }

    void post(Runnable callback) {
        handler.post(callback);
    }

    DNSSDService start(Operation op) throws DNSSDException {
        try {
            op.socket = new DatagramSocket();
            op.socket.setSoTimeout(200);
            op.group = InetAddress.getByName(System.getProperty("dnssd.mdns.address", "224.0.0.251"));
            op.port = Integer.parseInt(System.getProperty("dnssd.mdns.port", "5353"));
        } catch (IOException | NumberFormatException e) {
            if (op.socket != null) op.socket.close();
            throw new DNSSDException(UNKNOWN_ERROR, e.getMessage());
        }
        running.add(op);
        Thread thread = new Thread(op, "mDNS " + op.question);
        thread.setDaemon(true);
        thread.start();
        return op;
    }

    abstract class Operation implements DNSSDService, Runnable {
        final Name question;
        final int dclass;
        final int[] types;
        final Set<String> seen = ConcurrentHashMap.newKeySet();
        DatagramSocket socket;
        InetAddress group;
        int port;
        volatile boolean stopped;

        Operation(Name question, int dclass, int... types) {
            this.question = question;
            this.dclass = dclass;
            this.types = types;
        }

        /** The records of a reply that answer this question (answer and additional sections). */
        abstract void answered(List<Record> records);

        abstract void failed(int errorCode);

        boolean isNew(Record r) {
            return seen.add(r.toString());
        }

        boolean asked(Record r) {
            if (!r.getName().equals(question) || (r.getDClass() & 0x7fff) != dclass) return false;
            for (int type : types) {
                if (r.getType() == type) return true;
            }
            return false;
        }

        @Override
        public void run() {
            long next = 0;
            long interval = 1000;
            byte[] buffer = new byte[9000];
            try {
                while (!stopped) {
                    long now = System.currentTimeMillis();
                    if (now >= next) {
                        Message query = new Message();
                        for (int type : types) {
                            query.addRecord(Record.newRecord(question, type, dclass), Section.QUESTION);
                        }
                        byte[] wire = query.toWire();
                        socket.send(new DatagramPacket(wire, wire.length, group, port));
                        next = now + interval;
                        interval = Math.min(interval * 2, 60000);
                    }
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                    } catch (SocketTimeoutException e) {
                        continue;
                    }
                    Message reply;
                    try {
                        reply = new Message(java.util.Arrays.copyOf(packet.getData(), packet.getLength()));
                    } catch (IOException e) {
                        continue; // not a DNS message
                    }
                    if (!reply.getHeader().getFlag(Flags.QR)) continue;
                    List<Record> records = new java.util.ArrayList<>();
                    for (int section : new int[]{Section.ANSWER, Section.ADDITIONAL}) {
                        for (Record r : reply.getSection(section)) {
                            if (asked(r)) records.add(r);
                        }
                    }
                    if (!records.isEmpty() && !stopped) answered(records);
                }
            } catch (IOException e) {
                if (!stopped) failed(UNKNOWN_ERROR);
            } finally {
                socket.close();
                running.remove(this);
            }
        }

        @Override
        public void stop() {
            stopped = true;
        }
    }
}
