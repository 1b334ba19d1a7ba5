#!/usr/bin/env python3
"""DNS-over-HTTPS stand-in on loopback for SecureDNSTask (JSON form) and for the DohResolver of
DNSTask, DigTask and ReverseDNSTask (wire form, RFC 8484). Every question is handed on over UDP
to a DNS stand-in that this script starts itself: dnsmasq with dnsmasq.conf and records.hosts
(next to this file) on a free loopback port, stopped when this script ends.

Usage: doh_server.py WORKDIR ADDR:PORT [ADDR:PORT ...]
Makes in WORKDIR, unless an earlier start left them there (runs may share it, so that any of
them trusts any other's stand-in), a self-signed certificate (openssl) for the names of the
providers in R.array.secureDNSUrls (dns.google, cloudflare-dns.com, dns.quad9.net), 127.0.0.1
and each ADDR, and a PKCS12 trust store holding it (keytool, password "changeit"). Then prints,
once all listen:
    DOH <addr>:<port>        (one line per listening address)
    TRUSTSTORE <path>
and serves until killed (SIGTERM or SIGINT).

Requests (any path):
  GET ?dns=<base64url message>  or  POST application/dns-message   -> application/dns-message
  GET ?name=<name>&type=<number or mnemonic>[&cd=1]                 -> JSON as the public DoH
      JSON APIs give it: {"Status": rcode, "Question": [...], "Answer": [{"name", "type", "TTL",
      "data"}]}, "Answer" left out when there is none.
"""
import base64
import http.server
import ipaddress
import json
import os
import shutil
import signal
import socket
import socketserver
import ssl
import struct
import subprocess
import sys
import threading
import urllib.parse

TYPES = {"A": 1, "NS": 2, "CNAME": 5, "SOA": 6, "PTR": 12, "MX": 15, "TXT": 16, "AAAA": 28,
         "SRV": 33, "DS": 43, "DNSKEY": 48, "CAA": 257, "ANY": 255}
NAMES = ["dns.google", "cloudflare-dns.com", "dns.quad9.net"]
upstream = 53


def ask_upstream(message):
    with socket.socket(socket.AF_INET, socket.SOCK_DGRAM) as s:
        s.settimeout(3)
        s.sendto(message, ("127.0.0.1", upstream))
        return s.recv(65535)


def read_name(msg, pos):
    labels, jumped, end = [], False, pos
    while True:
        n = msg[pos]
        if n & 0xC0 == 0xC0:
            if not jumped:
                end = pos + 2
            pos, jumped = ((n & 0x3F) << 8) | msg[pos + 1], True
        elif n == 0:
            if not jumped:
                end = pos + 1
            return ".".join(labels) + ".", end
        else:
            labels.append(msg[pos + 1:pos + 1 + n].decode("ascii", "replace"))
            pos += 1 + n


def rdata_text(msg, rtype, start, length):
    rd = msg[start:start + length]
    if rtype == 1:
        return str(ipaddress.IPv4Address(rd))
    if rtype == 28:
        return str(ipaddress.IPv6Address(rd))
    if rtype in (2, 5, 12):
        return read_name(msg, start)[0]
    if rtype == 15:
        return "%d %s" % (struct.unpack(">H", rd[:2])[0], read_name(msg, start + 2)[0])
    if rtype == 16:
        parts, i = [], 0
        while i < len(rd):
            parts.append(rd[i + 1:i + 1 + rd[i]].decode("utf-8", "replace"))
            i += 1 + rd[i]
        return "".join(parts)
    if rtype == 6:
        mname, p = read_name(msg, start)
        rname, p = read_name(msg, p)
        return "%s %s %d %d %d %d %d" % ((mname, rname) + struct.unpack(">5I", msg[p:p + 20]))
    return rd.hex()


def json_answer(name, rtype, cd):
    qname = b"".join(bytes([len(p)]) + p.encode("idna") for p in name.rstrip(".").split(".") if p)
    flags = 0x0100 | (0x0010 if cd else 0)
    query = struct.pack(">HHHHHH", 0x2b2b, flags, 1, 0, 0, 0) + qname + b"\0" + struct.pack(">HH", rtype, 1)
    msg = ask_upstream(query)
    rflags, qd, an = struct.unpack(">HHH", msg[2:8])
    pos = 12
    for _ in range(qd):
        pos = read_name(msg, pos)[1] + 4
    answers = []
    for _ in range(an):
        rname, pos = read_name(msg, pos)
        t, _cls, ttl, rdlen = struct.unpack(">HHIH", msg[pos:pos + 10])
        pos += 10
        answers.append({"name": rname, "type": t, "TTL": ttl, "data": rdata_text(msg, t, pos, rdlen)})
        pos += rdlen
    out = {"Status": rflags & 0xF, "TC": False, "RD": True, "RA": bool(rflags & 0x80), "AD": False,
           "CD": bool(cd), "Question": [{"name": name.rstrip(".") + ".", "type": rtype}]}
    if answers:
        out["Answer"] = answers
    return out


class Handler(http.server.BaseHTTPRequestHandler):
    server_version = "DoHStandIn/1.0"
    protocol_version = "HTTP/1.1"

    def reply(self, code, body, ctype):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        q = urllib.parse.parse_qs(urllib.parse.urlsplit(self.path).query)
        try:
            if "dns" in q:
                data = q["dns"][0]
                wire = base64.urlsafe_b64decode(data + "=" * (-len(data) % 4))
                self.reply(200, ask_upstream(wire), "application/dns-message")
            elif "name" in q:
                t = q.get("type", ["A"])[0]
                rtype = int(t) if t.isdigit() else TYPES.get(t.upper(), 1)
                body = json.dumps(json_answer(q["name"][0], rtype, q.get("cd", ["0"])[0] in ("1", "true")))
                self.reply(200, body.encode(), "application/dns-json")
            else:
                self.reply(400, b"missing dns or name parameter\n", "text/plain")
        except (OSError, ValueError, IndexError) as e:
            self.reply(502, ("upstream problem: %s\n" % e).encode(), "text/plain")

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", "0")))
        try:
            self.reply(200, ask_upstream(body), "application/dns-message")
        except OSError as e:
            self.reply(502, ("upstream problem: %s\n" % e).encode(), "text/plain")

    def log_message(self, fmt, *args):
        sys.stderr.write("doh: " + (fmt % args) + "\n")


class Server(socketserver.ThreadingMixIn, http.server.HTTPServer):
    daemon_threads = True
    allow_reuse_address = True


def make_cert(workdir, addrs):
    key, cert = os.path.join(workdir, "doh.key"), os.path.join(workdir, "doh.crt")
    store = os.path.join(workdir, "doh-truststore.p12")
    if os.path.exists(store):
        return key, cert, store
    # made aside and renamed into place, so that runs starting together agree on one certificate
    tmp = "%s.%d" % (workdir, os.getpid())
    os.makedirs(tmp, exist_ok=True)
    tkey, tcert, tstore = (os.path.join(tmp, os.path.basename(f)) for f in (key, cert, store))
    san = ",".join(["DNS:" + n for n in NAMES] + ["IP:" + a for a in sorted(set(["127.0.0.1"] + addrs))])
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", tkey, "-out", tcert,
                    "-days", "3650", "-subj", "/CN=dns.google", "-addext", "subjectAltName=" + san],
                   check=True, capture_output=True)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "doh", "-file", tcert, "-keystore", tstore,
                    "-storetype", "PKCS12", "-storepass", "changeit"], check=True, capture_output=True)
    try:
        os.rename(tmp, workdir)
    except OSError:  # another run was first
        shutil.rmtree(tmp, ignore_errors=True)
    return key, cert, store


def start_dnsmasq():
    global upstream
    with socket.socket(socket.AF_INET, socket.SOCK_DGRAM) as s:
        s.bind(("127.0.0.1", 0))
        upstream = s.getsockname()[1]
    here = os.path.dirname(os.path.abspath(__file__))
    # not --no-daemon: in that debug mode TCP is answered in the main process (see dnsmasq.conf)
    return subprocess.Popen(["dnsmasq", "--keep-in-foreground", "--log-facility=-", "--pid-file=",
                             "--conf-file=" + os.path.join(here, "dnsmasq.conf"), "--port=%d" % upstream,
                             "--addn-hosts=" + os.path.join(here, "records.hosts")])


def main():
    workdir = sys.argv[1].rstrip("/")
    listens = [a.rsplit(":", 1) for a in sys.argv[2:]]
    key, cert, store = make_cert(workdir, [a for a, _ in listens])
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    servers = []
    for addr, port in listens:
        server = Server((addr, int(port)), Handler)
        server.socket = ctx.wrap_socket(server.socket, server_side=True)
        servers.append(server)
    dnsmasq = start_dnsmasq()
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    try:
        for server in servers:
            threading.Thread(target=server.serve_forever, daemon=True).start()
            print("DOH %s:%d" % server.server_address[:2], flush=True)
        print("TRUSTSTORE " + store, flush=True)
        threading.Event().wait()
    finally:
        dnsmasq.terminate()


if __name__ == "__main__":
    main()
