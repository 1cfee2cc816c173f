#!/usr/bin/env python3
"""Stand-in for the delivery backend and the download site that the courier app talks to.

Python 3 standard library only, all in memory: couriers and other users, access and refresh
tokens it issues and checks, orders it changes for real, posted GPS fixes, and the APK files
under stubs/cadete-apk/. Usage: python3 stubs/backend.py PORT (0 takes a free port); it listens
on 127.0.0.1 and prints "backend on http://127.0.0.1:PORT" once ready. Point the app at it with
-Dcadete.apiBase=http://127.0.0.1:PORT/api -Dcadete.siteBase=http://127.0.0.1:PORT.
"""
import json
import math
import os
import re
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FILES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "cadete-apk")
DELIVERY_FEE = 1500
CLOSED = ("entregado", "cancelado")

USERS = {
    "ana@cadete.test": {"id": "c1", "name": "Ana Cadete", "password": "ana123", "role": "courier"},
    "beto@cadete.test": {"id": "c2", "name": "Beto Cadete", "password": "beto123", "role": "courier"},
    "caja@local.test": {"id": "a1", "name": "Caja", "password": "caja123", "role": "admin"},
}


def new_order(oid, code, minute, payment="efectivo", paid="pendiente", kind="delivery",
              status="en_cocina", approximate=False, phone="1155550000"):
    return {
        "id": oid, "code": code, "status": status, "deliveryType": kind,
        "address": "Calle %d %s" % (minute, code), "addressDetail": "Piso 1",
        "addressApproximate": approximate, "notes": None, "total": 10000 + minute,
        "paymentMethod": payment, "paymentStatus": paid, "courierId": None,
        "customerName": "Cliente " + code, "customerPhone": phone,
        "destLat": -34.6, "destLng": -58.4, "createdAt": "2026-12-16T12:%02d:00Z" % minute,
        "items": [{"quantity": 2, "name": "Muzza", "size": "grande"}],
    }


ORDERS = [
    new_order("o1", "A101", 1),
    new_order("o2", "A102", 2, "mercadopago", "pagado", approximate=True),
    new_order("o3", "A103", 3, "mercadopago", "pendiente"),
    new_order("o4", "A104", 4, kind="retiro"),
    new_order("o5", "A105", 5, status="pendiente"),
    new_order("o6", "A106", 6, phone=None),
]
ACCESS, REFRESH, FIXES = {}, {}, {}
LOCK = threading.Lock()


class Failure(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


def issue_tokens(email):
    access, refresh = secrets.token_hex(16), secrets.token_hex(16)
    ACCESS[access], REFRESH[refresh] = email, email
    return {"token": access, "refreshToken": refresh}


def km_between(a, b):
    la1, lo1, la2, lo2 = map(math.radians, (a["lat"], a["lng"], b["lat"], b["lng"]))
    h = math.sin((la2 - la1) / 2) ** 2 + math.cos(la1) * math.cos(la2) * math.sin((lo2 - lo1) / 2) ** 2
    return 2 * 6371.0 * math.asin(math.sqrt(h))


def find_order(oid):
    for o in ORDERS:
        if o["id"] == oid:
            return o
    raise Failure(404, "Pedido no encontrado")


def own_order(oid, user, status=None):
    o = find_order(oid)
    if o["courierId"] != user["id"]:
        raise Failure(403, "El pedido no es tuyo")
    if status is not None and o["status"] != status:
        raise Failure(409, "El pedido no está %s" % status.replace("_", " "))
    return o


def login(body, user):
    email, password = body.get("email", ""), body.get("password", "")
    if not email or not password:
        raise Failure(400, "Email y contraseña son obligatorios")
    found = USERS.get(email)
    if found is None or found["password"] != password:
        raise Failure(401, "Email o contraseña incorrectos")
    user = {k: found[k] for k in ("id", "name", "role")}
    return dict(issue_tokens(email), user=dict(user, email=email))


def refresh(body, user):
    email = REFRESH.pop(body.get("refreshToken") or "", None)
    if email is None:
        raise Failure(401, "Unauthorized")
    return issue_tokens(email)


def list_orders(body, user):
    return {"orders": [o for o in ORDERS if o["status"] not in CLOSED and o["courierId"] in (None, user["id"])]}


def stats(body, user):
    delivered = [o for o in ORDERS if o["courierId"] == user["id"] and o["status"] == "entregado"]
    fixes = FIXES.get(user["id"], [])
    km = sum(km_between(a, b) for a, b in zip(fixes, fixes[1:]))
    return {"deliveredCount": len(delivered), "totalKm": round(km, 2),
            "deliveryEarnings": DELIVERY_FEE * len(delivered)}


def claim(body, user, oid):
    o = find_order(oid)
    if o["courierId"] is not None:
        raise Failure(409, "El pedido ya fue tomado")
    if o["deliveryType"] != "delivery" or o["status"] != "en_cocina":
        raise Failure(409, "El pedido no se puede tomar")
    o["courierId"] = user["id"]
    return {"order": o}


def release(body, user, oid):
    o = own_order(oid, user, "en_cocina")
    o["courierId"] = None
    return {"order": o}


def depart(body, user):
    picked = [own_order(oid, user, "en_cocina") for oid in body.get("orderIds") or []]
    if not picked:
        raise Failure(400, "No hay pedidos para salir")
    for o in picked:
        o["status"] = "en_camino"
    return {"orders": picked}


def set_status(body, user, oid):
    if body.get("status") not in CLOSED:
        raise Failure(400, "Estado inválido")
    o = own_order(oid, user, "en_camino")
    o["status"] = body["status"]
    return {"order": o}


def notify_outside(body, user, oid):
    o = own_order(oid, user, "en_camino")
    if not o["customerPhone"]:
        return {"ok": False, "error": "El cliente no tiene teléfono"}
    return {"ok": True}


def location(body, user):
    if not isinstance(body.get("lat"), (int, float)) or not isinstance(body.get("lng"), (int, float)):
        raise Failure(400, "lat y lng son obligatorios")
    FIXES.setdefault(user["id"], []).append(body)
    return {"ok": True}


ROUTES = [
    ("POST", r"/api/courier/login", login, False),
    ("POST", r"/api/courier/refresh", refresh, False),
    ("GET", r"/api/courier/orders", list_orders, True),
    ("GET", r"/api/courier/orders/stats", stats, True),
    ("POST", r"/api/courier/orders/depart", depart, True),
    ("POST", r"/api/courier/orders/([^/]+)/claim", claim, True),
    ("POST", r"/api/courier/orders/([^/]+)/release", release, True),
    ("PATCH", r"/api/courier/orders/([^/]+)/status", set_status, True),
    ("POST", r"/api/courier/orders/([^/]+)/notify-outside", notify_outside, True),
    ("POST", r"/api/tracking/location", location, True),
]


class Handler(BaseHTTPRequestHandler):
    def send(self, code, data, kind="application/json"):
        raw = data if isinstance(data, bytes) else json.dumps(data).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def handle_any(self):
        path = self.path.split("?")[0]
        if self.command == "GET" and path.startswith("/cadete-apk/"):
            name = os.path.join(FILES, os.path.basename(path))
            if not os.path.isfile(name):
                return self.send(404, {"error": "No existe"})
            with open(name, "rb") as f:
                kind = "application/json" if name.endswith(".json") else "application/vnd.android.package-archive"
                return self.send(200, f.read(), kind)
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return self.send(400, {"error": "JSON inválido"})
        for method, pattern, action, authed in ROUTES:
            match = re.fullmatch(pattern, path)
            if match and method == self.command:
                with LOCK:
                    try:
                        user = None
                        if authed:
                            email = ACCESS.get(self.headers.get("Authorization", "")[len("Bearer "):])
                            if email is None:
                                raise Failure(401, "Unauthorized")
                            user = USERS[email]
                        return self.send(200, action(body, user, *match.groups()))
                    except Failure as e:
                        return self.send(e.code, {"error": str(e)})
        self.send(404, {"error": "No existe"})

    do_GET = do_POST = do_PATCH = handle_any

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print("backend on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()
