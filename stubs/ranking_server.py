#!/usr/bin/env python3
# Stand-in for the game's ranking server: serves stubs/ranking.json (and any other file in stubs/)
# over HTTP on 127.0.0.1, so MainActivity's start-up request has a server on this machine.
# Usage: python3 stubs/ranking_server.py [port]   (default port 10009)
import functools, http.server, os, sys

port = int(sys.argv[1]) if len(sys.argv) > 1 else 10009
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=os.path.dirname(os.path.abspath(__file__)))
http.server.ThreadingHTTPServer(("127.0.0.1", port), handler).serve_forever()
