#!/usr/bin/env python3
"""Stand-in for the app's update source (the real one can't be had here).

Serves, on 127.0.0.1 only:
  android/manifest.json                  an update newer than versionCode 15, with its placeholder APK
  models/<version>/models.json           the base model pack's files, sizes and SHA-256
  models/<version>/models-en.json        the English pack's
  models/<version>/<path>, android/<apk> the files themselves, with HTTP Range (the app resumes)
The model files are placeholders made here: the sherpa-onnx stand-in in stubs/java only needs them
to exist, and reads its words from the token tables. Usage: python3 stubs/update_source.py [port]  (0 picks a free port; the first line printed
is the base URL to give the app as its update source).
"""
import hashlib, json, sys
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler

VERSION = "2026-09-12"
BASE = ["paraformer-zh/model.int8.onnx", "paraformer-zh/tokens.txt", "punct-ct/model.int8.onnx",
        "speaker/segmentation.int8.onnx", "speaker/embedding.onnx"]
ENGLISH = ["en/encoder.int8.onnx", "en/decoder.int8.onnx", "en/joiner.int8.onnx", "en/tokens.txt",
           "en/punct.int8.onnx", "en/bpe.vocab"]


def placeholder(path, size):
    line = ("placeholder for %s\n" % path).encode()
    return (line * (size // len(line) + 1))[:size]


def token_table(tokens):
    return "".join("%s %d\n" % (t, i) for i, t in enumerate(["<blank>", "<s>", "</s>"] + tokens)).encode()


FILES = {"models/%s/%s" % (VERSION, p): placeholder(p, 48_000 + 1_000 * i) for i, p in enumerate(BASE + ENGLISH)}
# Token tables are read by the recognizer stand-in, so they hold "<token> <id>" lines.
FILES["models/%s/paraformer-zh/tokens.txt" % VERSION] = token_table(["大家好今天聊聊剪辑", "先把废话都剪掉", "停顿太长的地方也去掉", "最后配上字幕和音乐"])
FILES["models/%s/en/tokens.txt" % VERSION] = token_table(["▁today", "▁we", "▁talk", "▁about", "▁editing", "▁videos"])
APK = "android/dordarex-1.1.0.apk"
FILES[APK] = placeholder("the app's next version", 96_000)


def listing(paths):
    files = [{"path": p, "size": len(FILES["models/%s/%s" % (VERSION, p)]),
              "sha256": hashlib.sha256(FILES["models/%s/%s" % (VERSION, p)]).hexdigest()} for p in paths]
    return json.dumps({"version": VERSION, "files": files}).encode()


def documents(base_url):
    return {
        "android/manifest.json": json.dumps({
            "versionName": "1.1.0", "versionCode": 16, "url": "%s/%s" % (base_url, APK),
            "size": len(FILES[APK]), "sha256": hashlib.sha256(FILES[APK]).hexdigest(),
            "notes": "placeholder update from the local stand-in", "modelVersion": VERSION}).encode(),
        "models/%s/models.json" % VERSION: listing(BASE),
        "models/%s/models-en.json" % VERSION: listing(ENGLISH),
    }


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        path = self.path.split("?")[0].lstrip("/")
        body = self.server.documents.get(path, FILES.get(path))
        if body is None:
            self.send_error(404)
            return
        start, status = 0, 200
        wanted = self.headers.get("Range", "")
        if wanted.startswith("bytes="):
            start = int(wanted[6:].split("-")[0] or 0)
            if start >= len(body):
                self.send_response(416)
                self.send_header("Content-Range", "bytes */%d" % len(body))
                self.send_header("Content-Length", "0")
                self.end_headers()
                return
            status = 206
        self.send_response(status)
        if status == 206:
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, len(body) - 1, len(body)))
        self.send_header("Content-Length", str(len(body) - start))
        self.send_header("Content-Type", "application/json" if path.endswith(".json") else "application/octet-stream")
        self.end_headers()
        self.wfile.write(body[start:])

    def log_message(self, *args):
        pass


def main():
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    base_url = "http://127.0.0.1:%d" % server.server_address[1]
    server.documents = documents(base_url)
    print(base_url, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
