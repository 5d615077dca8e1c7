"""Stand-in for the remote pre-order (FastPass), graduation-order and selfie-release services,
for local runs and tests of the kiosk server; it is not the real services.
Usage: python3 remote_services.py PORT DATAFILE   (data: {"markets", "orders", "grad"})
  GET  /fastpass/markets
  GET  /fastpass/markets/{external_id}/orders?status=purchased|processed|refunded&start_at=...
  GET  /fastpass/orders/{code}
  POST /grad/token            body {"username": ..., "password": ...}
  GET  /grad/orders?location=...&since=YYYY-MM-DD   (header Authorization: Bearer <token>)
  POST /superselfie/release?code=...
"""
import json
import re
import secrets
import sys
import threading
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

TOKEN_SECONDS = 900
DT_RE = re.compile(r"^\s*(\d{4})-(\d{1,2})-(\d{1,2})(?:[T ](\d{1,2}):(\d{1,2})(?::(\d{1,2})(?:\.(\d+))?)?)?")

DATA = {}
TOKENS = {}        # token -> expiry (datetime)
RELEASED = set()   # super selfie codes already released
LOCK = threading.Lock()


def parse_dt(text):
    """Naive datetime from an ISO-like text; ignores a trailing Z or offset. None when unreadable."""
    m = DT_RE.match(unquote(str(text or "")))
    if not m:
        return None
    y, mo, d, h, mi, s, frac = m.groups()
    micro = int((frac or "0")[:6].ljust(6, "0"))
    try:
        return datetime(int(y), int(mo), int(d), int(h or 0), int(mi or 0), int(s or 0), micro)
    except ValueError:
        return None


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        sys.stderr.write("stub: %s\n" % (fmt % args))

    def answer(self, status, obj):
        body = json.dumps(obj).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def route(self):
        url = urlsplit(self.path)
        parts = [unquote(p) for p in url.path.split("/") if p]
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        return parts, query

    def read_body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length > 0 else b""

    def do_GET(self):
        parts, query = self.route()
        if parts == ["fastpass", "markets"]:
            return self.answer(200, DATA.get("markets", []))
        if len(parts) == 4 and parts[:2] == ["fastpass", "markets"] and parts[3] == "orders":
            return self.market_orders(parts[2], query)
        if len(parts) == 3 and parts[:2] == ["fastpass", "orders"]:
            for order in DATA.get("orders", []):
                if parts[2] in (order.get("fastpass"), (order.get("barcode") or {}).get("text")):
                    return self.answer(200, order)
            return self.answer(404, {"error": "not found"})
        if parts == ["grad", "orders"]:
            return self.grad_orders(query)
        self.answer(404, {"error": "not found"})

    def do_POST(self):
        parts, query = self.route()
        body = self.read_body()
        if parts == ["grad", "token"]:
            try:
                cred = json.loads(body or b"{}")
            except ValueError:
                return self.answer(400, {"error": "body must be JSON"})
            grad = DATA.get("grad", {})
            if not isinstance(cred, dict) or cred.get("username") != grad.get("username") \
                    or cred.get("password") != grad.get("password"):
                return self.answer(401, {"error": "unauthorized"})
            token = secrets.token_hex(20)
            with LOCK:
                TOKENS[token] = datetime.now() + timedelta(seconds=TOKEN_SECONDS)
            return self.answer(200, {"token": token, "expires_in": TOKEN_SECONDS})
        if parts == ["superselfie", "release"]:
            code = query.get("code", "").strip()
            if not code:
                return self.answer(400, {"error": "code required"})
            with LOCK:
                already = code in RELEASED
                RELEASED.add(code)
            message = "already released" if already else "released"
            return self.answer(200, {"code": code, "released": True, "message": message})
        self.answer(404, {"error": "not found"})

    def market_orders(self, external_id, query):
        market = next((m for m in DATA.get("markets", []) if m.get("external_id") == external_id), None)
        if market is None:
            return self.answer(404, {"error": "market not found"})
        status = query.get("status", "")
        if status not in ("purchased", "processed", "refunded"):
            return self.answer(400, {"error": "status must be purchased, processed or refunded"})
        start = parse_dt(query["start_at"]) if "start_at" in query else datetime.min
        if start is None:
            return self.answer(400, {"error": "bad start_at"})
        found = []
        for order in DATA.get("orders", []):
            when = parse_dt(order.get(status + "_at"))
            if order.get("market_id") == market.get("id") and when is not None and when >= start:
                found.append(order)
        self.answer(200, found)

    def grad_orders(self, query):
        auth = self.headers.get("Authorization", "")
        token = auth[7:].strip() if auth.startswith("Bearer ") else ""
        with LOCK:
            expiry = TOKENS.get(token)
        if expiry is None or expiry < datetime.now():
            return self.answer(401, {"error": "unauthorized"})
        location = query.get("location")
        if not location:
            return self.answer(400, {"error": "location required"})
        since = parse_dt(query["since"]) if "since" in query else datetime.min
        if since is None:
            return self.answer(400, {"error": "bad since"})
        found = []
        for order in DATA.get("grad", {}).get("orders", []):
            created = parse_dt(order.get("createdOn"))
            if order.get("externalid") == location and created is not None and created.date() >= since.date():
                found.append(order)
        self.answer(200, found)


def main():
    if len(sys.argv) != 3:
        sys.exit("usage: remote_services.py PORT DATAFILE")
    with open(sys.argv[2], encoding="utf-8") as f:
        DATA.update(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("remote services on port %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        server.server_close()


if __name__ == "__main__":
    main()
