#!/usr/bin/env python3
"""Stand-in for the SDK's ad server, which is an ad service and is not rebuilt here.

Python's own http.server serving the reply files under stubs/www, with $SERVER in them
replaced by this server's own address; paths under /track/ answer 200 with no body.
It logs every request it gets. Port: AD_SERVER_PORT (8080 by default).
"""
import http.server
import os

PORT = int(os.environ.get("AD_SERVER_PORT", "8080"))
ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "www")


class Handler(http.server.SimpleHTTPRequestHandler):
    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=ROOT, **kwargs)

    def do_GET(self):
        path = self.translate_path(self.path)
        if self.path.startswith("/track/"):
            body = b""
        elif os.path.isfile(path):
            with open(path, "rb") as f:
                body = f.read().replace(b"$SERVER", b"http://127.0.0.1:%d" % PORT)
        else:
            return self.send_error(404)
        self.send_response(200)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    print("stand-in ad server on port %d" % PORT, flush=True)
    http.server.ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
