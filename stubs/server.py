"""Stand-in for the station server, which can't be had here: answers /structure, /prices and /ping
from stubs/<service>.json and logs each ping. Run: python3 stubs/server.py [port], 8787 by default."""
import json, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlparse

CALLS = {"/structure": "columns", "/prices": "prices", "/ping": None}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        q = {key: values[0] for key, values in parse_qs(url.query).items()}
        data = Path(__file__).parent / (Path(q.get("service", "")).name + ".json")
        service = json.loads(data.read_text()) if data.is_file() else {}
        station = service.get("stations", {}).get(q.get("stationId"))
        code, body = 200, {}
        if service and q.get("apiKey") not in service["apiKeys"]:
            code = 401
        elif station is None or url.path not in CALLS:
            code = 404
        elif url.path == "/ping":
            print(f"ping: station {q['stationId']}, column {q.get('columnId')}, fuel {q.get('fuelId')}", flush=True)
        else:
            body = station[CALLS[url.path]]
        self.send_response(code)
        self.end_headers()
        self.wfile.write(json.dumps(body).encode())


HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8787), Handler).serve_forever()
