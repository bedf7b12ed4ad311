#!/usr/bin/env python3
"""Stand-in for the outside servers MegaTV talks to, for trying the program on this machine.

It is NOT a real IPTV panel nor the real sales site: a small server written from what MegaTV's own
code calls, working from stubs/data.json. It serves, on 127.0.0.1:PORT,
  - an Xtream-style panel: /player_api.php (login and the get_* actions), /xmltv.php (the guide as
    XMLTV), /get.php (the catalogue as an M3U playlist) and /playlist.m3u (a plain playlist);
  - media: /live/U/P/<id>.ts (the clip looped, never ending), /movie/U/P/<id>.<ext>,
    /series/U/P/<id>.<ext> (clips from stubs/media), /img/<name> (stubs/img); wrong credentials: 403;
  - the sales/activation site: /ativa/api.php (always: nothing paid) and /ativa/compra.php
    (planos, comprar: an order number and a Pix code, status: not paid). It never gives a key.
Guide times are placed relative to the current hour. Usage: python3 stubs/server.py [PORT]
"""
import base64
import json
import os
import random
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit
from xml.sax.saxutils import escape, quoteattr

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
ORDERS = {}


def user(u, p):
    return next((x for x in DATA["users"] if x["username"] == u and x["password"] == p), None)


def guide():
    """channel id -> [(title, description, start s, stop s)], relative to the current hour."""
    hour = int(time.time()) // 3600 * 3600
    return {ch: [(e["title"], e["description"], hour + e["start_min"] * 60, hour + (e["start_min"] + e["minutes"]) * 60)
                 for e in entries] for ch, entries in DATA["epg"].items()}


def crc16(s):
    crc = 0xFFFF
    for b in s.encode():
        crc ^= b << 8
        for _ in range(8):
            crc = ((crc << 1) ^ 0x1021) if crc & 0x8000 else crc << 1
            crc &= 0xFFFF
    return "%04X" % crc


def pix(order, value):
    """A Pix "copia e cola" code (EMV fields with CRC) for a made-up receiver."""
    def f(tag, v):
        return "%s%02d%s" % (tag, len(v), v)
    body = (f("00", "01") + f("26", f("00", "br.gov.bcb.pix") + f("01", "vendas@megatv.example")) + f("52", "0000")
            + f("53", "986") + f("54", "%.2f" % value) + f("58", "BR") + f("59", "MEGATV") + f("60", "SAO PAULO")
            + f("62", f("05", "PEDIDO%d" % order)) + "6304")
    return body + crc16(body)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def log_message(self, fmt, *args):
        sys.stderr.write("%s\n" % (fmt % args))

    def send(self, body, ctype="application/json; charset=utf-8", code=200):
        if not isinstance(body, (bytes, str)):
            body = json.dumps(body, ensure_ascii=False)
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def base(self):
        return "http://" + self.headers.get("Host", "127.0.0.1")

    def img(self, name):
        return self.base() + "/img/" + name if name else ""

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        path = url.path
        try:
            if path == "/player_api.php":
                return self.api(q)
            if path == "/xmltv.php":
                return self.xmltv() if user(q.get("username"), q.get("password")) else self.send(b"", code=403)
            if path == "/get.php":
                u = user(q.get("username"), q.get("password"))
                return self.playlist(u) if u else self.send(b"", code=403)
            if path == "/playlist.m3u":
                return self.playlist(next(x for x in DATA["users"] if x["status"] == "Active"))
            if path == "/ativa/api.php":
                return self.send({"ok": True, "estado": "nenhum", "pedido": 0})
            if path == "/ativa/compra.php":
                return self.sales(q)
            if path.startswith("/img/"):
                return self.file(os.path.join(HERE, "img", os.path.basename(path)), "image/png")
            parts = path.strip("/").split("/")
            if len(parts) == 4 and parts[0] in ("live", "movie", "series"):
                return self.media(*parts)
            self.send({"erro": "não encontrado"}, code=404)
        except (BrokenPipeError, ConnectionResetError):
            pass

    # ---- panel ----
    def api(self, q):
        u = user(q.get("username"), q.get("password"))
        if not u:
            return self.send({"user_info": {"auth": 0}})
        a = q.get("action")
        if a is None:
            return self.send({"user_info": {"username": u["username"], "auth": 1, "status": u["status"]},
                              "server_info": {"timezone": DATA["timezone"]}})
        if u["status"] != "Active":
            return self.send([])
        if a == "get_live_categories":
            return self.send(DATA["live_categories"])
        if a == "get_live_streams":
            return self.send([{"num": i + 1, "name": s["name"], "stream_id": s["stream_id"], "stream_icon": self.img(s.get("icon")),
                               "epg_channel_id": s.get("epg_channel_id"), "category_id": s["category_id"], "tv_archive": 0}
                              for i, s in enumerate(DATA["live"])])
        if a == "get_vod_categories":
            return self.send(DATA["vod_categories"])
        if a == "get_vod_streams":
            return self.send([{"num": i + 1, "name": v["name"], "stream_id": v["stream_id"], "stream_icon": self.img(v.get("icon")),
                               "rating": v["rating"], "category_id": v["category_id"],
                               "container_extension": v["container_extension"], "added": v["added"]}
                              for i, v in enumerate(DATA["vod"])])
        if a == "get_vod_info":
            v = next((v for v in DATA["vod"] if str(v["stream_id"]) == q.get("vod_id")), None)
            if not v:
                return self.send({"info": [], "movie_data": []})
            info = dict(v["info"], movie_image=self.img(v["info"].get("movie_image"))) if v["info"] else []
            return self.send({"info": info, "movie_data": {"stream_id": v["stream_id"], "name": v["name"],
                                                           "container_extension": v["container_extension"]}})
        if a == "get_series_categories":
            return self.send(DATA["series_categories"])
        if a == "get_series":
            return self.send([{"num": i + 1, "name": s["name"], "series_id": s["series_id"], "cover": self.img(s.get("cover")),
                               "plot": s["plot"], "genre": s["genre"], "rating": s["rating"], "category_id": s["category_id"]}
                              for i, s in enumerate(DATA["series"])])
        if a == "get_series_info":
            s = next((s for s in DATA["series"] if str(s["series_id"]) == q.get("series_id")), None)
            if not s:
                return self.send({"info": [], "episodes": []})
            eps = {season: [{"id": e["id"], "episode_num": n + 1, "title": e["title"], "container_extension": "mp4",
                             "season": int(season), "info": {"plot": e["plot"], "movie_image": self.img(s.get("cover")),
                                                             "duration": "00:02:30"}}
                            for n, e in enumerate(lst)] for season, lst in s["seasons"].items()}
            return self.send({"info": {"name": s["name"], "series_id": s["series_id"], "cover": self.img(s.get("cover")),
                                       "plot": s["plot"], "genre": s["genre"], "rating": s["rating"]}, "episodes": eps})
        if a == "get_short_epg":
            s = next((s for s in DATA["live"] if str(s["stream_id"]) == q.get("stream_id")), None)
            progs = guide().get(s.get("epg_channel_id") if s else None, [])
            b64 = lambda t: base64.b64encode(t.encode("utf-8")).decode()
            return self.send({"epg_listings": [{"title": b64(t), "description": b64(d), "start_timestamp": str(a0),
                                                "stop_timestamp": str(b0)} for t, d, a0, b0 in progs][:int(q.get("limit", "30"))]})
        self.send([])

    def xmltv(self):
        fmt = lambda t: time.strftime("%Y%m%d%H%M%S +0000", time.gmtime(t))
        out = ['<?xml version="1.0" encoding="UTF-8"?>\n<tv>']
        for ch, progs in guide().items():
            out.append("<channel id=%s/>" % quoteattr(ch))
            for t, d, a0, b0 in progs:
                out.append('<programme start="%s" stop="%s" channel=%s><title>%s</title><desc>%s</desc></programme>'
                           % (fmt(a0), fmt(b0), quoteattr(ch), escape(t), escape(d)))
        out.append("</tv>")
        self.send("\n".join(out), "application/xml; charset=utf-8")

    def playlist(self, u):
        b, cred = self.base(), "%s/%s" % (quote(u["username"]), quote(u["password"]))
        cats = {c["category_id"]: c["category_name"] for c in DATA["live_categories"] + DATA["vod_categories"] + DATA["series_categories"]}
        out = ['#EXTM3U url-tvg="%s/xmltv.php?username=%s&password=%s"' % (b, quote(u["username"]), quote(u["password"]))]
        for s in DATA["live"]:
            out += ['#EXTINF:-1 tvg-id="%s" tvg-logo="%s" group-title="%s",%s' % (s.get("epg_channel_id") or "", self.img(s.get("icon")),
                                                                                  cats[s["category_id"]], s["name"]),
                    "%s/live/%s/%d.ts" % (b, cred, s["stream_id"])]
        for v in DATA["vod"]:
            out += ['#EXTINF:-1 tvg-logo="%s" group-title="%s",%s' % (self.img(v.get("icon")), cats[v["category_id"]], v["name"]),
                    "%s/movie/%s/%d.%s" % (b, cred, v["stream_id"], v["container_extension"])]
        for s in DATA["series"]:
            for lst in s["seasons"].values():
                for e in lst:
                    out += ['#EXTINF:-1 tvg-logo="%s" group-title="%s",%s' % (self.img(s.get("cover")), cats[s["category_id"]], e["title"]),
                            "%s/series/%s/%s.mp4" % (b, cred, e["id"])]
        self.send("\n".join(out) + "\n", "audio/x-mpegurl; charset=utf-8")

    # ---- media ----
    def media(self, kind, u, p, name):
        if not user(u, p):
            return self.send(b"", code=403)
        sid = name.rsplit(".", 1)[0]
        if kind == "live":
            clip = next((s["clip"] for s in DATA["live"] if str(s["stream_id"]) == sid), None)
        elif kind == "movie":
            clip = next((v["clip"] for v in DATA["vod"] if str(v["stream_id"]) == sid), None)
        else:
            clip = next((e["clip"] for s in DATA["series"] for lst in s["seasons"].values() for e in lst if e["id"] == sid), None)
        if clip is None:
            return self.send(b"", code=404)
        if kind != "live":
            return self.file(os.path.join(HERE, "media", clip + ".mp4"), "video/mp4")
        with open(os.path.join(HERE, "media", clip + ".ts"), "rb") as f:
            data = f.read()
        self.send_response(200)
        self.send_header("Content-Type", "video/mp2t")
        self.end_headers()
        while True:  # a live channel does not end: the clip again and again, about in real time
            t = time.time()
            self.wfile.write(data)
            self.wfile.flush()
            time.sleep(max(0.0, 4.0 - (time.time() - t)))

    def file(self, fn, ctype):
        """A whole file, or the byte range asked for (players seek with Range)."""
        if not os.path.isfile(fn):
            return self.send(b"", code=404)
        with open(fn, "rb") as f:
            data = f.read()
        rng = self.headers.get("Range", "")
        if rng.startswith("bytes=") and "," not in rng:
            a, _, b = rng[6:].partition("-")
            start = int(a) if a else max(0, len(data) - int(b))
            end = min(int(b), len(data) - 1) if a and b else len(data) - 1
            self.send_response(206)
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, len(data)))
            data = data[start:end + 1]
        else:
            self.send_response(200)
        self.send_header("Content-Type", ctype)
        self.send_header("Accept-Ranges", "bytes")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    # ---- sales site ----
    def sales(self, q):
        acao = q.get("acao")
        if acao == "planos":
            return self.send({"ok": True, "planos": DATA["plans"]})
        if acao == "comprar":
            plan = next((p for p in DATA["plans"] if p["id"] == q.get("plano")), None)
            if not plan:
                return self.send({"ok": False, "erro": "Plano inválido."})
            order = random.randint(100000, 999999)
            ORDERS[order] = plan
            return self.send({"ok": True, "pedido": order, "pix": pix(order, plan["preco"]), "valor_texto": plan["preco_texto"],
                              "expira": int(time.time()) + 1800, "plano": plan["nome"]})
        if acao == "status":
            order = int(q.get("p", "0") or 0)
            if order not in ORDERS:
                return self.send({"ok": False, "erro": "Pedido não encontrado."})
            return self.send({"ok": True, "pedido": order, "estado": "pendente", "plano": ORDERS[order]["nome"]})
        self.send({"ok": False, "erro": "Ação inválida."})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print("MegaTV stand-in on http://127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
