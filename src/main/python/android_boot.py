"""The app's own service: serves the installed product's page and its API on 127.0.0.1.

MainActivity calls start(), export_html(), original_file() and content_version() through Chaquopy;
this side calls the app back through NativeBridge. The author's data lives in
files/AuthorPlatform: the text sealed twice (text.bin with the device's key, text.cloud with the key
that a backup carries), the original of the last imported file, and the drafts to share.
"""
import hashlib
import html
import json
import os
import re
import shutil
import threading
import time
import urllib.parse
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

from java import jclass

bridge = jclass("com.talnovio.authorplatform.NativeBridge")
SHARE_FOLDER = "مسودات_للمشاركة"
_folders = {}
_server = None
_lock = threading.Lock()


def _data(*parts):
    return os.path.join(_folders["files"], "AuthorPlatform", *parts)


def start(files_dir, product_dir, device):
    """Starts the server once per process; a recreated activity gets the same origin."""
    global _server
    with _lock:
        _folders.update(files=files_dir, product=product_dir)
        os.makedirs(_data(), exist_ok=True)
        if _server is None:
            _server = ThreadingHTTPServer(("127.0.0.1", 0), _Handler)
            threading.Thread(target=_server.serve_forever, daemon=True).start()
    return json.dumps({"origin": f"http://127.0.0.1:{_server.server_port}", "route": "index.html"})


def _write(path, data):
    with open(path + ".tmp", "wb") as f:
        f.write(data)
    os.replace(path + ".tmp", path)


def save_text(text):
    raw = text.encode("utf-8")
    _write(_data("text.bin"), bytes(bridge.protect(raw)))
    _write(_data("text.cloud"), bytes(bridge.cloudProtect(raw)))


def load_text():
    """Opens text.bin with the device's key, else text.cloud (restored onto another device)."""
    if not os.path.exists(_data("text.bin")) and not os.path.exists(_data("text.cloud")):
        return ""
    try:
        with open(_data("text.bin"), "rb") as f:
            return bytes(bridge.unprotect(f.read())).decode("utf-8")
    except Exception:
        with open(_data("text.cloud"), "rb") as f:
            return bytes(bridge.cloudUnprotect(f.read())).decode("utf-8")


def _page(text, font):
    body = "".join(
        f"<h2>{html.escape(line[2:])}</h2>" if line.startswith("# ") else f"<p>{html.escape(line)}</p>"
        for line in text.split("\n") if line.strip())
    return (f'<!doctype html><html lang="ar" dir="rtl"><meta charset="utf-8">'
            f'<style>body{{font-family:{html.escape(font)};font-size:14pt;line-height:1.8;margin:2cm}}</style>'
            f'<body>{body}</body></html>')


def export_html(scope, font):
    """Writes the whole text ("all") or chapter N (from a line that starts with "# ") as a page."""
    text = load_text()
    if scope != "all":
        chapters = re.split(r"(?m)^(?=# )", text)[1:]
        if not (scope.isdigit() and 1 <= int(scope) <= len(chapters)):
            raise ValueError(f"لا يوجد فصل بهذا الرقم: {scope}")
        text = chapters[int(scope) - 1]
    path = _data("export.html")
    _write(path, _page(text, font).encode("utf-8"))
    return path


def original_file():
    folder = _data("original")
    names = os.listdir(folder) if os.path.isdir(folder) else []
    return os.path.join(folder, names[0]) if names else ""


def content_version():
    return hashlib.sha256(bytes(bridge.asset("product/manifest.txt"))).hexdigest()[:12]


def import_file(name, data):
    """Keeps the file as the project's original and makes its text the project's text."""
    name = os.path.basename(name.replace("\\", "/"))
    if name in ("", ".", ".."):
        name = "original"
    if name.lower().endswith(".pdf"):
        result = json.loads(bridge.extractPdf(data, ""))
        if "error" in result:
            raise ValueError(result["error"])
        text = "\n\n".join(result["pages"])
    else:
        text = data.decode("utf-8")
    shutil.rmtree(_data("original"), ignore_errors=True)
    os.makedirs(_data("original"))
    _write(_data("original", name), data)
    save_text(text)
    return text


def draft():
    """Prints the whole text as an A4 PDF into the folder that MainActivity.shareFile accepts."""
    os.makedirs(_data(SHARE_FOLDER), exist_ok=True)
    path = _data(SHARE_FOLDER, time.strftime("مسودة-%Y%m%d-%H%M%S") + ".pdf")
    bridge.printDraft(_page(load_text(), "serif"), path, 8268, 11693)
    return path


class _Handler(SimpleHTTPRequestHandler):
    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=_folders["product"], **kwargs)

    def _answer(self, status, value):
        body = json.dumps(value, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.path == "/api/text":
            return self._answer(200, {"text": load_text()})
        super().do_GET()

    def do_POST(self):
        url = urllib.parse.urlsplit(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            if url.path == "/api/text":
                save_text(json.loads(body)["text"])
                value = {}
            elif url.path == "/api/import":
                name = urllib.parse.parse_qs(url.query).get("name", [""])[0]
                value = {"text": import_file(name, body)}
            elif url.path == "/api/draft":
                value = {"path": draft()}
            else:
                return self._answer(404, {"error": "not found"})
        except Exception as e:
            return self._answer(500, {"error": str(e)})
        self._answer(200, value)
