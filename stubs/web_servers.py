#!/usr/bin/env python3
"""HTTP and HTTPS stand-ins on loopback for HttpTask, WebPageDialog and SslScanTask.

Usage: web_servers.py [--tls12-only] [WORKDIR]
Makes a self-signed certificate for localhost/127.0.0.1 with openssl in WORKDIR (a new temp dir
by default) and, when keytool is on the PATH, a PKCS12 trust store holding it (password
"changeit"), for -Djavax.net.ssl.trustStore. Then prints, one per line, once both listen:
    HTTP <port>
    HTTPS <port>
    TRUSTSTORE <path>   (only with keytool)
and serves until killed. The TLS side accepts what this Python/OpenSSL accepts by default
(TLS 1.2 and 1.3), or TLS 1.2 only with --tls12-only.

Paths (both servers):
  /               a small HTML page (any method; HEAD gets the headers only)
  /redirect       302 to / on the same server
  /relative       302 with the relative Location "page"
  /page           a second HTML page
  /to-https       301 to https://127.0.0.1:<https port>/   (HTTP server)
  /to-http        301 to http://127.0.0.1:<http port>/     (HTTPS server)
  /missing        404 with a small page
Every answer carries "X-Method: <request method>".
"""
import http.server
import os
import shutil
import signal
import socketserver
import ssl
import subprocess
import sys
import tempfile
import threading

PAGE = ("<html><head><title>Stand-in page</title></head>"
        "<body><h1>Hello from the stand-in</h1><p>%s</p></body></html>")


class Handler(http.server.BaseHTTPRequestHandler):
    server_version = "StandIn/1.0"
    timeout = 5

    def log_message(self, fmt, *args):
        pass

    def setup(self):
        super().setup()
        if isinstance(self.request, ssl.SSLSocket):
            self.request.do_handshake()

    def answer(self, code, body=None, location=None):
        data = (body or "").encode("utf-8")
        self.send_response(code)
        self.send_header("X-Method", self.command)
        if location:
            self.send_header("Location", location)
        if body is not None:
            self.send_header("Content-Type", "text/html; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def serve(self):
        length = int(self.headers.get("Content-Length") or 0)
        if length:
            self.rfile.read(length)
        path = self.path.split("?")[0]
        ports = self.server.ports
        if path == "/":
            self.answer(200, PAGE % "start page")
        elif path == "/page":
            self.answer(200, PAGE % "second page")
        elif path == "/redirect":
            self.answer(302, location="/")
        elif path == "/relative":
            self.answer(302, location="page")
        elif path == "/to-https":
            self.answer(301, location="https://127.0.0.1:%d/" % ports["HTTPS"])
        elif path == "/to-http":
            self.answer(301, location="http://127.0.0.1:%d/" % ports["HTTP"])
        else:
            self.answer(404, PAGE % "not found")

    do_GET = do_HEAD = do_POST = do_PUT = do_DELETE = do_OPTIONS = do_TRACE = serve


class Server(socketserver.ThreadingMixIn, http.server.HTTPServer):
    daemon_threads = True
    tls = None

    def get_request(self):
        sock, addr = self.socket.accept()
        if self.tls:
            sock = self.tls.wrap_socket(sock, server_side=True, do_handshake_on_connect=False)
        return sock, addr

    def handle_error(self, request, client_address):
        pass  # failed handshakes are what a scan provokes


def main():
    args = sys.argv[1:]
    tls12_only = "--tls12-only" in args
    args = [a for a in args if a != "--tls12-only"]
    work = args[0] if args else tempfile.mkdtemp(prefix="web-standin-")
    if not args:  # a temp dir of our own goes when we are stopped
        signal.signal(signal.SIGTERM, lambda *_: (shutil.rmtree(work, True), os._exit(0)))
    cert, key = os.path.join(work, "cert.pem"), os.path.join(work, "key.pem")
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2",
                    "-keyout", key, "-out", cert, "-subj", "/CN=localhost/O=Stand-in",
                    "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1"],
                   check=True, capture_output=True)
    store = None
    if shutil.which("keytool"):
        store = os.path.join(work, "truststore.p12")
        if os.path.exists(store):
            os.remove(store)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "standin", "-file", cert,
                        "-keystore", store, "-storetype", "PKCS12", "-storepass", "changeit"],
                       check=True, capture_output=True)
    ports = {}
    servers = []
    for name in ("HTTP", "HTTPS"):
        server = Server(("127.0.0.1", 0), Handler)
        if name == "HTTPS":
            server.tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
            server.tls.load_cert_chain(cert, key)
            if tls12_only:
                server.tls.maximum_version = ssl.TLSVersion.TLSv1_2
        server.ports = ports
        ports[name] = server.server_address[1]
        servers.append(server)
    for server in servers:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print("HTTP %d" % ports["HTTP"])
    print("HTTPS %d" % ports["HTTPS"])
    if store:
        print("TRUSTSTORE %s" % store)
    sys.stdout.flush()
    threading.Event().wait()


if __name__ == "__main__":
    main()
