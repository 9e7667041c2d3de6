#!/usr/bin/env python3
"""Client of the backup service on this machine (written by the ICLI's "rpc pyscript").

    python3 this.py                   the service's status over XML-RPC
    python3 this.py <ICLI command>    runs a command of the service's text console, e.g. "settings get service.port"
"""
import socket
import sys
import xmlrpc.client

RPC_URL = "http://127.0.0.1:${rpcPort}/xmlrpc"
ICLI_PORT = ${icliPort}


def rpc():
    """The service's XML-RPC handlers, e.g. rpc().usersettings.getString("service.port")."""
    return xmlrpc.client.ServerProxy(RPC_URL, allow_none=True)


def icli(command, timeout=30.0):
    """Sends one command to the service's text console and returns its answer (prompts removed)."""
    with socket.create_connection(("127.0.0.1", ICLI_PORT), timeout=timeout) as s:
        s.sendall((command + "\r\nexit\r\n").encode("utf-8"))
        data = b""
        while True:
            chunk = s.recv(65536)
            if not chunk:
                break
            data += chunk
    text = data.decode("utf-8", "replace").replace("\r", "")
    lines = text.split("\n")[2:]
    return "\n".join(line.split("]>", 1)[-1] if "]>" in line else line for line in lines).strip()


if __name__ == "__main__":
    if len(sys.argv) > 1:
        print(icli(" ".join(sys.argv[1:])))
    else:
        for name, value in sorted(rpc().service.getServiceStatusBean().items()):
            print("%s: %s" % (name, value))
