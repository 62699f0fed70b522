#!/usr/bin/env python3
"""Stand-in for the company's messaging server (SMAP), for tests and local runs:
a small replacement, not the real server.

Run:  python3 stubs/smap_server.py PORT [DATAFILE]
DATAFILE defaults to server-data.json beside this script; every change (new task, new
status, registered asset) is written back to it. Listens on 127.0.0.1:PORT only, prints
"listening on 127.0.0.1:PORT" once ready. Wire protocol as in TCPConnectionManager's class comment
(src/main/java/com/solletia/service/tcp/TCPConnectionManager.java).

Commands on stdin, one per line (EOF on stdin does not stop the server):
  task {json}          create a task, push it (22) to every logged-in device; prints "task ID"
  cancel ID            set the task with serverMessageID ID to Cancelled, send 77 to everyone
  message MODE TEXT    send a generic message (61) to every logged-in device
  logout USERNAME      send logout (9) to that user's devices and forget their login
Every frame received is printed as "recv TYPE BODYJSON".
"""
import itertools, json, os, re, socketserver, struct, sys, threading, time
from xml.sax.saxutils import quoteattr

SESSION_REQUEST, SESSION_REPLY, SESSION_NOT_EXIST, MSG = 3, 4, 7, 8
HEADER = struct.Struct(">hhi")
BARCODE_RE = re.compile(r"^[A-Za-z0-9-]{3,}$")
STATUS_BY_RESPONSE = {0: "ACCEPT", 1: "In Progress", 2: "Completed", 3: "DECLINE",
                      4: "Cancelled", 5: "Paused", 6: "Resumed"}
CLOSED = ("Completed", "Cancelled")
SERVER_NAME = ("SMAP", "Server")

lock = threading.RLock()      # guards data, logins, the data file, stdout and every socket write
data, data_path = {}, ""
logins = {}                   # connection handler -> user dict
session_ids = itertools.count(1)


def forget(*handlers):
    with lock:
        for h in handlers:
            logins.pop(h, None)


def out(line):
    with lock:
        print(line, flush=True)


def save():
    with lock:
        tmp = data_path + ".tmp"
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(data, f, indent=2, ensure_ascii=False)
        os.replace(tmp, data_path)


def next_id(items, key):
    return max([int(i.get(key) or 0) for i in items] + [0]) + 1


def find(kind, key, value):
    return next((x for x in data[kind] if value is not None and str(x.get(key)) == str(value)), None)


def task_frame(t):
    sender = find("users", "userID", t.get("senderID"))
    first, last = (sender["firstName"], sender["lastName"]) if sender else SERVER_NAME
    return dict({k: t[k] for k in ("serverMessageID", "text", "priority", "timestamp", "task")},
                sender={"userID": t.get("senderID", 0), "firstName": first, "lastName": last})


def form_xml():   # <form><type name=..><manufacturer name=..><model name=../>...</form>
    xml = "<form>"
    for type_name, makers in data["catalogue"].items():
        xml += "<type name=%s>" % quoteattr(type_name)
        for maker, models in makers.items():
            xml += "<manufacturer name=%s>" % quoteattr(maker)
            xml += "".join("<model name=%s/>" % quoteattr(m) for m in models) + "</manufacturer>"
        xml += "</type>"
    return xml + "</form>"


def fetch_answer(fetch_id, error=0, response=1, asset=None, xml=""):
    a = asset or {}
    name = "%s %s" % (a["type"], a.get("trustID", "")) if asset else ""
    return {"DataFetchResponse": {
        "deviceFetchID": fetch_id, "errorCode": error, "responseCode": response,
        "assetID": a.get("assetID", ""), "assetName": name.strip(), "type": a.get("type", ""),
        "manufacturer": a.get("manufacturer", ""), "model": a.get("model", ""),
        "estateID": a.get("trustID", ""), "barcodes": a.get("barcodes", []), "data": xml}}


def broadcast(msg_type, body, users=None):
    with lock:
        targets = [h for h, u in logins.items() if users is None or u["userName"] in users]
        for h in targets:
            h.send(msg_type, body)
    return targets


def status_change(t, response, user_id, user_name):
    broadcast(77, {"serverMessageID": t["serverMessageID"], "taskID": t["task"]["taskID"],
                   "status": t["task"]["status"], "response": response,
                   "userID": user_id, "userName": user_name, "timestamp": int(time.time() * 1000)})


class Handler(socketserver.StreamRequestHandler):
    session = None

    def send(self, msg_type, body, secure=MSG):
        raw = json.dumps(body, ensure_ascii=False).encode("utf-8")
        try:
            with lock:   # one global lock keeps frame order: a 101 goes before its pushed tasks
                self.wfile.write(HEADER.pack(secure, msg_type, len(raw)) + raw)
                self.wfile.flush()
        except OSError:
            pass

    def handle(self):
        try:
            while True:
                head = self.rfile.read(HEADER.size)
                if len(head) < HEADER.size:
                    return
                secure, msg_type, length = HEADER.unpack(head)
                raw = self.rfile.read(length) if 0 <= length < 1 << 24 else b""
                if len(raw) != length:   # peer gone, or a corrupt length
                    return
                body = json.loads(raw.decode("utf-8") or "{}")
                out("recv %d %s" % (msg_type, json.dumps(body, ensure_ascii=False)))
                if secure == SESSION_REQUEST:
                    self.session = next(session_ids)
                    self.send(0, {"sessionID": self.session}, SESSION_REPLY)
                elif secure == MSG and self.session is None:
                    self.send(0, {}, SESSION_NOT_EXIST)
                elif secure == MSG and isinstance(body, dict):
                    self.dispatch(msg_type, body)
        except (OSError, ValueError) as e:   # ValueError: a frame that is not UTF-8 JSON
            out("error connection closed: %s" % e)
        finally:
            forget(self)

    def dispatch(self, msg_type, body):
        if msg_type == 1:
            self.login(body)
        elif msg_type == 9:
            forget(self)
            self.send(10, {})
        elif msg_type == 68:
            self.respond(body)
        elif msg_type == 39:
            self.send(40, {"cloudMessageID": body.get("cloudMessageID")})
        elif msg_type == 127:
            self.fetch(body)
        elif msg_type == 60 and body.get("command") == "REGISTER":
            self.register(body.get("asset") or {})
        # 17 ack, 70 device info, 76 prealert, other 60s: recorded (printed) only

    def login(self, body):
        with lock:
            user = find("users", "userName", body.get("userName"))
            if user is None or user.get("password") != body.get("password"):
                logins.pop(self, None)
                return self.send(2, {"result": 3 if user is None else 2})
            logins[self] = user
            info = {k: user.get(k, "") for k in ("userID", "firstName", "lastName", "position", "department")}
            info.update(type=user.get("type", 0), status=user.get("status", 1))
            self.send(2, {"result": 101, "user": info, "config": data["config"]})
            for t in data["tasks"]:
                if t["task"]["status"] not in CLOSED:
                    self.send(22, task_frame(t))

    def respond(self, body):
        with lock:
            t = find("tasks", "serverMessageID", body.get("serverMessageID"))
            if t is None:
                return out("error unknown task %s" % body.get("serverMessageID"))
            response = body.get("response", -1)
            status = body.get("status") or STATUS_BY_RESPONSE.get(response, "Requested")
            user = logins.get(self, {})
            name = ("%s %s" % (user.get("firstName", ""), user.get("lastName", ""))).strip()
            t["task"]["status"] = status
            t["responderID"], t["responderName"] = user.get("userID", 0), name
            if body.get("extraInfo"):
                t["task"]["extraInfo"] = body["extraInfo"]
            save()
            status_change(t, response, user.get("userID", 0), name)

    def fetch(self, body):
        fetch_id, barcode = body.get("fetchID"), body.get("barcode") or ""
        with lock:
            asset = next((a for a in data["assets"] if barcode and barcode in a.get("barcodes", [])), None)
            if barcode and not BARCODE_RE.match(barcode):
                answer = fetch_answer(fetch_id, error=1, response=0)   # invalid barcode
            elif asset:
                answer = fetch_answer(fetch_id, asset=asset)           # registered asset
            else:
                answer = fetch_answer(fetch_id, xml=form_xml())        # form fetch / unknown barcode
        self.send(128, answer)

    def register(self, req):
        fetch_id = req.get("deviceFetchID")
        barcodes = [b for b in req.get("barcodes") or [] if b]
        if not (req.get("type") and req.get("model") and barcodes):
            return self.send(128, fetch_answer(fetch_id, response=0))
        with lock:
            asset = next((a for a in data["assets"] if (req.get("assetID") and a["assetID"] == req["assetID"])
                          or set(barcodes) & set(a.get("barcodes", []))), None)
            if asset is None:
                asset = {"assetID": req.get("assetID") or str(next_id(
                    [a for a in data["assets"] if str(a["assetID"]).isdigit()], "assetID"))}
                data["assets"].append(asset)
            asset.update({k: req.get(k) or "" for k in ("type", "manufacturer", "model", "trustID")})
            asset["barcodes"] = barcodes
            save()
            answer = fetch_answer(fetch_id, asset=dict(asset))
        self.send(128, answer)


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def command(line):
    cmd, _, rest = line.strip().partition(" ")
    if cmd == "task":
        spec = json.loads(rest)
        with lock:
            t = {"serverMessageID": next_id(data["tasks"], "serverMessageID"),
                 "text": spec.get("text", ""), "priority": spec.get("priority", 3),
                 "timestamp": int(time.time() * 1000), "senderID": spec.get("senderID", 0),
                 "task": {"taskID": next_id([old["task"] for old in data["tasks"]], "taskID"),
                          "type": spec.get("type", 1), "status": "Requested",
                          "barcode": spec.get("barcode", ""), "barcodes": spec.get("barcodes", []),
                          "message": spec.get("message", ""), "extraInfo": spec.get("extraInfo", ""),
                          "expiryTimestamp": spec.get("expiryTimestamp", 0)}}
            data["tasks"].append(t)
            save()
            broadcast(22, task_frame(t))
        out("task %d" % t["serverMessageID"])
    elif cmd == "cancel":
        with lock:
            t = find("tasks", "serverMessageID", rest.strip())
            if t is None:
                return out("error unknown task %s" % rest)
            t["task"]["status"] = "Cancelled"
            save()
            status_change(t, 4, 0, " ".join(SERVER_NAME))
        out("cancel %d" % t["serverMessageID"])
    elif cmd == "message":
        mode, _, text = rest.partition(" ")
        out("message %d" % len(broadcast(61, {"mode": int(mode), "text": text})))
    elif cmd == "logout":
        with lock:
            targets = broadcast(9, {}, users={rest.strip()})
            forget(*targets)
        out("logout %s %d" % (rest.strip(), len(targets)))
    elif cmd:
        out("error unknown command %s" % cmd)


def read_stdin():
    for line in sys.stdin:
        try:
            command(line)
        except Exception as e:  # a bad command line must not kill the reader
            out("error %s: %s" % (type(e).__name__, e))


def main():
    global data, data_path
    if len(sys.argv) not in (2, 3):
        sys.exit("usage: python3 stubs/smap_server.py PORT [DATAFILE]")
    port = int(sys.argv[1])
    data_path = sys.argv[2] if len(sys.argv) == 3 else \
        os.path.join(os.path.dirname(os.path.abspath(__file__)), "server-data.json")
    with open(data_path, encoding="utf-8") as f:
        data = json.load(f)
    with Server(("127.0.0.1", port), Handler) as server:
        threading.Thread(target=read_stdin, daemon=True).start()
        out("listening on 127.0.0.1:%d" % server.server_address[1])
        try:
            server.serve_forever()
        except KeyboardInterrupt:
            pass


if __name__ == "__main__":
    main()
