#!/usr/bin/env python3
"""Stand-in for the traceroute country-code service (R.string.geoLookupServer).

GET <any path>?ip=a,b,c answers text/plain "CC|CC|CC": one two-letter country code per address,
in the order asked, from the small table of address ranges below; "??" for an address the table
does not hold. Listens on 127.0.0.1 only. Usage: geo_lookup.py [port]  (0 or none: a free port);
prints "PORT <n>" on stdout once it listens. Point the app at it with the preference
nvp-geoLookupServer = http://127.0.0.1:<n>/geo (prefs file PingPrefs).
"""
import ipaddress
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

RANGES = [
    ("192.0.2.0/24", "US"),
    ("198.51.100.0/24", "DE"),
    ("203.0.113.0/24", "JP"),
    ("100.64.0.0/10", "NL"),
    ("2001:db8::/32", "FR"),
]
TABLE = [(ipaddress.ip_network(net), cc) for net, cc in RANGES]


def country(address):
    try:
        ip = ipaddress.ip_address(address.strip())
    except ValueError:
        return "??"
    for net, cc in TABLE:
        if ip.version == net.version and ip in net:
            return cc
    return "??"


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        query = parse_qs(urlparse(self.path).query, keep_blank_values=True)
        ips = ",".join(query.get("ip", [""]))
        body = "|".join(country(a) for a in ips.split(",")) if ips else ""
        data = body.encode("ascii")
        self.send_response(200)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        sys.stderr.write("geo_lookup: " + (fmt % args) + "\n")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 0
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("PORT %d" % server.server_address[1], flush=True)
    server.serve_forever()
