#!/usr/bin/env python3
"""Stand-in for the meters and small instruments that the main program (instrument-logger) reaches through its own
protocol drivers: DeviceUnitDMM, DeviceDMM2 (#subDriver Definition), DeviceVC8145, DeviceFlukeDMM,
DeviceKeysightDMM, DeviceSingleValue, DeviceSCPIx and the built-in DeviceThermoSensor, DeviceRelay,
DeviceThermoAndMore and DeviceDischarger. The frames the UnitDMM meters send are the ones the dmm/ decoders read
(sub=2: 9 characters as DecodeUNITUT71E; sub=1 and 3: 12 characters as DecoderES51922 and DecoderMastechMS8040).

Each device is served on an endpoint: a path such as /dev/ttyUSB25 is a socat pty pair, one end linked there
(jSerialComm lists it), the other end (/tmp/meter_sim-ttyUSB25, outside /dev) served here; a number is a TCP port on
127.0.0.1. Each device works from its own state: the meters measure a simulated bench (a voltage, a current, a
resistor, a frequency, ... that drift over time) in the function their dial or their remote commands select, send
unasked what the real kind sends unasked, and answer what they are asked in the frames and checksums their driver
reads; the instruments follow the set commands the driver and its setup popups send (a supply into a load resistor,
relays, sensors whose columns follow ENABLE and INCLUDE, a discharger emptying a cell).

Usage: meter_sim.py FAMILY@ENDPOINT[,key=value...] ...
  families: unitdmm (sub=1|2|3|4|5), dmm2, vc8145, fluke (sub=1|2), keysight, singlevalue (query=READ?), scpix
            (prompt=1), thermosensor, relay, thermoandmore, discharger
  meters with a dial take dial=VDC+OHM+... (VDC VAC ADC OHM HZ CAP TEMP) and turn=SECONDS (the dial is turned to
  the next function that often; 0 = never), interval=SECONDS between unasked reports.
  e.g. meter_sim.py unitdmm@/dev/ttyUSB25,sub=2,dial=VDC+OHM,turn=20 dmm2@6501 scpix@6503
It prints "ready" when every endpoint is up, and stops its socat processes when it ends (SIGTERM or SIGINT).
"""

import math
import os
import random
import select
import signal
import socket
import subprocess
import sys
import threading
import time
import tty

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
import ptypair

START = time.monotonic()
STOP = threading.Event()


def now():
    return time.monotonic() - START


def log(msg):
    sys.stderr.write('meter_sim: %s\n' % msg)
    sys.stderr.flush()


# ---------------------------------------------------------------------------------------------------------------
# The bench the meters measure: each function reads its own slowly drifting quantity.

def measure(func, t):
    def wave(period, phase=0.0):
        return math.sin(2 * math.pi * t / period + phase)
    if func == 'VDC':
        return 5.0 + 0.3 * wave(40) + random.gauss(0, 0.0005)
    if func == 'VAC':
        return 230.0 + 1.5 * wave(25, 1) + random.gauss(0, 0.05)
    if func == 'ADC':
        return 0.250 + 0.02 * wave(30, 2) + random.gauss(0, 0.0001)
    if func == 'OHM':
        return 4700.0 * (1 + 0.004 * (2.0 * wave(60, 3))) + random.gauss(0, 0.5)
    if func == 'HZ':
        return 50.0 + 0.05 * wave(20, 4) + random.gauss(0, 0.001)
    if func == 'CAP':
        return 10e-6 * (1 + 0.01 * wave(50)) + random.gauss(0, 1e-9)
    if func == 'TEMP':
        return 23.0 + 2.0 * wave(120, 5) + random.gauss(0, 0.02)
    raise ValueError(func)


class Dial:
    """A meter's function switch: a fixed function, or one that is turned to the next on a schedule."""

    def __init__(self, opts, supported, default='VDC'):
        funcs = [f.upper() for f in opts.get('dial', default).split('+') if f]
        self.funcs = [f for f in funcs if f in supported] or [default]
        self.turn = float(opts.get('turn', 0))
        self.remote = None              # a function chosen by a remote command wins over the dial

    def func(self, t):
        if self.remote:
            return self.remote
        if self.turn <= 0:
            return self.funcs[0]
        return self.funcs[int(t / self.turn) % len(self.funcs)]


def pick_range(value, scale_of, limit, ranges):
    """Smallest range index whose count (value / scale) fits in the display; the meter's autorange."""
    for r in ranges:
        count = int(round(abs(value) / scale_of(r)))
        if count <= limit:
            return r, count
    return None, None


# ---------------------------------------------------------------------------------------------------------------
# Devices. feed() takes bytes the program sent on one session (the serial port, or one TCP connection) and returns
# the answer; tick() returns what the device sends unasked now (to every session).

class Device:
    def __init__(self, opts):
        self.opts = opts
        self.lock = threading.Lock()

    def feed(self, session, data):
        return b''

    def tick(self, t):
        return b''


class LineDevice(Device):
    """Text commands ended by CR or LF; each answer line ends with eol_out."""
    eol_out = b'\r\n'

    def __init__(self, opts):
        super().__init__(opts)
        self.buffers = {}

    def feed(self, session, data):
        buf = self.buffers.get(session, b'') + data
        out = b''
        while True:
            cut = [i for i in (buf.find(b'\r'), buf.find(b'\n')) if i >= 0]
            if not cut:
                break
            line, buf = buf[:min(cut)], buf[min(cut) + 1:]
            line = line.decode('latin-1').strip()
            if not line:
                continue
            with self.lock:
                answer = self.command(line, now())
            if answer is None:
                continue
            for a in (answer if isinstance(answer, list) else [answer]):
                out += a if isinstance(a, bytes) else a.encode('latin-1') + self.eol_out   # bytes: sent as they are
        self.buffers[session] = buf
        return out

    def command(self, line, t):
        return None


class StreamingMeter(Device):
    """A meter that sends a reading frame on its own every interval seconds."""
    interval = 0.5

    def __init__(self, opts, supported):
        super().__init__(opts)
        self.dial = Dial(opts, supported)
        self.interval = float(opts.get('interval', self.interval))
        self.due = 0.0

    def tick(self, t):
        if t < self.due:
            return b''
        self.due = t + self.interval
        func = self.dial.func(t)
        return self.frame(func, measure(func, t))


class UnitDmm(StreamingMeter):
    """DeviceUnitDMM: sends a reading about twice a second. sub=2 (and 4, the models whose driver multiplies
    resistance by ten): 9 characters (5 digits, range, function, AC/DC bits, sign bit); sub=1: 12 characters (range,
    5 digits, function, status); sub=3: as 1 with the digits least significant first; sub=5: a 14-byte binary
    packet (sign, 4 digits, decimal position, 4 status bytes, CR LF). Text frames end with CR LF, and every status
    character is 0x30 plus its bits, as the meters send them."""

    SUPPORTED = {1: ('VDC', 'VAC', 'ADC', 'OHM', 'HZ', 'CAP'), 2: ('VDC', 'VAC', 'ADC', 'OHM', 'HZ', 'CAP', 'TEMP'),
                 3: ('VDC', 'VAC', 'ADC', 'OHM', 'HZ', 'CAP', 'TEMP'), 5: ('VDC', 'ADC', 'OHM', 'HZ', 'CAP', 'TEMP')}

    def __init__(self, opts):
        self.sub = int(opts.get('sub', 2))
        super().__init__(opts, self.SUPPORTED[3 if self.sub == 3 else 1 if self.sub == 1 else 5 if self.sub == 5 else 2])

    def frame(self, func, v):
        return getattr(self, 'frame%d' % (2 if self.sub == 4 else self.sub))(func, v)

    def frame2(self, func, v):
        # function code, AC/DC bits, and the scale of one count in range f
        ohm = 1e2 if self.sub == 4 else 1e3
        code, acdc, scale = {'VDC': ('1', 2, lambda f: 10 ** f / 1e5), 'VAC': ('2', 1, lambda f: 10 ** f / 1e5),
                             'ADC': ('9', 2, lambda f: 10 ** f / 1e4), 'OHM': ('4', 0, lambda f: 10 ** f / ohm),
                             'HZ': ('<', 0, lambda f: 10 ** f / 1e3), 'CAP': ('5', 0, lambda f: 10 ** f / 1e13),
                             'TEMP': ('6', 0, lambda f: 0.1)}[func]
        f, count = pick_range(v, scale, 39999, range(0, 8))
        digits = '%05d' % count if f is not None else '00<00'
        return ('%s%d%s%s%s\r\n' % (digits, f or 0, code, chr(0x30 | acdc), chr(0x30 | (4 if v < 0 else 0)))).encode()

    def frame1(self, func, v):
        code, acdc, scale = {'VDC': ('1', 8, lambda f: 1e-4), 'VAC': ('1', 4, lambda f: 1e-4),
                             'ADC': ('0', 8, lambda f: 10 ** f / 1e3), 'OHM': ('3', 0, lambda f: 10 ** f / 1e2),
                             'HZ': ('2', 0, lambda f: 10 ** f / (1e3 if f > 2 else 1e2)),
                             'CAP': ('6', 0, lambda f: 10 ** f / 1e12)}[func]
        f, count = pick_range(v, scale, 99999, range(0, 10))
        status = (4 if v < 0 else 0) | (1 if f is None else 0)
        digits = '%05d' % (count if f is not None else 0)
        return ('%d%s%s%s0%s%s0\r\n' % (f or 0, digits, code, chr(0x30 | status), chr(0x30 | (8 if f is None else 0)),
                                        chr(0x30 | acdc))).encode()

    def frame3(self, func, v):
        factors = (0.1e-3, 1e-3, 10e-3, 0.1, 1, 10, 100, 1e3, 10e3, 100e3)
        code, acdc, mult = {'VDC': ('1', 8, lambda f: 1), 'VAC': ('1', 4, lambda f: 1), 'ADC': ('0', 8, lambda f: 10),
                            'OHM': ('3', 0, lambda f: 100), 'HZ': ('2', 0, lambda f: 10 if f > 2 else 100),
                            'CAP': ('6', 0, lambda f: 1e-8), 'TEMP': ('4', 0, lambda f: 1e4)}[func]
        f, count = pick_range(v, lambda f: factors[f] * mult(f), 21999, range(0, 10))
        status = (4 if v < 0 else 0) | (1 if f is None else 0)
        digits = ('%05d' % (count if f is not None else 0))[::-1]
        return ('%d%s%s%s00%s0\r\n' % (f or 0, digits, code, chr(0x30 | status), chr(0x30 | acdc))).encode()

    def frame5(self, func, v):
        # unit bits of status byte 4, and the SI prefix that keeps the 4 digits in range
        av = abs(v)
        prefixes = {'m': (1e-3, 2, 0x40), 'u': (1e-6, 2, 0x80), 'n': (1e-9, 1, 0x02), 'k': (1e3, 2, 0x20),
                    'M': (1e6, 2, 0x10), '': (1, 0, 0)}
        unit, sb1 = {'VDC': (0x80, 0x10), 'ADC': (0x40, 0x10), 'OHM': (0x20, 0), 'HZ': (0x08, 0), 'CAP': (0x04, 0),
                     'TEMP': (0x02, 0)}[func]
        if func == 'CAP':
            p = 'u' if av >= 1e-6 else 'n'
        elif func == 'OHM':
            p = 'M' if av >= 1e6 else 'k' if av >= 1e3 else ''
        elif func in ('VDC', 'ADC'):
            p = 'm' if av < 1 else ''
        else:
            p = 'k' if av >= 1e4 else ''
        mult, sbyte, bit = prefixes[p]
        x = av / mult
        for dp, shift in (('1', 1000), ('2', 100), ('3', 10), ('0', 1)):
            count = int(round(x * shift))
            if count <= 9999:
                break
        digits = b'%04d' % count if count <= 9999 else b'0?00'
        sb = [sb1, bit if sbyte == 1 else 0, bit if sbyte == 2 else 0, unit]
        return (b'-' if v < 0 else b'+') + digits + b' ' + dp.encode() + bytes(sb) + b'\x00\r\n'


class LcdMeter(StreamingMeter):
    """DeviceDMM2 with #subDriver Definition: a meter that sends the segments of its LCD three times a second as a
    9-byte packet, laid out as its definition (definitions-meter/MeterSimDMM2.txt) describes: 0xA5, four digits
    (bits p g f e d c b a, the decimal point p lights left of its digit), then a byte of sign/AC/DC, a byte of the
    unit (V A Ohm Hz F C) and a byte of the SI prefix (M k m u n), and a status byte."""
    interval = 0.33
    SEG = {'0': 'abcdef', '1': 'bc', '2': 'abged', '3': 'abcdg', '4': 'fgbc', '5': 'afgcd', '6': 'afedcg',
           '7': 'abc', '8': 'abcdefg', '9': 'abcdfg', 'L': 'fed', 'O': 'abcdef', '-': 'g', ' ': ''}

    def __init__(self, opts):
        super().__init__(opts, ('VDC', 'VAC', 'ADC', 'OHM', 'HZ', 'CAP', 'TEMP'))

    @classmethod
    def segments(cls, ch, point):
        return sum(1 << 'abcdefgp'.index(s) for s in cls.SEG[ch]) | (0x80 if point else 0)

    def frame(self, func, v):
        unit = {'VDC': 0x80, 'VAC': 0x80, 'ADC': 0x40, 'OHM': 0x20, 'HZ': 0x10, 'CAP': 0x08, 'TEMP': 0x04}[func]
        flags = {'VDC': 0x20, 'ADC': 0x20, 'VAC': 0x40}.get(func, 0) | (0x80 if v < 0 else 0)
        av = abs(v)
        prefix, mult = 0, 1
        for bit, m in ((0x80, 1e6), (0x40, 1e3), (0, 1), (0x20, 1e-3), (0x10, 1e-6), (0x08, 1e-9)):
            if av >= m * 0.9999 or m == 1e-9:
                prefix, mult = bit, m
                break
        if func == 'TEMP' or (func in ('VDC', 'VAC', 'ADC', 'HZ') and mult > 1):
            prefix, mult = 0, 1
        x = av / mult
        text, point = ' OL ', 0
        for p, shift in ((1, 1000), (2, 100), (3, 10), (0, 1)):
            if int(round(x * shift)) <= 9999:
                text, point = '%4d' % int(round(x * shift)), p
                break
        if point:   # leading zero before the point, as the display shows it
            text = text[:point - 1].rjust(point - 1) + text[point - 1:].replace(' ', '0')
        digits = [self.segments(text[i], point and i == point) for i in range(4)]
        return bytes([0xA5] + digits + [flags, unit, prefix, 0])


class Vc8145(Device):
    """DeviceVC8145: polled with one byte 0x89, answers a 12-byte packet: 0x89, function<<3 | variant, range<<3,
    0, sign (0x10), five ASCII digits ('>' when out of range) and two bytes 0."""
    CODES = {'VDC': (11, 0, 1), 'VAC': (15, 0, 1), 'ADC': (5, 0, 1), 'OHM': (12, 0, 1e2), 'HZ': (10, 0, 10),
             'CAP': (9, 0, 1e-9), 'TEMP': (8, 0, 10)}

    def __init__(self, opts):
        super().__init__(opts)
        self.dial = Dial(opts, tuple(self.CODES))

    def feed(self, session, data):
        out = b''
        for b in data:
            if b == 0x89:
                t = now()
                func = self.dial.func(t)
                out += self.frame(func, measure(func, t))
        return out

    def frame(self, func, v):
        code, variant, mult = self.CODES[func]
        r, count = pick_range(v, lambda r: 10 ** (r - 4) * mult, 79999, range(0, 8))
        digits = b'%05d' % count if r is not None else b'>0000'
        return bytes([0x89, code << 3 | variant, (7 if r is None else r) << 3, 0, 0x10 if v < 0 else 0]) + digits + b"\x00\x00"


class Fluke(LineDevice):
    """DeviceFlukeDMM: commands ID and QM ended by CR; each answer is a status line ("0" done, "1" unknown command)
    and then the data line. sub=1: QM gives "QM,+5.0123 V DC" style text with an SI prefix on the unit; sub=2: QM
    gives "value,UNIT,STATE,ATTRIBUTE". The ID answer starts with the brand word the driver checks."""

    def __init__(self, opts):
        super().__init__(opts)
        self.sub = int(opts.get('sub', 1))
        self.dial = Dial(opts, ('VDC', 'VAC', 'ADC', 'OHM', 'HZ', 'CAP', 'TEMP'))

    def command(self, line, t):
        cmd = line.upper()
        if cmd == 'ID':
            return ['0', 'FLUKE SIM%d,V1.%d,000%05d' % (self.sub, self.sub, 4217)]
        if cmd == 'QM':
            func = self.dial.func(t)
            v = measure(func, t)
            return ['0', self.qm1(func, v) if self.sub == 1 else self.qm2(func, v)]
        return ['1']

    @staticmethod
    def qm1(func, v):
        unit = {'VDC': 'V DC', 'VAC': 'V AC', 'ADC': 'A DC', 'OHM': 'Ohms', 'HZ': 'Hz', 'CAP': 'Farads',
                'TEMP': 'Deg C'}[func]
        av, prefix = abs(v), ''
        for p, m in (('M', 1e6), ('k', 1e3), ('', 1), ('m', 1e-3), ('u', 1e-6), ('n', 1e-9)):
            if av >= m or p == 'n':
                prefix, av = p, av / m
                break
        if func == 'TEMP':
            prefix, av = '', abs(v)
        return 'QM,%s%07.4f %s%s' % ('-' if v < 0 else '+', av, prefix, unit) if av < 100 else \
            'QM,%s%07.3f %s%s' % ('-' if v < 0 else '+', av, prefix, unit)

    @staticmethod
    def qm2(func, v):
        unit = {'VDC': 'VDC', 'VAC': 'VAC', 'ADC': 'ADC', 'OHM': 'OHM', 'HZ': 'Hz', 'CAP': 'F', 'TEMP': 'CEL'}[func]
        return '%.5E,%s,NORMAL,NONE' % (v, unit)


class Keysight(LineDevice):
    """DeviceKeysightDMM: a SCPI handheld meter. *IDN?, CONF? (the quoted function), CONF:VOLT[:DC], CONF:VOLT:AC,
    CONF:CURR, CONF:RES, CONF:FREQ, CONF:CAP, CONF:TEMP, FETC? and READ? (the reading), SYST:ERR?, *RST. It reports
    each switch of its autorange (and of its function) unasked with the line "*1"."""
    CONF = {'VDC': 'VOLT', 'VAC': 'VOLT:AC', 'ADC': 'CURR', 'OHM': 'RES', 'HZ': 'FREQ', 'CAP': 'CAP', 'TEMP': 'TEMP'}
    RANGES = {'VDC': (0.5, 5, 50, 500, 1000), 'VAC': (5, 50, 500, 1000), 'ADC': (0.05, 0.5, 5, 10),
              'OHM': (500, 5e3, 50e3, 500e3, 5e6, 50e6), 'HZ': (100, 1e3, 10e3, 100e3, 1e6),
              'CAP': (10e-9, 100e-9, 1e-6, 10e-6, 100e-6), 'TEMP': (1000,)}

    def __init__(self, opts):
        super().__init__(opts)
        self.dial = Dial(opts, tuple(self.CONF))
        self.errors = []
        self.shown = None               # (function, range) last reported

    def reading(self, t):
        func = self.dial.func(t)
        v = measure(func, t)
        rng = next((r for r in self.RANGES[func] if abs(v) <= r), self.RANGES[func][-1])
        return func, rng, v

    def tick(self, t):
        with self.lock:
            func, rng, v = self.reading(t)
            changed = self.shown is not None and self.shown != (func, rng)
            self.shown = (func, rng)
        return b'*1\r\n' if changed else b''

    def command(self, line, t):
        cmd = line.upper().lstrip(':')
        if cmd == '*IDN?':
            return 'MeterSim,KeysightDMM,SIM00123,1.00'
        if cmd == '*RST':
            self.dial.remote = None
            return None
        if cmd == 'CONF?':
            return '"%s"' % self.CONF[self.dial.func(t)]
        if cmd.startswith('CONF:') or cmd.startswith('CONFIGURE:'):
            what = cmd.split(':', 1)[1].split()[0].replace('VOLTAGE', 'VOLT').replace('CURRENT', 'CURR')
            what = {'VOLT:DC': 'VOLT', 'CURR:DC': 'CURR'}.get(what, what)
            for func, name in self.CONF.items():
                if name == what:
                    self.dial.remote = func
                    return None
            self.errors.append('-113,"Undefined header"')
            return None
        if cmd in ('FETC?', 'READ?', 'FETCH?'):
            func, rng, v = self.reading(t)
            return '%+.5E' % (9.9e37 if abs(v) > rng * 1.2 else v)
        if cmd == 'SYST:ERR?':
            return self.errors.pop(0) if self.errors else '+0,"No error"'
        self.errors.append('-113,"Undefined header"')
        return None


class SingleValue(LineDevice):
    """DeviceSingleValue: a panel meter that answers its query (query=READ?) with one line such as "5.0123 V DC",
    "4.700 kOhm" or "OL V DC" when the reading is past its display."""

    def __init__(self, opts):
        super().__init__(opts)
        self.query = opts.get('query', 'READ?').upper()
        self.dial = Dial(opts, ('VDC', 'VAC', 'ADC', 'OHM', 'HZ'))

    def command(self, line, t):
        if line.upper() != self.query:
            return None
        func = self.dial.func(t)
        v = measure(func, t)
        unit = {'VDC': 'V DC', 'VAC': 'V AC', 'ADC': 'A DC', 'OHM': 'Ohm', 'HZ': 'Hz'}[func]
        av, prefix = abs(v), ''
        for p, m in (('k', 1e3), ('', 1), ('m', 1e-3)):
            if av >= m or p == 'm':
                prefix, av = p, av / m
                break
        if av >= 10000:
            return 'OL %s%s' % (prefix, unit)
        return '%s%.4g %s%s' % ('-' if v < 0 else '', av, prefix, unit)


class Supply(LineDevice):
    """DeviceSCPIx: a bench supply with a terse command set of its own, driving a load resistor (load=10 ohm).
    ID, SV <volts>, SI <amps>, OUT <0|1>, GV, GI, GO (the settings), RV, RI (the output measured), RS (CV, CC or
    OFF). With prompt=1 (default) it sends the prompt '>' after each answer, and after each command that has none."""

    def __init__(self, opts):
        super().__init__(opts)
        self.prompt = opts.get('prompt', '1') != '0'
        self.load = float(opts.get('load', 10.0))
        self.vset, self.iset, self.on = 0.0, 1.0, False

    def output(self, t):
        if not self.on:
            return 0.0, 0.0, 'OFF'
        r = self.load * (1 + 0.002 * math.sin(2 * math.pi * t / 30))     # the load warms and cools
        if self.vset / r <= self.iset:
            v = self.vset
            return v + random.gauss(0, 0.0005), v / r + random.gauss(0, 0.0001), 'CV'
        return self.iset * r + random.gauss(0, 0.0005), self.iset + random.gauss(0, 0.0001), 'CC'

    def command(self, line, t):
        parts = line.split(None, 1)
        cmd, arg = parts[0].upper(), parts[1] if len(parts) > 1 else ''
        answer = None
        try:
            if cmd == 'ID':
                answer = 'MeterSim,SCPIx supply,00051,1.0'
            elif cmd == 'SV':
                self.vset = max(0.0, min(30.0, float(arg)))
            elif cmd == 'SI':
                self.iset = max(0.0, min(5.0, float(arg)))
            elif cmd == 'OUT':
                self.on = float(arg) != 0
            elif cmd == 'GV':
                answer = '%.2f' % self.vset
            elif cmd == 'GI':
                answer = '%.3f' % self.iset
            elif cmd == 'GO':
                answer = '1' if self.on else '0'
            elif cmd in ('RV', 'RI', 'RS'):
                v, i, s = self.output(t)
                answer = {'RV': '%.3f' % v, 'RI': '%.4f' % i, 'RS': s}[cmd]
            else:
                answer = 'ERR'
        except ValueError:
            answer = 'ERR'
        if not self.prompt:
            return answer
        return ([answer] if answer is not None else []) + [b'>']     # the prompt has no end of line


class ThermoSensor(LineDevice):
    """DeviceThermoSensor: two thermocouple channels, each with its cold junction. *IDN?, ENABLE? (1, 2 or 12),
    ENABLE <1|2|12>, TEMP? (thermocouple and cold junction of each enabled channel)."""

    def __init__(self, opts):
        super().__init__(opts)
        self.enabled = opts.get('enable', '12')

    def command(self, line, t):
        parts = line.split(None, 1)
        cmd, arg = parts[0].upper(), parts[1].strip() if len(parts) > 1 else ''
        if cmd == '*IDN?':
            return 'HKJ,ThermoSensor,00017,1.2'
        if cmd == 'ENABLE?':
            return self.enabled
        if cmd == 'ENABLE':
            if arg in ('1', '2', '12', '21'):
                self.enabled = '12' if arg == '21' else arg
            return None
        if cmd == 'TEMP?':
            board = 24.5 + 0.5 * math.sin(2 * math.pi * t / 300)
            hot = {'1': 80.0 + 5.0 * math.sin(2 * math.pi * t / 60), '2': 35.0 + 1.0 * math.sin(2 * math.pi * t / 90)}
            values = []
            for ch in self.enabled:
                values += [hot[ch] + random.gauss(0, 0.05), board + (0.1 if ch == '2' else 0.0)]
            return ' '.join('%.2f' % v for v in values)
        return None


class Relay(LineDevice):
    """DeviceRelay: three solid state relays. *IDN?, RELAYS? (the states as bits: relay 1 = 1, 2 = 2, 3 = 4),
    RELAYS <bits>, RELAYn? and RELAYn <0|1>."""

    def __init__(self, opts):
        super().__init__(opts)
        self.bits = 0

    def command(self, line, t):
        parts = line.split(None, 1)
        cmd, arg = parts[0].upper(), parts[1].strip() if len(parts) > 1 else ''
        if cmd == '*IDN?':
            return 'HKJ,SS-Relay,00023,1.0'
        try:
            if cmd == 'RELAYS?':
                return str(self.bits)
            if cmd == 'RELAYS':
                self.bits = int(float(arg)) & 7
            elif cmd in ('RELAY1?', 'RELAY2?', 'RELAY3?'):
                return '1' if self.bits & (1 << (int(cmd[5]) - 1)) else '0'
            elif cmd in ('RELAY1', 'RELAY2', 'RELAY3'):
                bit = 1 << (int(cmd[5]) - 1)
                self.bits = self.bits | bit if float(arg) != 0 else self.bits & ~bit
        except ValueError:
            pass
        return None


class ThermoAndMore(LineDevice):
    """DeviceThermoAndMore: temperature, light (LDR), colour, ambient temperature and humidity sensors.
    *IDN?, INCLUDE? (the letters of the values sent, from TLXRGBCHAW), INCLUDE <letters>, VALUES?."""

    def __init__(self, opts):
        super().__init__(opts)
        self.include = opts.get('include', 'TLAW')

    def values(self, t):
        light = 0.5 + 0.45 * math.sin(2 * math.pi * t / 90)            # 0..1, a slow day
        ldr = 200.0 / (light + 0.002) + random.gauss(0, 5)               # ohm, lower in light
        r, g, b = (int(light * k + random.gauss(0, 2)) for k in (900, 1100, 700))
        c = r + g + b
        mx, mn = max(r, g, b), min(r, g, b)
        hue = 0 if mx == mn else (60 * ((g - b) / (mx - mn)) % 360 if mx == r else
                                  60 * ((b - r) / (mx - mn)) + 120 if mx == g else 60 * ((r - g) / (mx - mn)) + 240)
        ambient = 21.0 + 1.5 * math.sin(2 * math.pi * t / 200)
        return {'T': '%.2f' % (ambient + 3.0 + random.gauss(0, 0.03)), 'L': '%d' % ldr,
                'X': '%.3f' % math.log10(max(ldr, 1)), 'R': str(r), 'G': str(g), 'B': str(b), 'C': str(c),
                'H': '%d' % hue, 'A': '%.1f' % ambient, 'W': '%.1f' % (45.0 - 5.0 * math.sin(2 * math.pi * t / 200))}

    def command(self, line, t):
        parts = line.split(None, 1)
        cmd, arg = parts[0].upper(), parts[1].strip().upper() if len(parts) > 1 else ''
        if cmd == '*IDN?':
            return 'HKJ,ThermoAndMore,00031,1.1'
        if cmd == 'INCLUDE?':
            return self.include
        if cmd == 'INCLUDE':
            kept = ''.join(ch for ch in arg if ch in 'TLXRGBCHAW')
            if kept:
                self.include = kept
            return None
        if cmd == 'VALUES?':
            v = self.values(t)
            return ' '.join(v[ch] for ch in self.include)
        return None


class Discharger(LineDevice):
    """DeviceDischarger: discharges a lithium cell (capacity=2.5 Ah) at a set current until the cut-off voltage.
    *IDN?, ID? (its number), CURRENT <A>, CURRENT?, CUTOFF <V>, CUTOFF?, RUN <0|1>, RUN?, RESET (capacity and
    energy to 0), VALUES? (current by the low range, current by the high range, voltage, Ah, Wh, cell temperature,
    heat sink temperature). The low range reads at most 0.5 A."""

    def __init__(self, opts):
        super().__init__(opts)
        self.capacity = float(opts.get('capacity', 2.5))
        self.used = 0.0                 # Ah taken from the cell
        self.ah = self.wh = 0.0         # counted by the discharger
        self.current, self.cutoff, self.run = 1.0, 3.0, False
        self.cell_t = self.sink_t = 22.0
        self.last = 0.0
        self.i = 0.0

    def ocv(self):
        soc = max(0.0, 1 - self.used / self.capacity)
        return 3.0 + 1.2 * soc - 0.25 * math.exp(-20 * soc) + 0.1 * math.exp(-10 * (1 - soc)) - 0.1

    def update(self, t):
        dt, self.last = t - self.last, t
        self.i = self.current if self.run else 0.0
        v = self.ocv() - 0.06 * self.i
        if self.run and v < self.cutoff:
            self.run, self.i = False, 0.0
            v = self.ocv()
        self.used += self.i * dt / 3600
        self.ah += self.i * dt / 3600
        self.wh += self.i * v * dt / 3600
        # heat: the cell's loss in its 40 J/K, the load's power in a 150 J/K heat sink, both cooled to 22 C
        self.cell_t += dt * (0.06 * self.i ** 2 / 40 - (self.cell_t - 22.0) / 600)
        self.sink_t += dt * (v * self.i / 150 - (self.sink_t - 22.0) / 300)
        return v

    def command(self, line, t):
        parts = line.split(None, 1)
        cmd, arg = parts[0].upper(), parts[1].strip() if len(parts) > 1 else ''
        v = self.update(t)
        try:
            if cmd == '*IDN?':
                return 'HKJ,Discharger,00042,1.0'
            if cmd == 'ID?':
                return '3'
            if cmd == 'CURRENT':
                self.current = max(0.0, min(5.0, float(arg)))
            elif cmd == 'CURRENT?':
                return '%.3f' % self.current
            elif cmd == 'CUTOFF':
                self.cutoff = float(arg)
            elif cmd == 'CUTOFF?':
                return '%.2f' % self.cutoff
            elif cmd == 'RUN':
                self.run = float(arg) != 0
            elif cmd == 'RUN?':
                return '1' if self.run else '0'
            elif cmd == 'RESET':
                self.ah = self.wh = 0.0
            elif cmd == 'VALUES?':
                low = min(self.i, 0.5) + random.gauss(0, 0.0002)
                high = self.i + random.gauss(0, 0.002)
                return '%.4f %.3f %.4f %.4f %.4f %.1f %.1f' % (max(low, 0), max(high, 0), v, self.ah, self.wh,
                                                               self.cell_t, self.sink_t)
        except ValueError:
            pass
        return None


FAMILIES = {'unitdmm': UnitDmm, 'dmm2': LcdMeter, 'vc8145': Vc8145, 'fluke': Fluke, 'keysight': Keysight,
            'singlevalue': SingleValue, 'scpix': Supply, 'thermosensor': ThermoSensor, 'relay': Relay,
            'thermoandmore': ThermoAndMore, 'discharger': Discharger}


# ---------------------------------------------------------------------------------------------------------------
# Endpoints

class SerialEndpoint(threading.Thread):
    def __init__(self, device, link):
        super().__init__(daemon=True)
        self.device = device
        self.link = link
        self.peer = '/tmp/meter_sim-' + os.path.basename(link)
        self.socat, self.fd = ptypair.open_pair(link, self.peer, os.O_RDWR | os.O_NOCTTY | os.O_NONBLOCK)
        tty.setraw(self.fd)

    def send(self, data):
        try:
            if data:
                os.write(self.fd, data)
        except (BlockingIOError, OSError):
            pass                        # nobody reads the port now: the meter's report is lost, as on a real line

    def run(self):
        while not STOP.is_set():
            r, _, _ = select.select([self.fd], [], [], 0.01)
            if r:
                try:
                    data = os.read(self.fd, 4096)
                except (BlockingIOError, OSError):
                    data = b''
                if data:
                    self.send(self.device.feed('serial', data))
            self.send(self.device.tick(now()))

    def close(self):
        self.socat.terminate()
        try:
            self.socat.wait(2)
        except subprocess.TimeoutExpired:
            self.socat.kill()
        os.close(self.fd)


class TcpEndpoint(threading.Thread):
    def __init__(self, device, port):
        super().__init__(daemon=True)
        self.device = device
        self.server = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
        self.server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        self.server.bind(('127.0.0.1', port))
        self.server.listen(4)
        self.clients = []

    def run(self):
        while not STOP.is_set():
            r, _, _ = select.select([self.server] + self.clients, [], [], 0.01)
            for s in r:
                if s is self.server:
                    c, _ = self.server.accept()
                    c.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)
                    self.clients.append(c)
                    continue
                try:
                    data = s.recv(4096)
                except OSError:
                    data = b''
                if not data:
                    self.drop(s)
                    continue
                self.send(s, self.device.feed(s.fileno(), data))
            out = self.device.tick(now())
            for c in list(self.clients):
                self.send(c, out)

    def send(self, c, data):
        if data:
            try:
                c.sendall(data)
            except OSError:
                self.drop(c)

    def drop(self, c):
        if c in self.clients:
            self.clients.remove(c)
        c.close()

    def close(self):
        for c in list(self.clients):
            self.drop(c)
        self.server.close()


def main(argv):
    if not argv or argv[0] in ('-h', '--help'):
        print(__doc__)
        return 0
    endpoints = []

    def stop(*_):
        STOP.set()
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    try:
        for spec in argv:
            head, _, rest = spec.partition(',')
            family, _, where = head.partition('@')
            opts = dict(kv.split('=', 1) for kv in rest.split(',') if '=' in kv)
            device = FAMILIES[family.lower()](opts)
            ep = TcpEndpoint(device, int(where)) if where.isdigit() else SerialEndpoint(device, where)
            endpoints.append(ep)
            ep.start()
            log('%s on %s' % (family, where))
        print('ready', flush=True)
        while not STOP.is_set():
            STOP.wait(0.2)
    finally:
        STOP.set()
        for ep in endpoints:
            ep.join(1)
            ep.close()
    return 0


if __name__ == '__main__':
    sys.exit(main(sys.argv[1:]))
