#!/usr/bin/env python3
# Stand-in for the node's hostname web service (another program on a cluster node).
# GET /hostname answers this machine's hostname; the server compares it with the answer of
# http://<LISTEN-IP-ADDRESS>/hostname to know whether it is the master. Listens on 127.0.0.1:80
# (or the address and port given as arguments).
import socket
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path.rstrip("/") != "/hostname":
            self.send_error(404)
            return
        body = socket.gethostname().encode()
        self.send_response(200)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


address = sys.argv[1] if len(sys.argv) > 1 else "127.0.0.1"
port = int(sys.argv[2]) if len(sys.argv) > 2 else 80
HTTPServer((address, port), Handler).serve_forever()
