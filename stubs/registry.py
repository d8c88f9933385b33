#!/usr/bin/env python3
"""Stand-in for the apirepo registry backend, for tries and tests.

Everything lives in memory and is gone when the process ends. Python 3
standard library only.

    python3 stubs/registry.py PORT     (PORT 0 picks a free port)

Prints "registry listening on http://127.0.0.1:PORT" once it is ready.

Calls (JSON bodies; instants are ISO-8601 UTC text ending in 'Z'):
    GET  /api/service/search?name=N&groupId=G          -> {"result": [service]}
    POST /api/service                                   -> {"result": service}
    POST /api/service/{sid}/version                     -> {"result": version}
    POST /api/service/{sid}/version/{vid}/usage         -> {"result": usage, "version": version}
Figures (counts, lastUsed, compatibleWithNewest) are worked out on every answer.
"""
import json
import re
import sys
import threading
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

EPOCH = "1970-01-01T00:00:00Z"
VERSION_FIELDS = ("versionNumber", "description", "baseUrl", "termsOfService", "json", "asp", "openApi")


class Store:
    def __init__(self):
        self.lock = threading.Lock()
        self.services = {}  # id -> service record (versions/usages nested as lists)
        self.last_id = 0
        self.last_stamp = datetime.fromtimestamp(0, timezone.utc)

    def new_id(self):
        self.last_id += 1
        return self.last_id

    def stamp(self):
        """Now, in whole milliseconds, always later than any stamp issued before."""
        now = datetime.now(timezone.utc)
        now = now.replace(microsecond=now.microsecond // 1000 * 1000)
        if now <= self.last_stamp:
            now = self.last_stamp + timedelta(milliseconds=1)
        self.last_stamp = now
        return now

    def record(self, **fields):
        return {"id": self.new_id(), "createdAt": self.stamp(), **fields}


def fmt(instant):
    if instant is None:
        return EPOCH
    return instant.strftime("%Y-%m-%dT%H:%M:%S.") + "%03dZ" % (instant.microsecond // 1000)


def methods_of(version):
    """The methods a version's json document offers, as comparable keys."""
    base = version.get("baseUrl") or ""
    try:
        doc = json.loads(version.get("json") or "null")
        found = set()
        for svc in (doc or {}).get("services") or []:
            for m in svc.get("methods") or []:
                path = m.get("path") or ""
                if base and path.startswith(base):
                    path = path[len(base):]
                params = [(p.get("name"), p.get("type")) for p in m.get("parameters") or []]
                found.add(json.dumps([svc.get("name"), m.get("name"), path, m.get("requestMethod"),
                                      m.get("returnType"), params], sort_keys=True))
        return found
    except (ValueError, AttributeError, TypeError):
        return set()


def usage_view(u):
    return {"id": u["id"], "createdAt": fmt(u["createdAt"]), "lastUsed": fmt(u["lastUsed"]), "usedBy": u["usedBy"]}


def part_view(p):
    return None if p is None else {**p, "createdAt": fmt(p["createdAt"])}


def last_used(version):
    return max((u["lastUsed"] for u in version["usages"]), default=None)


def version_view(service, v):
    newest = max(service["versions"], key=lambda x: x["createdAt"])
    compatible = v is newest or methods_of(v) <= methods_of(newest)
    out = {"id": v["id"], "createdAt": fmt(v["createdAt"])}
    out.update({k: v[k] for k in VERSION_FIELDS})
    out.update(contact=part_view(v["contact"]), license=part_view(v["license"]),
               numberOfUsages=len(v["usages"]), lastUsed=fmt(last_used(v)),
               compatibleWithNewest=compatible, usages=[usage_view(u) for u in v["usages"]])
    return out


def service_view(s):
    used = [t for t in (last_used(v) for v in s["versions"]) if t is not None]
    return {"id": s["id"], "createdAt": fmt(s["createdAt"]), "name": s["name"], "groupId": s["groupId"],
            "numberOfVersions": len(s["versions"]),
            "numberOfUsages": sum(len(v["usages"]) for v in s["versions"]),
            "lastUsed": fmt(max(used, default=None)),
            "versions": [version_view(s, v) for v in s["versions"]]}


STORE = Store()
VERSION_PATH = re.compile(r"^/api/service/(\d+)/version$")
USAGE_PATH = re.compile(r"^/api/service/(\d+)/version/(\d+)/usage$")


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt_, *args):
        sys.stderr.write("registry: %s %s\n" % (self.command, self.path))

    def reply(self, status, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            data = json.loads(raw or b"{}")
        except ValueError:
            return None
        return data if isinstance(data, dict) else None

    def not_found(self):
        self.reply(404, {"error": "not found"})

    do_PUT = do_DELETE = do_PATCH = do_HEAD = not_found

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path != "/api/service/search":
            return self.not_found()
        query = parse_qs(url.query)
        name, group = query.get("name", [None])[0], query.get("groupId", [None])[0]
        with STORE.lock:
            found = [service_view(s) for s in STORE.services.values()
                     if s["name"] == name and s["groupId"] == group]
        self.reply(200, {"result": found})

    def do_POST(self):
        path = urlsplit(self.path).path
        version_match, usage_match = VERSION_PATH.match(path), USAGE_PATH.match(path)
        if path != "/api/service" and not version_match and not usage_match:
            return self.not_found()
        body = self.body()
        if body is None:
            return self.reply(400, {"error": "body must be a JSON object"})
        with STORE.lock:
            if version_match:
                status, answer = add_version(int(version_match.group(1)), body)
            elif usage_match:
                status, answer = add_usage(int(usage_match.group(1)), int(usage_match.group(2)), body)
            else:
                status, answer = add_service(body)
        self.reply(status, answer)


def add_service(body):
    name, group = body.get("name"), body.get("groupId")
    if any(s["name"] == name and s["groupId"] == group for s in STORE.services.values()):
        return 409, {"error": "service %s:%s exists already" % (group, name)}
    service = STORE.record(name=name, groupId=group, versions=[])
    STORE.services[service["id"]] = service
    return 200, {"result": service_view(service)}


def add_version(sid, body):
    service = STORE.services.get(sid)
    if service is None:
        return 404, {"error": "no service %d" % sid}
    number = body.get("versionNumber")
    if any(v["versionNumber"] == number for v in service["versions"]):
        return 409, {"error": "service %d already has version %s" % (sid, number)}
    contact, lic = body.get("contact"), body.get("license")
    version = STORE.record(**{k: body.get(k) for k in VERSION_FIELDS})
    version["contact"] = STORE.record(name=contact.get("name"), email=contact.get("email")) \
        if isinstance(contact, dict) else None
    version["license"] = STORE.record(name=lic.get("name"), url=lic.get("url")) \
        if isinstance(lic, dict) else None
    version["usages"] = []
    service["versions"].append(version)
    return 200, {"result": version_view(service, version)}


def add_usage(sid, vid, body):
    service = STORE.services.get(sid)
    version = next((v for v in service["versions"] if v["id"] == vid), None) if service else None
    if version is None:
        return 404, {"error": "no version %d of service %d" % (vid, sid)}
    used_by = body.get("usedBy")
    usage = next((u for u in version["usages"] if u["usedBy"] == used_by), None)
    if usage is None:
        usage = STORE.record(usedBy=used_by)
        usage["lastUsed"] = usage["createdAt"]
        version["usages"].append(usage)
    else:
        usage["lastUsed"] = STORE.stamp()
    return 200, {"result": usage_view(usage), "version": version_view(service, version)}


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 0
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("registry listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
