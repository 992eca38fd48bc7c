"""VXI-11 server and LXI discovery responder (stand-in for a LAN instrument with VXI-11, for a LAN-to-GPIB gateway,
and for an instrument that answers LXI discovery, as comm/RPC, LXIInterface, LXIInterfaceMulti, VXI11Discovery and
SharedInterfaceKeysightE5810 reach them).

vxi11_server: ONC-RPC (RFC 5531) over TCP with record marking, on one port that answers both the portmapper
(program 100000 version 2: NULL, GETPORT, which gives this same port for the VXI-11 core program) and the VXI-11
core channel (program 395183 version 1: create_link, device_write, device_read, device_readstb, device_trigger,
device_clear, device_remote, device_local, device_lock, device_unlock, destroy_link). The device name given to
create_link picks the instrument: inst0 (or instN) is the LAN instrument itself, gpib0,N the instrument at GPIB
address N behind the gateway. Each link keeps the instrument's reply until device_read takes it; a read with
nothing to send waits at most min(io_timeout, 0.5 s) and answers I/O timeout (error 15).

discovery_responder: the portmapper GETPORT on UDP port 111 (the broadcast VXI11Discovery sends) and an HTTP server
with the LXI identification document (/lxi/identification) of the instrument.
"""

import socket
import struct
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

import links

PMAP_PROG, VXI11_CORE = 100000, 395183


class Xdr:
    def __init__(self, data):
        self.data, self.pos = data, 0

    def u32(self):
        v = struct.unpack('>I', self.data[self.pos:self.pos + 4])[0]
        self.pos += 4
        return v

    def opaque(self):
        n = self.u32()
        v = self.data[self.pos:self.pos + n]
        self.pos += (n + 3) & ~3
        return v


def pack_opaque(b):
    return struct.pack('>I', len(b)) + b + b'\0' * ((4 - len(b) % 4) % 4)


def rpc_reply(xid, accept, body=b''):
    return struct.pack('>IIIIII', xid, 1, 0, 0, 0, accept) + body


def parse_call(msg):
    """Returns (xid, prog, vers, proc, args reader) of a call message, or None."""
    x = Xdr(msg)
    xid, mtype = x.u32(), x.u32()
    if mtype != 0:
        return None
    x.u32()                 # rpc version
    prog, vers, proc = x.u32(), x.u32(), x.u32()
    x.u32()
    x.opaque()              # credential
    x.u32()
    x.opaque()              # verifier
    return xid, prog, vers, proc, x


class Link:
    def __init__(self, instrument):
        self.instrument = instrument
        self.out = b''
        self.locked = False


class Vxi11Device:
    """The instruments one server offers by device name, and the open links to them."""

    def __init__(self, port, default, gpib, log):
        self.port, self.default, self.gpib, self.log = port, default, gpib, log
        self.links = {}
        self.next_id = 1
        self.lock = threading.Lock()

    def instrument(self, name):
        name = name.strip().lower()
        if name.startswith('inst'):
            return self.default
        if name.startswith('gpib') and ',' in name:
            try:
                return self.gpib.get(int(name.split(',')[1]))
            except ValueError:
                return None
        return None

    def call(self, prog, vers, proc, x):
        """Returns (accept status, result body)."""
        if prog == PMAP_PROG:
            if proc == 0:
                return 0, b''
            if proc == 3:
                p, v, prot = x.u32(), x.u32(), x.u32()
                return 0, struct.pack('>I', self.port if (p == VXI11_CORE and prot == 6) else 0)
            return 3, b''
        if prog != VXI11_CORE:
            return 1, b''
        if proc == 10:                                      # create_link
            x.u32()
            x.u32()
            x.u32()
            name = x.opaque().decode('latin-1')
            ins = self.instrument(name)
            if ins is None:
                self.log('create_link %r: no such device' % name)
                return 0, struct.pack('>IIII', 3, 0, 0, 0)
            with self.lock:
                lid = self.next_id
                self.next_id += 1
                self.links[lid] = Link(ins)
            self.log('create_link %r -> %d' % (name, lid))
            return 0, struct.pack('>IIII', 0, lid, self.port, 1024)
        lid = x.u32()
        link = self.links.get(lid)
        if link is None:
            return 0, struct.pack('>I', 4) + (struct.pack('>II', 0, 0) if proc == 12 else
                                             struct.pack('>I', 0) if proc in (11, 13) else b'')
        if proc == 11:                                      # device_write
            x.u32()
            x.u32()
            x.u32()
            data = x.opaque()
            for line in data.decode('latin-1').replace('\r', '\n').split('\n'):
                if line.strip():
                    r = link.instrument.execute(line)
                    self.log('write %d %r -> %r' % (lid, line, r))
                    if r is not None:
                        link.out += r.encode('latin-1') + b'\n'
            return 0, struct.pack('>II', 0, len(data))
        if proc == 12:                                      # device_read
            size, io_timeout = x.u32(), x.u32()
            x.u32()
            flags, term = x.u32(), x.u32()
            end = time.monotonic() + min(io_timeout, 500) / 1000.0
            while not link.out and time.monotonic() < end:
                time.sleep(0.01)
            if not link.out:
                return 0, struct.pack('>II', 15, 0) + pack_opaque(b'')
            data = link.out[:size]
            reason = 0
            if flags & 0x80 and (term & 0xff) in data:
                data = data[:data.index(term & 0xff) + 1]
                reason |= 2
            link.out = link.out[len(data):]
            reason |= 4 if not link.out else (1 if len(data) >= size else 0)
            return 0, struct.pack('>II', 0, reason) + pack_opaque(data)
        if proc == 13:                                      # device_readstb
            return 0, struct.pack('>II', 0, 16 if link.out else 0)
        if proc == 14:                                      # device_trigger
            link.instrument.trigger()
            return 0, struct.pack('>I', 0)
        if proc == 15:                                      # device_clear
            link.out = b''
            link.instrument.device_clear()
            return 0, struct.pack('>I', 0)
        if proc in (16, 17, 18, 19):                        # remote, local, lock, unlock
            link.locked = proc == 18 or (link.locked and proc != 19)
            return 0, struct.pack('>I', 0)
        if proc == 23:                                      # destroy_link
            with self.lock:
                self.links.pop(lid, None)
            self.log('destroy_link %d' % lid)
            return 0, struct.pack('>I', 0)
        return 3, b''


def _serve_rpc(conn, dev):
    try:
        while True:
            msg = b''
            last = False
            while not last:
                hdr = _recv_all(conn, 4)
                if hdr is None:
                    return
                n = struct.unpack('>I', hdr)[0]
                last = bool(n & 0x80000000)
                frag = _recv_all(conn, n & 0x7fffffff)
                if frag is None:
                    return
                msg += frag
            call = parse_call(msg)
            if call is None:
                continue
            xid, prog, vers, proc, x = call
            try:
                accept, body = dev.call(prog, vers, proc, x)
            except (struct.error, IndexError):
                accept, body = 4, b''
            reply = rpc_reply(xid, accept, body)
            conn.sendall(struct.pack('>I', 0x80000000 | len(reply)) + reply)
    except OSError:
        pass
    finally:
        conn.close()


def _recv_all(conn, n):
    b = b''
    while len(b) < n:
        d = conn.recv(n - len(b))
        if not d:
            return None
        b += d
    return b


def vxi11_server(host, port, default, gpib, log=lambda s: None):
    dev = Vxi11Device(port, default, gpib, log)
    links.tcp_stream_server(host, port, lambda conn: _serve_rpc(conn, dev))
    return dev


def discovery_responder(vxi_port, instrument, http_port=80, log=lambda s: None):
    """UDP portmapper on port 111 and the LXI identification page on http_port, on every address."""
    udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    udp.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    udp.bind(('', 111))
    dev = Vxi11Device(vxi_port, None, {}, log)

    def run_udp():
        while True:
            msg, addr = udp.recvfrom(2000)
            try:
                call = parse_call(msg)
                if call is None:
                    continue
                xid, prog, vers, proc, x = call
                accept, body = dev.call(prog, vers, proc, x) if prog == PMAP_PROG else (1, b'')
            except (struct.error, IndexError):
                continue
            log('discovery GETPORT from %s' % (addr,))
            udp.sendto(rpc_reply(xid, accept, body), addr)
    threading.Thread(target=run_udp, daemon=True).start()

    maker, model, serial, firmware = instrument.idn
    doc = ('<?xml version="1.0" encoding="UTF-8"?>\n'
           '<LXIDevice xmlns="http://www.lxistandard.org/InstrumentIdentification/1.0">\n'
           '  <Manufacturer>%s</Manufacturer>\n  <Model>%s</Model>\n  <SerialNumber>%s</SerialNumber>\n'
           '  <FirmwareRevision>%s</FirmwareRevision>\n  <ManufacturerDescription>Simulated bench instrument'
           '</ManufacturerDescription>\n  <LXIVersion>1.4</LXIVersion>\n</LXIDevice>\n'
           % (maker, model, serial, firmware)).encode()

    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            if self.path.rstrip('/') == '/lxi/identification':
                self.send_response(200)
                self.send_header('Content-Type', 'text/xml')
                self.send_header('Content-Length', str(len(doc)))
                self.end_headers()
                self.wfile.write(doc)
            else:
                self.send_error(404)

        def log_message(self, fmt, *args):
            log('http ' + fmt % args)

    httpd = ThreadingHTTPServer(('', http_port), Handler)
    threading.Thread(target=httpd.serve_forever, daemon=True).start()
    return udp, httpd
