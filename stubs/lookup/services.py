#!/usr/bin/env python3
"""Stand-ins for the lookup services of RDAPTask, SpamCheckTask, IsUpTask, GeoLookupTask and
UpdateTask (Python 3 stdlib, loopback only). Each service answers from its own data file in this
directory.

Usage: services.py ADDRESS WORKDIR [HTTP_PORT]
  Makes (once, in WORKDIR) a self-signed certificate for the fixed host names below with openssl,
  and a PKCS12 trust store holding it (password "changeit") with keytool, for
  -Djavax.net.ssl.trustStore. Serves HTTPS on ADDRESS:443 and HTTP on ADDRESS:HTTP_PORT
  (default 8006), prints "READY <truststore>" once both listen, and serves until killed.

HTTPS, by the Host the app asks for (names the code fixes; ../hosts maps them to 127.0.6.x):
  rdap.org, rdap.denic.de, rdap.verisign.com, rdap.db.ripe.net, and the other RDAP bootstrap
      hosts: .../domain/NAME, .../ip/ADDRESS, .../autnum/NUMBER       from rdap.json
  geo.example.net       /geo?ip=HOST      plain text                  from geo.json
  settings.example.net  /update?a=&v=&f=  the remote settings reply  from settings.txt
HTTP (reached through the nvp- settings, e.g. nvp-spam_forum_api = http://ADDRESS:PORT/sfs/api?json&ip=):
  /sfs/api?json&ip=IP                  Stop Forum Spam style JSON    from stopforumspam.json
  /abuseipdb/api/v2/check?...&ipAddress=IP  AbuseIPDB style JSON     from abuseipdb.json
  /isup/HOST                           {"isDown": ...}               from isup.json
  /ipapi/json/HOST                     ip-api style JSON             from geo.json
The Spamhaus zone (zen.spamhaus.org) is in the DNS stand-in: ../dns/records.hosts, dnsmasq.conf.
"""
import http.server
import json
import os
import socketserver
import ssl
import subprocess
import sys
import threading
import urllib.parse

HERE = os.path.dirname(os.path.abspath(__file__))
NAMES = ["rdap.org", "rdap.denic.de", "rdap.verisign.com", "rdap.db.ripe.net", "rdap.arin.net",
         "rdap.apnic.net", "rdap.nominet.uk", "rdap.publicinterestregistry.org",
         "pubapi.registry.google", "geo.example.net", "settings.example.net"]


def load(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return f.read() if name.endswith(".txt") else json.load(f)


class Handler(http.server.BaseHTTPRequestHandler):
    server_version = "LookupStandIn/1.0"
    timeout = 5

    def log_message(self, fmt, *args):
        pass

    def answer(self, code, body, ctype="application/json"):
        data = (body if isinstance(body, str) else json.dumps(body)).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        query = urllib.parse.parse_qs(url.query, keep_blank_values=True)
        host = (self.headers.get("Host") or "").split(":")[0]
        path = url.path
        if self.server.tls:
            if host == "geo.example.net" and path == "/geo":
                geo = load("geo.json").get(query.get("ip", [""])[0])
                return self.answer(200, geo["city"] + ", " + geo["country"] if geo else "unknown", "text/plain")
            if host == "settings.example.net" and path == "/update":
                return self.answer(200, load("settings.txt").strip(), "text/plain")
            for kind in ("domain/", "ip/", "autnum/"):
                if kind in path:
                    key = kind + path.split(kind, 1)[1].lower()
                    record = load("rdap.json").get(key)
                    if record:
                        return self.answer(200, record, "application/rdap+json")
                    return self.answer(404, {"errorCode": 404, "title": "Not Found",
                                             "description": ["No record for " + key]}, "application/rdap+json")
        else:
            if path == "/sfs/api":
                ip = query.get("ip", [""])[0]
                entry = load("stopforumspam.json").get(ip, {"appears": 0, "frequency": 0})
                return self.answer(200, {"success": 1, "ip": dict(entry, value=ip)})
            if path == "/abuseipdb/api/v2/check":
                if not self.headers.get("Key"):
                    return self.answer(401, {"errors": [{"detail": "Authentication failed.", "status": 401}]})
                ip = query.get("ipAddress", [""])[0]
                entry = load("abuseipdb.json").get(ip, {"abuseConfidenceScore": 0, "totalReports": 0,
                                                        "numDistinctUsers": 0, "reports": []})
                return self.answer(200, {"data": dict(entry, ipAddress=ip, isPublic=True)})
            if path.startswith("/isup/"):
                name = path[len("/isup/"):]
                entry = load("isup.json").get(name)
                if entry is None:
                    return self.answer(404, {"error": "unknown host " + name})
                return self.answer(200, dict(entry, host=name))
            if path.startswith("/ipapi/json/"):
                name = path[len("/ipapi/json/"):]
                geo = load("geo.json").get(name)
                if geo is None:
                    return self.answer(200, {"status": "fail", "message": "reserved range", "query": name})
                return self.answer(200, dict(geo, status="success", query=name))
        self.answer(404, {"error": "no such service"})


class Server(socketserver.ThreadingMixIn, http.server.HTTPServer):
    daemon_threads = True
    allow_reuse_address = True


def make_cert(workdir, address):
    cert, key = os.path.join(workdir, "lookup.pem"), os.path.join(workdir, "lookup.key")
    store = os.path.join(workdir, "lookup-truststore.p12")
    if not os.path.exists(store):
        os.makedirs(workdir, exist_ok=True)
        san = ",".join(["DNS:" + n for n in NAMES] + ["IP:" + address])
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
                        "-subj", "/CN=lookup stand-in", "-addext", "subjectAltName=" + san,
                        "-keyout", key, "-out", cert], check=True, capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "lookup", "-file", cert,
                        "-keystore", store + ".tmp", "-storetype", "PKCS12", "-storepass", "changeit"],
                       check=True, capture_output=True)
        os.replace(store + ".tmp", store)
    return cert, key, store


def main():
    address, workdir = sys.argv[1], sys.argv[2]
    http_port = int(sys.argv[3]) if len(sys.argv) > 3 else 8006
    cert, key, store = make_cert(workdir, address)
    https = Server((address, 443), Handler)
    https.tls = True
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    https.socket = context.wrap_socket(https.socket, server_side=True)
    plain = Server((address, http_port), Handler)
    plain.tls = False
    for server in (https, plain):
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print("READY " + store, flush=True)
    threading.Event().wait()


if __name__ == "__main__":
    main()
