#!/usr/bin/env python3
"""Domains-on-an-IP stand-in on loopback for PingApplication.lookupDomains (reverse DNS with
"Show domains on the same IP"). The app is pointed at it with the preference
nvp-domains_url = http://127.0.0.1:<port>/v1/domains/ip/

Usage: domains_server.py [PORT]   (0 or nothing: a free port). Prints "DOMAINS <port>" once it
listens, then serves until killed.

GET /v1/domains/ip/<address> answers from TABLE below as
    {"ip": "<address>", "records": [{"hostname": "...", "last_seen": "yyyy-MM-dd"}, ...]}
with each date that many days before today, so the app's 180-day window has entries on both
sides; an address not in the table gets an empty "records" list.
"""
import datetime
import http.server
import json
import socketserver
import sys

# address -> [(domain, days since last seen)]
TABLE = {
    "192.0.2.10": [("host1.pingnet.test", 2), ("www.pingnet.test", 40), ("shop.pingnet.test", 179),
                   ("old.pingnet.test", 181), ("gone.pingnet.test", 900)],
    "192.0.2.25": [("mail.pingnet.test", 1)],
}


class Handler(http.server.BaseHTTPRequestHandler):
    server_version = "DomainsStandIn/1.0"

    def do_GET(self):
        prefix = "/v1/domains/ip/"
        if not self.path.startswith(prefix):
            self.send_error(404)
            return
        ip = self.path[len(prefix):].split("?")[0]
        today = datetime.date.today()
        records = [{"hostname": d, "last_seen": (today - datetime.timedelta(days=n)).isoformat()}
                   for d, n in TABLE.get(ip, [])]
        body = json.dumps({"ip": ip, "records": records}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        sys.stderr.write("domains: " + (fmt % args) + "\n")


class Server(socketserver.ThreadingMixIn, http.server.HTTPServer):
    daemon_threads = True


if __name__ == "__main__":
    server = Server(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print("DOMAINS %d" % server.server_address[1], flush=True)
    server.serve_forever()
