"""Stand-in for the app's OCR server, which can't be had.

It answers the app's two calls. POST /upload (multipart/form-data with
the image in "file" and the ISO 639-2/T language code in "lang") hands
the image to Debian's tesseract and returns {"text": [{"text": "..."}]}.
Errors come back as non-2xx with {"error": "..."}. GET /tessdata/<code>.traineddata
returns that language's data file from tesseract's own, 404 when it isn't installed.

Needs: apt-get install tesseract-ocr tesseract-ocr-eng (plus tesseract-ocr-<lang>)
Run:   python3 stubs/ocr_server.py [port]      (default port 8765)
"""
import json
import os
import subprocess
import sys
import tempfile
from email import policy
from email.parser import BytesParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

# java.util.Locale.getISO3Language() codes whose tesseract name differs.
LANG_MAP = {"zho": "chi_sim", "nob": "nor", "nno": "nor", "kur": "kmr"}
TIMEOUT = 60  # seconds per tesseract run


def installed_langs():
    """The tessdata folder and the set of languages installed in it."""
    out = subprocess.run(["tesseract", "--list-langs"], capture_output=True, text=True)
    if out.returncode != 0:
        return "", set()
    header, *langs = out.stdout.splitlines()  # List of available languages in "<folder>" (N):
    return (header.split('"')[1] if '"' in header else ""), set(langs)


def parse_form(content_type, body):
    """Return {name: (filename, bytes)} for each part of a multipart/form-data body."""
    msg = BytesParser(policy=policy.HTTP).parsebytes(
        b"Content-Type: " + content_type.encode("latin-1") + b"\r\n\r\n" + body)
    if not msg.is_multipart():
        return {}
    fields = {}
    for part in msg.iter_parts():
        name = part.get_param("name", header="content-disposition")
        if name:
            fields[name] = (part.get_filename(), part.get_payload(decode=True) or b"")
    return fields


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, obj):
        data = json.dumps(obj).encode()
        self.send_response(status)  # logs one line to stderr
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            body = b""
            while size := int(self.rfile.readline().split(b";")[0], 16):
                body += self.rfile.read(size)
                self.rfile.readline()
            while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                pass  # trailers
            return body
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_POST(self):
        if self.path.split("?")[0] != "/upload":
            return self.reply(404, {"error": "not found"})
        ctype = self.headers.get("Content-Type", "")
        if not ctype.startswith("multipart/form-data"):
            return self.reply(400, {"error": "expected multipart/form-data"})
        fields = parse_form(ctype, self.read_body())
        filename, image = fields.get("file", (None, b""))
        if not image:
            return self.reply(400, {"error": "missing or empty 'file' part"})
        code = fields.get("lang", (None, b""))[1].decode("utf-8", "replace").strip()
        lang = LANG_MAP.get(code, code)
        if not lang or lang not in installed_langs()[1]:
            return self.reply(400, {"error": f"OCR language {code!r} (tesseract {lang!r}) not installed"})
        suffix = os.path.splitext(filename or "")[1][:10]
        with tempfile.TemporaryDirectory() as tmp:
            path = os.path.join(tmp, "image" + suffix)
            with open(path, "wb") as f:
                f.write(image)
            try:
                run = subprocess.run(["tesseract", path, "stdout", "-l", lang],
                                     capture_output=True, timeout=TIMEOUT)
            except subprocess.TimeoutExpired:
                return self.reply(504, {"error": "tesseract timed out"})
        if run.returncode != 0:
            err = run.stderr.decode("utf-8", "replace").strip().splitlines()
            return self.reply(422, {"error": "tesseract failed: " + (err[-1] if err else "?")})
        text = run.stdout.decode("utf-8", "replace").rstrip()
        self.reply(200, {"text": [{"text": text}]})

    def do_GET(self):
        """GET /tessdata/<code>.traineddata: the language data the app downloads."""
        name = self.path.split("?")[0]
        if name.startswith("/tessdata/") and name.endswith(".traineddata"):
            code = name[len("/tessdata/"):-len(".traineddata")]
            folder, langs = installed_langs()
            lang = LANG_MAP.get(code, code)
            if lang in langs:
                with open(os.path.join(folder, lang + ".traineddata"), "rb") as f:
                    data = f.read()
                self.send_response(200)
                self.send_header("Content-Type", "application/octet-stream")
                self.send_header("Content-Length", str(len(data)))
                self.end_headers()
                return self.wfile.write(data)
        self.not_found()

    def not_found(self):
        self.reply(404, {"error": "not found"})

    do_PUT = do_DELETE = do_PATCH = not_found


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    print(f"OCR stand-in on http://127.0.0.1:{port}/ (tesseract)", file=sys.stderr)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
