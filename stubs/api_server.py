#!/usr/bin/env python3
"""Stand-in for the attendance server's api.php (AbsensiModel.API_PATH), which can't be had here.

    python3 stubs/api_server.py PORT        listens on 127.0.0.1:PORT

Takes the app's POSTed form fields. Accounts come from accounts.csv beside this file (the
password as its MD5); method=get_login issues a token (kode) to a user, method=set_data stores
the attlog rows that a logged-in user sends, in memory, each with a server id of its own.
"""
import csv
import json
import os
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "accounts.csv"), newline="") as f:
    ACCOUNTS = {row["username"]: row for row in csv.DictReader(f)}
TOKENS = {}  # username -> kode issued at login
ROWS = []  # stored attlog rows
LOCK = threading.Lock()


def account(form):
    user = ACCOUNTS.get(form.get("username", ""))
    if user is not None and form.get("password") == user["password_md5"]:
        return user
    return None


def get_login(form):
    user = account(form)
    if user is None:
        return {"error": "Username atau password salah"}
    with LOCK:
        kode = TOKENS.setdefault(user["username"], secrets.token_hex(16))
    return {"kode": kode, "lat": float(user["lat"]), "lon": float(user["lon"]), "nama": user["nama"],
            "enroll": user["enroll"], "mesin": user["mesin"], "judul": user["judul"]}


def set_data(form):
    user = account(form)
    if user is None or TOKENS.get(user["username"]) != form.get("KEY"):
        return {"error": "Tidak berhak"}
    response = {}
    with LOCK:
        for row in json.loads(form.get("data") or "[]"):
            ROWS.append(row)
            response[str(len(response))] = {"att": row["att"], "server_id": str(len(ROWS))}
    return {"response": response}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        form = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
        method = {"get_login": get_login, "set_data": set_data}.get(form.get("method"))
        answer = json.dumps(method(form) if method else {"error": "Method tidak dikenal"}).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(answer)))
        self.end_headers()
        self.wfile.write(answer)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
