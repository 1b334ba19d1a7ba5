#!/usr/bin/env python3
"""Whois stand-in (RFC 3912) for WhoisTask: answers on a loopback TCP port from a records file.

Usage: whois_server.py RECORDS [PORT]   (PORT 0 or missing: any free port)
Prints "PORT <n>" on stdout once listening. Point the app at it with the preference
nvp-whois_server = "127.0.0.1:<n>" (prefs file "PingPrefs").

Records file: blocks that start with a line "@@ <query>" (case-insensitive); the lines up to the
next "@@" line are the answer. A query with no block gets 'No match for "<query>".'.
"""
import socketserver
import sys


def load(path):
    records, key, lines = {}, None, []
    with open(path, encoding="utf-8") as f:
        for line in f:
            if line.startswith("@@"):
                if key is not None:
                    records[key] = "".join(lines)
                key, lines = line[2:].strip().lower(), []
            elif key is not None:
                lines.append(line)
    if key is not None:
        records[key] = "".join(lines)
    return records


class Handler(socketserver.StreamRequestHandler):
    timeout = 10

    def handle(self):
        query = self.rfile.readline(1024).decode("utf-8", "replace").strip()
        answer = self.server.records.get(query.lower(), 'No match for "%s".\n' % query)
        self.wfile.write(answer.replace("\n", "\r\n").encode("utf-8"))


class Server(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True


def main():
    port = int(sys.argv[2]) if len(sys.argv) > 2 else 0
    server = Server(("127.0.0.1", port), Handler)
    server.records = load(sys.argv[1])
    print("PORT %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
