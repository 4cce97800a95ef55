"""Stand-in for Chaquopy's `java` module (see stubs/com/chaquo/python/Python.java).

serve() is the child process's loop: it runs the JVM's calls of the app's modules, each on a thread
of its own, and jclass(name).method(*args) asks the JVM to run a static method. bytes travel as
base64; a failure on either side comes back as an exception carrying its message.
"""
import base64
import importlib
import itertools
import json
import os
import sys
import threading

_lock = threading.Lock()
_ids = itertools.count(1)
_waiting = {}
_channel = None


def _send(message):
    with _lock:
        _channel.write(json.dumps(message) + "\n")
        _channel.flush()


def _encode(value):
    if isinstance(value, (bytes, bytearray)):
        return {"bytes": base64.b64encode(bytes(value)).decode("ascii")}
    return value


def _decode(value):
    if isinstance(value, dict) and "bytes" in value:
        return base64.b64decode(value["bytes"])
    return value


class _Static:
    def __init__(self, name):
        self._name = name

    def __getattr__(self, method):
        def call(*args):
            done = threading.Event()
            with _lock:
                number = next(_ids)
            _waiting[number] = [done, None]
            _send({"jcall": number, "class": self._name, "name": method, "args": [_encode(a) for a in args]})
            done.wait()
            reply = _waiting.pop(number)[1]
            if "error" in reply:
                raise Exception(reply["error"])
            return _decode(reply.get("value"))
        return call


def jclass(name):
    return _Static(name)


def _call(message):
    try:
        function = getattr(importlib.import_module(message["module"]), message["name"])
        reply = {"reply": message["call"], "value": str(function(*message["args"]))}
    except BaseException as e:
        reply = {"reply": message["call"], "error": f"{type(e).__name__}: {e}"}
    _send(reply)


def serve():
    global _channel
    # The channel keeps the real stdout; whatever the app prints goes to stderr instead.
    _channel = os.fdopen(os.dup(1), "w", encoding="utf-8")
    os.dup2(2, 1)
    sys.stdout = sys.stderr
    for line in sys.stdin:
        message = json.loads(line)
        if "jreply" in message:
            entry = _waiting[message["jreply"]]
            entry[1] = message
            entry[0].set()
        else:
            threading.Thread(target=_call, args=(message,), daemon=True).start()
    os._exit(0)
