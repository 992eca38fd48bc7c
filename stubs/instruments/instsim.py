#!/usr/bin/env python3
"""Instrument simulator: stand-in for the bench instruments of the main program (instrument-logger) and the links it
reaches them by, all serving one simulated bench (bench.py: a supply feeding an electronic load, a bench meter and
a panel meter, computed from their own state).

Each option starts one link; INSTR is psu, load or dmm (the default is given per option):
  --socket PORT[:INSTR]    SCPI over TCP, replies end LF (Socket, SocketAuto ports)          default psu
  --telnet PORT[:INSTR]    SCPI over telnet (Telnet port "5024t")                             default dmm
  --filter PORT[:INSTR]    SCPI with ACK/NAK control bytes (SocketFilter port "5026f")        default load
  --serial LINK[:INSTR]    SCPI on a socat pty linked as LINK, e.g. /dev/ttyUSB7              default dmm
  --udp PORT[:INSTR]       SCPI in UDP datagrams (UDP port "5030u"; run it in a network namespace)  default load
  --vxi11 PORT[:INSTR]     VXI-11: portmapper and core on one TCP port; inst0 is INSTR, gpib0,N is --gpib address N
                           (LXI instruments and the LAN-to-GPIB gateway)                    default psu
  --discovery [INSTR]      UDP portmapper on port 111 and HTTP /lxi/identification on port 80 for INSTR; run it in
                           a network namespace, with --vxi11 111                             default psu
  --ascii PORT|LINK        the panel meter's text protocol on TCP or a pty
  --modbus PORT            the load's Modbus TCP registers
  --prologix PORT|LINK     "++" GPIB adapter on TCP (LAN kind) or a pty (USB kind)
  --ar488 PORT|LINK        the same command set, as the AR488 kinds of adapter take it
  --gpib232 LINK           GPIB-232CT kind of serial GPIB controller on a pty
  --gpib ADDR:INSTR,...    the GPIB bus behind every adapter and the gateway (default 5:psu,7:load,22:dmm)
  --host ADDR              address the TCP and UDP links listen on (default 127.0.0.1)
  --log                    print every exchange

It prints "ready PID" when all links are up, and stops the socat processes when it ends (SIGTERM or SIGINT).
"""

import argparse
import os
import signal
import sys
import threading

import bench as benchmod
import gpib
import links
import modbus
import vxi11


def main():
    ap = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    for opt in ('socket', 'telnet', 'filter', 'serial', 'udp', 'vxi11', 'ascii', 'modbus', 'prologix', 'ar488',
                'gpib232'):
        ap.add_argument('--' + opt, action='append', default=[])
    ap.add_argument('--discovery', nargs='?', const='psu', default=None)
    ap.add_argument('--gpib', default='5:psu,7:load,22:dmm')
    ap.add_argument('--host', default='127.0.0.1')
    ap.add_argument('--log', action='store_true')
    a = ap.parse_args()

    lock = threading.Lock()

    def log(s):
        if a.log:
            with lock:
                print(s, flush=True)

    b = benchmod.Bench()
    bus_map = {}
    for item in a.gpib.split(','):
        if item.strip():
            addr, name = item.split(':')
            bus_map[int(addr)] = b.instrument(name.strip())

    def spec(s, default):
        """'PORT[:INSTR]' or 'LINK[:INSTR]' -> (PORT or LINK, instrument)"""
        port, _, name = s.rpartition(':') if ':' in s else (s, '', '')
        return port, b.instrument(name or default)

    ptys = []

    def stream(target, feed_factory):
        """Serves an adapter (bytes in, bytes out) on a TCP port or a pty link."""
        if target.startswith('/'):
            pty = links.PtyLink(target)
            ptys.append(pty)
            feed = feed_factory()

            def run():
                while True:
                    data = pty.read()
                    if data:
                        out = feed(data)
                        if out:
                            pty.write(out)
            threading.Thread(target=run, daemon=True).start()
        else:
            def serve(conn):
                feed = feed_factory()
                try:
                    while True:
                        data = conn.recv(4096)
                        if not data:
                            break
                        out = feed(data)
                        if out:
                            conn.sendall(out)
                except OSError:
                    pass
                finally:
                    conn.close()
            links.tcp_stream_server(a.host, int(target), serve)

    for kind, default in (('socket', 'psu'), ('telnet', 'dmm'), ('filter', 'load')):
        for s in getattr(a, kind):
            port, ins = spec(s, default)
            links.tcp_server(a.host, int(port), ins.execute, 'raw' if kind == 'socket' else kind,
                             errors=(lambda i: lambda: len(i.errors))(ins), log=log)
    for s in a.serial:
        link, ins = spec(s, 'dmm')
        ptys.append(links.pty_link(link, ins.execute, log=log))
    for s in a.udp:
        port, ins = spec(s, 'load')
        links.udp_server(a.host, int(port), ins.execute, log=log)
    for s in a.vxi11:
        port, ins = spec(s, 'psu')
        vxi11.vxi11_server(a.host, int(port), ins, bus_map, log=log)
    if a.discovery:
        vxi_port = int(spec(a.vxi11[0], 'psu')[0]) if a.vxi11 else 111
        vxi11.discovery_responder(vxi_port, b.instrument(a.discovery), log=log)
    for s in a.ascii:
        if s.startswith('/'):
            ptys.append(links.pty_link(s, b.panel.execute, log=log))
        else:
            links.tcp_server(a.host, int(s), b.panel.execute, 'crlf', log=log)
    for s in a.modbus:
        links.tcp_stream_server(a.host, int(s), modbus.ModbusLoad(b, log=log).serve)
    for s in a.prologix:
        stream(s, lambda: gpib.PlusPlusAdapter(gpib.Bus(bus_map), 'prologix', log).feed)
    for s in a.ar488:
        stream(s, lambda: gpib.PlusPlusAdapter(gpib.Bus(bus_map), 'ar488', log).feed)
    for s in a.gpib232:
        stream(s, lambda: gpib.Gpib232Adapter(gpib.Bus(bus_map), log).feed)

    stop = threading.Event()
    signal.signal(signal.SIGTERM, lambda *x: stop.set())
    signal.signal(signal.SIGINT, lambda *x: stop.set())
    print('ready %d' % os.getpid(), flush=True)
    stop.wait()
    for p in ptys:
        p.close()


if __name__ == '__main__':
    sys.exit(main())
