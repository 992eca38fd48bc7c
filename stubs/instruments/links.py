"""Line links of the simulated instruments (stand-in for an instrument's LAN socket, telnet port, serial port and UDP
port, as SocketInterface, TelnetInterface, SocketFilterInterface, SerialLineInterface and UDPInterface reach them).

Every link hands each received line (ended by CR, LF or CR LF) to a handler that returns the reply text or None, and
sends the reply back with the link's line end:
- tcp_server 'raw': plain SCPI socket, replies end with LF; 'crlf': the same with CR LF.
- tcp_server 'telnet': sends telnet option offers (IAC WILL ECHO, IAC WILL SUPPRESS-GO-AHEAD, IAC DO NAWS) when a
  client connects, drops telnet commands from what it receives, and ends each reply with CR LF and IAC GA.
- tcp_server 'filter': acknowledges every line with ACK (0x06), or NAK (0x15) when the instrument's error queue
  grew, before the reply; such control bytes are what a SocketFilter port strips.
- pty_link: a socat pty pair, one end linked where the program opens it (e.g. /dev/ttyUSB7), replies end CR LF.
- udp_server: one datagram a command line, the reply in one datagram to the sender's address and port.
"""

import os
import select
import socket
import sys
import threading
import time

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
import ptypair

IAC, WILL, WONT, DO, DONT, SB, SE, GA = 255, 251, 252, 253, 254, 250, 240, 249
ACK, NAK = b'\x06', b'\x15'


class LineSplitter:
    def __init__(self):
        self.buf = b''
        self.last_cr = False

    def feed(self, data):
        lines = []
        for b in data:
            if b in (10, 13):
                if b == 10 and self.last_cr:
                    self.last_cr = False
                    continue
                self.last_cr = b == 13
                lines.append(self.buf.decode('latin-1'))
                self.buf = b''
            else:
                self.last_cr = False
                self.buf += bytes([b])
        return lines


def strip_telnet(data, state):
    """Removes telnet command sequences; state carries a split sequence over to the next call."""
    out = b''
    for b in data:
        s = state.get('s', 0)
        if s == 0:
            if b == IAC:
                state['s'] = 1
            else:
                out += bytes([b])
        elif s == 1:
            if b == IAC:
                out += bytes([b])
                state['s'] = 0
            elif b in (WILL, WONT, DO, DONT):
                state['s'] = 2
            elif b == SB:
                state['s'] = 3
            else:
                state['s'] = 0
        elif s == 2:
            state['s'] = 0
        elif s == 3:
            if b == IAC:
                state['s'] = 4
        elif s == 4:
            state['s'] = 0 if b == SE else 3
    return out


def _serve_client(conn, handler, kind, errors, log):
    split = LineSplitter()
    tstate = {}
    try:
        if kind == 'telnet':
            conn.sendall(bytes([IAC, WILL, 1, IAC, WILL, 3, IAC, DO, 31]))
        while True:
            data = conn.recv(4096)
            if not data:
                break
            if kind == 'telnet':
                data = strip_telnet(data, tstate)
            for line in split.feed(data):
                if not line.strip():
                    continue
                before = errors() if errors else 0
                reply = handler(line)
                log('%s rx %r tx %r' % (kind, line, reply))
                out = b''
                if kind == 'filter':
                    out += NAK if errors and errors() > before else ACK
                if reply is not None:
                    out += reply.encode('latin-1') + (b'\r\n' if kind != 'raw' else b'\n')
                    if kind == 'telnet':
                        out += bytes([IAC, GA])
                if out:
                    conn.sendall(out)
    except OSError:
        pass
    finally:
        conn.close()


def tcp_server(host, port, handler, kind='raw', errors=None, log=lambda s: None):
    """Listens on host:port; each client gets its own thread. errors() returns the instrument's error count."""
    return tcp_stream_server(host, port, lambda conn: _serve_client(conn, handler, kind, errors, log))


def tcp_stream_server(host, port, serve):
    """Listens on host:port and runs serve(conn) in a thread for each client (line links, adapters, Modbus and
    VXI-11)."""
    srv = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    srv.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    srv.bind((host, port))
    srv.listen(8)

    def run():
        while True:
            conn, _ = srv.accept()
            conn.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)
            threading.Thread(target=serve, args=(conn,), daemon=True).start()
    threading.Thread(target=run, daemon=True).start()
    return srv


class PtyLink:
    """A socat pty pair: the program opens `link`, the simulator the other end (/tmp/instsim-<name>)."""

    def __init__(self, link):
        self.link = link
        self.end = '/tmp/instsim-' + os.path.basename(link)
        self.proc, self.fd = ptypair.open_pair(link, self.end)
        self.lock = threading.Lock()

    def read(self, timeout=0.2):
        r, _, _ = select.select([self.fd], [], [], timeout)
        if not r:
            return b''
        try:
            return os.read(self.fd, 4096)
        except OSError:
            time.sleep(0.05)
            return b''

    def write(self, data):
        with self.lock:
            os.write(self.fd, data)

    def close(self):
        self.proc.terminate()
        self.proc.wait()


def pty_link(link, handler, log=lambda s: None):
    """Serves text lines on a pty pair; replies end with CR LF."""
    pty = PtyLink(link)

    def run():
        split = LineSplitter()
        while True:
            for line in split.feed(pty.read()):
                if not line.strip():
                    continue
                reply = handler(line)
                log('serial rx %r tx %r' % (line, reply))
                if reply is not None:
                    pty.write(reply.encode('latin-1') + b'\r\n')
    threading.Thread(target=run, daemon=True).start()
    return pty


def udp_server(host, port, handler, log=lambda s: None):
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind((host, port))

    def run():
        while True:
            data, addr = sock.recvfrom(2000)
            for line in LineSplitter().feed(data + b'\n'):
                if not line.strip():
                    continue
                reply = handler(line)
                log('udp %s rx %r tx %r' % (addr, line, reply))
                if reply is not None:
                    sock.sendto(reply.encode('latin-1') + b'\n', addr)
    threading.Thread(target=run, daemon=True).start()
    return sock
