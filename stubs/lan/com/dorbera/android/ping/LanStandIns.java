package com.dorbera.android.ping;

import com.sun.net.httpserver.HttpServer;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-ins for the LAN tools' outside parts, all on loopback, started by the tests:
 * an HTTP service answering with the address the request came from (the external-address
 * service, nvp-host_lookup_url);
 * a MAC-vendor service answering from the IEEE OUI list (Debian's ieee-data; nvp-lookupMacUrl);
 * a NetBIOS name responder (node status, UDP 137); a multicast DNS responder announcing DNS-SD
 * services; an SSDP responder with its device description (only where multicast stays on this
 * machine, see multicastStaysHere); a listener that receives and decodes magic packets.
 */
final class LanStandIns {
    private LanStandIns() {
    }

    /**
     * True inside a network namespace of the run's own (stubs/lan_netns.sh) whose only way out
     * for multicast is loopback: a 224.0.0.0/4 route on lo and no default route.
     */
    static boolean multicastStaysHere() throws IOException {
        boolean loRoute = false;
        for (String line : Files.readAllLines(Paths.get("/proc/net/route"))) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 8 || f[0].equals("Iface")) continue;
            if (f[1].equals("00000000")) return false;
            if (f[0].equals("lo") && f[1].equals("000000E0") && f[7].equals("000000F0")) loRoute = true;
        }
        return loRoute;
    }

    /**
     * An HTTP server on ip answering every GET with the given text or, where that is null (the
     * external-address service), with the address the request came from.
     */
    static HttpServer text(String ip, String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(ip, 0), 0);
        server.createContext("/", exchange -> {
            String text = body != null ? body : exchange.getRemoteAddress().getAddress().getHostAddress();
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", text.startsWith("<") ? "text/xml" : "text/plain");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    /**
     * The MAC-vendor service: GET ?registry=MAC&text=001A2B answers with the organization, city
     * and country of that OUI in /usr/share/ieee-data/oui.txt, as JSON, or an empty hit list.
     */
    static HttpServer macVendors() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String oui = query.replaceAll(".*text=([0-9A-Fa-f]{6}).*", "$1").toUpperCase();
            String hit = "";
            try (BufferedReader in = new BufferedReader(new FileReader("/usr/share/ieee-data/oui.txt"))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.startsWith(oui + " ")) {
                        String org = line.substring(line.indexOf("\t")).trim();
                        List<String> address = new ArrayList<>();
                        while ((line = in.readLine()) != null && !line.trim().isEmpty()) address.add(line.trim());
                        String country = address.isEmpty() ? "" : address.get(address.size() - 1);
                        String city = address.size() > 1 ? address.get(address.size() - 2) : "";
                        hit = "{\"organizationName\":\"" + org + "\",\"city\":\"" + city + "\",\"country\":\"" + country + "\"}";
                        break;
                    }
                }
            }
            byte[] bytes = ("{\"data\":{\"hits\":[" + hit + "]}}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    /** Runs a receive loop on its own thread until closed. */
    abstract static class Responder implements Closeable, Runnable {
        final DatagramSocket socket;
        final Thread thread = new Thread(this, getClass().getSimpleName());

        Responder(DatagramSocket socket) throws IOException {
            this.socket = socket;
            socket.setSoTimeout(200);
            thread.setDaemon(true);
        }

        Responder begin() {
            thread.start();
            return this;
        }

        abstract void received(DatagramPacket packet) throws IOException;

        @Override
        public void run() {
            byte[] buffer = new byte[9000];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                    received(packet);
                } catch (SocketTimeoutException e) {
                    // check for close
                } catch (IOException e) {
                    if (!socket.isClosed()) e.printStackTrace();
                }
            }
        }

        @Override
        public void close() {
            socket.close();
        }
    }

    /**
     * NetBIOS name service on ip:137 answering node status queries (RFC 1002 4.2.18) with a
     * unique workstation name, a group name and a unit id (MAC).
     */
    static Responder netbios(String ip, String name, String group) throws IOException {
        return new Responder(new DatagramSocket(new InetSocketAddress(ip, 137))) {
            @Override
            void received(DatagramPacket packet) throws IOException {
                byte[] q = Arrays.copyOf(packet.getData(), packet.getLength());
                int end = 12;
                while (q[end] != 0) end += (q[end] & 0xff) + 1;
                end++;
                if (((q[end] & 0xff) << 8 | (q[end + 1] & 0xff)) != 0x21) return; // NBSTAT only
                byte[] qname = Arrays.copyOfRange(q, 12, end);
                byte[][] names = {entry(name, 0x00, 0x04), entry(group, 0x00, 0x84), entry(name, 0x20, 0x04)};
                int rdLength = 1 + names.length * 18 + 46;
                byte[] r = new byte[12 + qname.length + 10 + rdLength];
                r[0] = q[0];
                r[1] = q[1];
                r[2] = (byte) 0x84; // response, authoritative
                r[7] = 1; // one answer
                System.arraycopy(qname, 0, r, 12, qname.length);
                int i = 12 + qname.length;
                r[i + 1] = 0x21; // NBSTAT
                r[i + 3] = 0x01; // IN
                r[i + 8] = (byte) (rdLength >> 8);
                r[i + 9] = (byte) rdLength;
                i += 10;
                r[i++] = (byte) names.length;
                for (byte[] n : names) {
                    System.arraycopy(n, 0, r, i, 18);
                    i += 18;
                }
                byte[] mac = {0x00, 0x22, 0x72, 0x01, 0x02, 0x03};
                System.arraycopy(mac, 0, r, i, 6);
                socket.send(new DatagramPacket(r, r.length, packet.getSocketAddress()));
            }

            byte[] entry(String text, int suffix, int flags) {
                byte[] e = new byte[18];
                Arrays.fill(e, 0, 15, (byte) ' ');
                byte[] t = text.getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(t, 0, e, 0, Math.min(15, t.length));
                e[15] = (byte) suffix;
                e[16] = (byte) flags;
                return e;
            }
        }.begin();
    }

    /**
     * Multicast DNS responder: "Test Printer" offering _http._tcp (port 80) and _ipp._tcp (631)
     * on printer-local.local at hostAddress. It answers each query to the port it came from
     * (RFC 6762 6.7). With multicast it listens on 224.0.0.251:5353 on loopback, otherwise on
     * 127.0.0.1.
     */
    static Responder mdns(boolean multicast, String hostAddress) throws IOException {
        DatagramSocket socket;
        if (multicast) {
            MulticastSocket m = new MulticastSocket(5353);
            m.joinGroup(new InetSocketAddress("224.0.0.251", 5353), NetworkInterface.getByName("lo"));
            socket = m;
        } else {
            socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        }
        Name services = Name.fromString("_services._dns-sd._udp.local.");
        Name host = Name.fromString("printer-local.local.");
        List<Record> records = new ArrayList<>();
        for (String type : new String[]{"_http._tcp.local.", "_ipp._tcp.local."}) {
            Name typeName = Name.fromString(type);
            Name instance = Name.fromString("Test\\032Printer." + type);
            records.add(new PTRRecord(services, DClass.IN, 120, typeName));
            records.add(new PTRRecord(typeName, DClass.IN, 120, instance));
            records.add(new SRVRecord(instance, DClass.IN, 120, 0, 0, type.startsWith("_http") ? 80 : 631, host));
            records.add(new TXTRecord(instance, DClass.IN, 120, "path=/"));
        }
        records.add(new ARecord(host, DClass.IN, 120, InetAddress.getByName(hostAddress)));
        return new Responder(socket) {
            @Override
            void received(DatagramPacket packet) throws IOException {
                Message query = new Message(Arrays.copyOf(packet.getData(), packet.getLength()));
                if (query.getHeader().getFlag(Flags.QR)) return;
                Message reply = new Message(query.getHeader().getID());
                reply.getHeader().setFlag(Flags.QR);
                reply.getHeader().setFlag(Flags.AA);
                for (Record question : query.getSection(Section.QUESTION)) {
                    reply.addRecord(question, Section.QUESTION);
                    for (Record r : records) {
                        if (r.getName().equals(question.getName()) && r.getType() == question.getType()) {
                            reply.addRecord(r, Section.ANSWER);
                        }
                    }
                }
                if (reply.getSection(Section.ANSWER).isEmpty()) return;
                byte[] wire = reply.toWire();
                DatagramSocket out = socket;
                out.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
            }
        }.begin();
    }

    /**
     * SSDP responder for a media server at deviceAddress: answers M-SEARCH on
     * 239.255.255.250:1900 (joined on loopback) from deviceAddress, with a LOCATION pointing at
     * its description, served over HTTP from deviceAddress.
     */
    static Responder ssdp(String deviceAddress) throws IOException {
        HttpServer description = text(deviceAddress, "<?xml version=\"1.0\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "<device><deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType>\n"
                + "<friendlyName>Test Media Server</friendlyName><manufacturer>Stand-in</manufacturer>\n"
                + "<modelName>MS-1</modelName><UDN>uuid:2fac1234-31f8-11b4-a222-08002b34c003</UDN></device></root>\n");
        MulticastSocket listen = new MulticastSocket(new InetSocketAddress(InetAddress.getByName("239.255.255.250"), 1900));
        listen.joinGroup(new InetSocketAddress("239.255.255.250", 1900), NetworkInterface.getByName("lo"));
        DatagramSocket reply = new DatagramSocket(new InetSocketAddress(deviceAddress, 0));
        String location = url(description, "/description.xml");
        return new Responder(listen) {
            @Override
            void received(DatagramPacket packet) throws IOException {
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                if (!request.startsWith("M-SEARCH")) return;
                byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location
                        + "\r\nSERVER: Linux/6.1 UPnP/1.0 Stand-in/1.0\r\nST: upnp:rootdevice\r\n"
                        + "USN: uuid:2fac1234-31f8-11b4-a222-08002b34c003::upnp:rootdevice\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII);
                reply.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            }

            @Override
            public void close() {
                super.close();
                reply.close();
                description.stop(0);
            }
        }.begin();
    }

    /** Receives one magic packet on 127.0.0.1 and returns its bytes. */
    static final class WolListener implements Closeable {
        final DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));

        WolListener() throws IOException {
        }

        byte[] receive(int millis) throws IOException {
            socket.setSoTimeout(millis);
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            socket.receive(packet);
            return Arrays.copyOf(packet.getData(), packet.getLength());
        }

        /** The MAC a magic packet wakes, or null if it is not one: 6 x 0xff, then 16 x the MAC. */
        static String decode(byte[] p) {
            if (p.length != 102) return null;
            for (int i = 0; i < 6; i++) if (p[i] != (byte) 0xff) return null;
            for (int i = 6; i < 102; i++) if (p[i] != p[6 + (i - 6) % 6]) return null;
            StringBuilder mac = new StringBuilder();
            for (int i = 6; i < 12; i++) mac.append(i > 6 ? ":" : "").append(String.format("%02x", p[i]));
            return mac.toString();
        }

        @Override
        public void close() {
            socket.close();
        }
    }
}
