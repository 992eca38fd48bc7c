"""GPIB adapters (stand-in for the GPIB controllers that shared/SharedInterfacePrologixUSB, ...PrologixEthernet,
...AR488, ...AR488Lan and ...NSGPIB232CT drive): each passes the commands it gets to the simulated instrument at the
selected GPIB address on its own bus and returns that instrument's reply when the program asks it to read.

PlusPlusAdapter, the "++" command set (both the serial/USB and the LAN kinds): a line that starts with "++" is an
adapter command, any other line is data for the instrument at ++addr, with ESC (0x1B) before a CR, LF, ESC or '+'
that belongs to the data. Commands (any case): addr [n], auto [0|1] (1: read after each query), read [eoi|char],
read_tmo_ms n, mode, eoi, eos, eot_enable, eot_char, clr, llo, loc, trg, ifc, spoll [n], srq, ver, rst, default,
savecfg. "++read" returns the instrument's pending reply, up to the given end character when one is given; with
nothing pending it waits read_tmo_ms and returns nothing, as the adapter does.

Gpib232Adapter, the command set of the serial GPIB-232CT kind of controller: "WRT n" then a line of data for address
n; "RD #count,n" returns up to count bytes of address n's reply as one line (ended CR LF); "TMO seconds",
"EOS D" / "EOS R,char", "CLR n", "LOC n", "TRG n"; other lines (the settings the program sends at start) are taken
and ignored.
"""

import time

import links

ESC = 0x1b


class Bus:
    """Instruments by GPIB address, each with the reply it holds until it is addressed to talk."""

    def __init__(self, instruments):
        self.instruments = instruments
        self.out = {a: b'' for a in instruments}

    def write(self, addr, line):
        ins = self.instruments.get(addr)
        if ins is None or not line.strip():
            return
        r = ins.execute(line)
        if r is not None:
            self.out[addr] += r.encode('latin-1') + b'\n'

    def read(self, addr, timeout, end=None, count=None):
        if not self.out.get(addr):
            time.sleep(timeout)
            return None
        data = self.out[addr]
        if end is not None and end in data:
            data = data[:data.index(end) + 1]
        if count is not None:
            data = data[:count]
        self.out[addr] = self.out[addr][len(data):]
        return data

    def clear(self, addr):
        if addr in self.out:
            self.out[addr] = b''
            self.instruments[addr].device_clear()

    def trigger(self, addr):
        if addr in self.instruments:
            self.instruments[addr].trigger()


class PlusPlusAdapter:
    def __init__(self, bus, name, log=lambda s: None):
        self.bus, self.name, self.log = bus, name, log
        self.defaults()
        self.line = b''
        self.esc = False
        self.last_cr = False

    def defaults(self):
        self.addr, self.auto, self.tmo, self.eoi, self.eos, self.eot, self.eot_char = 0, False, 0.5, 1, 0, 0, 10

    def feed(self, data):
        """Takes received bytes, returns the bytes to send back."""
        out = b''
        for b in data:
            if self.esc:
                self.line += bytes([b])
                self.esc = False
            elif b == ESC:
                self.esc = True
            elif b in (10, 13):
                if not (b == 10 and self.last_cr):
                    out += self.handle(self.line)
                    self.line = b''
                self.last_cr = b == 13
                continue
            else:
                self.line += bytes([b])
            self.last_cr = False
        return out

    def handle(self, raw):
        text = raw.decode('latin-1')
        if not text.startswith('++'):
            self.bus.write(self.addr, text)
            self.log('%s addr %d data %r' % (self.name, self.addr, text))
            if self.auto and '?' in text:
                return self.bus.read(self.addr, self.tmo) or b''
            return b''
        w = text[2:].split()
        if not w:
            return b''
        cmd, args = w[0].lower(), w[1:]
        self.log('%s %s %s' % (self.name, cmd, ' '.join(args)))
        if cmd == 'addr':
            if args:
                self.addr = int(args[0])
                return b''
            return b'%d\r\n' % self.addr
        if cmd == 'auto':
            if args:
                self.auto = args[0] != '0'
                return b''
            return b'%d\r\n' % self.auto
        if cmd == 'read_tmo_ms':
            if args:
                self.tmo = int(args[0]) / 1000.0
                return b''
            return b'%d\r\n' % int(self.tmo * 1000)
        if cmd == 'read':
            end = None
            if args and args[0].lower() != 'eoi':
                end = bytes([int(args[0]) & 0xff])
            return self.bus.read(self.addr, self.tmo, end) or b''
        if cmd in ('eoi', 'eos', 'eot_enable', 'eot_char', 'mode'):
            attr = {'eoi': 'eoi', 'eos': 'eos', 'eot_enable': 'eot', 'eot_char': 'eot_char', 'mode': None}[cmd]
            if args:
                if attr:
                    setattr(self, attr, int(args[0]))
                return b''
            return b'%d\r\n' % (getattr(self, attr) if attr else 1)
        if cmd == 'clr':
            self.bus.clear(self.addr)
        elif cmd == 'trg':
            self.bus.trigger(self.addr)
        elif cmd in ('spoll',):
            a = int(args[0]) if args else self.addr
            return b'%d\r\n' % (16 if self.bus.out.get(a) else 0)
        elif cmd == 'srq':
            return b'0\r\n'
        elif cmd == 'ver':
            return ('GPIB adapter stand-in (%s) version 1.0\r\n' % self.name).encode()
        elif cmd in ('rst', 'default'):
            self.defaults()
        return b''


class Gpib232Adapter:
    def __init__(self, bus, log=lambda s: None):
        self.bus, self.log = bus, log
        self.tmo, self.eos = 1.0, None
        self.pending_wrt = None
        self.split = links.LineSplitter()

    def feed(self, data):
        return b''.join(self.handle(line) for line in self.split.feed(data))

    def handle(self, text):
        if self.pending_wrt is not None:
            addr, self.pending_wrt = self.pending_wrt, None
            self.log('gpib232 wrt %d %r' % (addr, text))
            self.bus.write(addr, text)
            return b''
        w = text.strip().replace(',', ' ').split()
        if not w:
            return b''
        cmd = w[0].lower()
        self.log('gpib232 %r' % text)
        try:
            if cmd == 'wrt' and len(w) > 1:
                self.pending_wrt = int(w[1])
            elif cmd == 'rd' and len(w) > 2:
                count = int(w[1].lstrip('#'))
                data = self.bus.read(int(w[2]), self.tmo, self.eos, count)
                if data is not None:
                    return data.rstrip(b'\r\n') + b'\r\n'
            elif cmd == 'tmo' and len(w) > 1:
                self.tmo = float(w[1])
            elif cmd == 'eos' and len(w) > 1:
                self.eos = bytes([int(w[2]) & 0xff]) if w[1].lower() == 'r' and len(w) > 2 else None
            elif cmd == 'clr' and len(w) > 1:
                self.bus.clear(int(w[1]))
            elif cmd == 'trg' and len(w) > 1:
                self.bus.trigger(int(w[1]))
        except ValueError:
            pass
        return b''
