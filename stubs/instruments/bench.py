"""The simulated bench (stand-in for the instruments the program talks to): a power supply wired through its leads
to an electronic load, a bench meter across the load (or in series, when it measures current) and a panel meter on
the supply's output. All readings are computed from the bench's own state when they are asked for.

Circuit: the supply (set voltage, current limit, output on/off) feeds the load through RLEAD ohms of leads. The load
sinks current by its function (CURR: constant current, VOLT: constant voltage, RES: resistance, POW: power) while its
input is on. The operating point is where the current the supply can push through the leads equals what the load
sinks; the supply is then in constant voltage (CV) or, at its limit, constant current (CC) mode. The load heats with
the power it takes (first order, TAU seconds, KW kelvin per watt), which raises its resistance in RES mode a little,
and it counts charge and energy while its input is on, so readings drift over time.

The SCPI instruments (Supply, Load, Meter) answer the commands listed in their tables (bench.py and scpi.py), the
panel meter answers a plain text protocol (PanelMeter), and the load's registers are served by modbus.py.
The supply's HCOP:SDUM:DATA? returns a PNG of its screen (its readings and output lamp) drawn from its state.
"""

import math
import random
import struct
import threading
import time
import zlib

import scpi

RLEAD = 0.05      # ohm, supply to load
RMIN = 0.05       # ohm, lowest resistance the load can show (its current collapses below RMIN * I volts)
RCV = 0.001       # ohm, slope of the load in constant voltage mode
TAU = 30.0        # s, heat-sink time constant of the load
KW = 2.0          # K/W, heat-sink temperature rise per watt
AMBIENT = 25.0    # degC
TEMPCO = 0.0004   # 1/K, resistance change of the load in RES mode


class Bench:
    def __init__(self, seed=1):
        self.lock = threading.RLock()
        self.rnd = random.Random(seed)
        self.supply = Supply(self)
        self.load = Load(self)
        self.meter = Meter(self)
        self.panel = PanelMeter(self)
        self.last = time.monotonic()

    def instrument(self, name):
        return {'psu': self.supply, 'load': self.load, 'dmm': self.meter, 'meter': self.meter}[name]

    def noise(self, sigma):
        return self.rnd.gauss(0.0, sigma)

    # --- circuit -------------------------------------------------------------------------------------------------
    def _sink(self, v):
        ld = self.load
        if not ld.on:
            return 0.0
        if ld.func == 'CURR':
            return min(ld.curr, max(v, 0.0) / RMIN)
        if ld.func == 'VOLT':
            return max(0.0, (v - ld.volt) / RCV)
        if ld.func == 'RES':
            return max(v, 0.0) / (ld.res * (1.0 + TEMPCO * (ld.temp - AMBIENT)))
        # POW: the current falls as the voltage rises; below 0.1 V it is limited like CURR at the power / 0.1 V
        return min(ld.pow / max(v, 0.1), max(v, 0.0) / RMIN)

    def point(self):
        """Returns (supply terminal voltage, load voltage, current, supply mode)."""
        ps = self.supply
        if not ps.on:
            return 0.0, 0.0, 0.0, 'OFF'
        vset, ilim = ps.volt, ps.curr

        def h(v):   # current the supply can push into the load at load voltage v, less what the load sinks
            return min(ilim, (vset - v) / RLEAD) - self._sink(v)

        # h is negative at v = vset unless the load sinks nothing there; walk down to the first v where the supply
        # can give what the load takes (the highest operating point, also for the power mode), then bisect.
        hi, lo = vset, None
        if h(vset) >= 0:
            lo = vset
        else:
            n = 400
            for k in range(1, n + 1):
                v = vset * (1 - k / n)
                if h(v) >= 0:
                    lo = v
                    break
                hi = v
            if lo is None:
                lo = 0.0
            for _ in range(60):
                mid = (lo + hi) / 2
                if h(mid) >= 0:
                    lo = mid
                else:
                    hi = mid
        vl = lo
        i = min(ilim, self._sink(vl)) if self.load.on else 0.0
        mode = 'CC' if i >= ilim * 0.9999 and ilim > 0 else 'CV'
        return vl + i * RLEAD, vl, i, mode

    def update(self):
        """Advances the load's temperature and counters to now."""
        now = time.monotonic()
        dt = now - self.last
        self.last = now
        ld = self.load
        _, vl, i, _ = self.point()
        p = vl * i
        target = AMBIENT + KW * p
        ld.temp = target + (ld.temp - target) * math.exp(-dt / TAU)
        if ld.on:
            ld.ah += i * dt / 3600.0
            ld.wh += p * dt / 3600.0


# 3x5 block characters of the instruments' screens, rows top to bottom
FONT = {'0': '111101101101111', '1': '010110010010111', '2': '111001111100111', '3': '111001111001111',
        '4': '101101111001001', '5': '111100111001111', '6': '111100111101111', '7': '111001001001001',
        '8': '111101111101111', '9': '111101111001111', '.': '000000000000010', '-': '000000111000000',
        'V': '101101101101010', 'A': '010101111101101'}


def screen_block(lines, lamp, w=128, h=64, s=4):
    """The screen dump of an instrument: its text lines in block characters (s pixels a dot) over a lamp bar (RGB,
    or None when dark), as a PNG file in an IEEE 488.2 definite length block '#<n><length><bytes>'."""
    px = [[(16, 32, 64)] * w for _ in range(h)]
    for n, text in enumerate(lines):
        for k, c in enumerate(text):
            for b, dot in enumerate(FONT.get(c, '')):
                x = 8 + 4 * s * k + b % 3 * s
                for y in range(s) if dot == '1' else ():
                    px[6 + 24 * n + b // 3 * s + y][x:x + s] = [(230, 240, 255)] * s
    for y in range(54, 60):
        px[y][8:w - 8] = [lamp or (48, 48, 48)] * (w - 16)
    raw = b''.join(b'\0' + bytes(v for p in row for v in p) for row in px)

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    png = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
           + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))
    return '#%d%d' % (len(str(len(png))), len(png)) + png.decode('latin-1')


class ScpiInstrument:
    """Common commands and status of the SCPI instruments; subclasses add their own table."""
    idn = ('SimLab', 'X', '00000', '1.00')

    def __init__(self, bench):
        self.bench = bench
        self.errors = []
        self.esr = 0
        self.ese = 0
        self.remote = False
        self.reset()
        common = [
            ('*IDN?', lambda p: ','.join(self.idn)),
            ('*RST', lambda p: self.reset()),
            ('*CLS', lambda p: self.clear_status()),
            ('*OPC', lambda p: self._set_esr(1)),
            ('*OPC?', lambda p: '1'),
            ('*WAI', lambda p: None),
            ('*ESR?', lambda p: self._read_esr()),
            ('*ESE', lambda p: setattr(self, 'ese', int(scpi.number(p[0], 0, 255)))),
            ('*ESE?', lambda p: str(self.ese)),
            ('*STB?', lambda p: str((4 if self.errors else 0) | (32 if self.esr & self.ese else 0))),
            ('*TST?', lambda p: '0'),
            ('SYSTem:ERRor[:NEXT]?', lambda p: self._next_error()),
            ('SYSTem:VERSion?', lambda p: '1999.0'),
            ('SYSTem:REMote', lambda p: setattr(self, 'remote', True)),
            ('SYSTem:LOCal', lambda p: setattr(self, 'remote', False)),
        ]
        self.parser = scpi.ScpiParser(common + self.table())
        self.parser.on_error = self._error

    def _set_esr(self, bit):
        self.esr |= bit

    def _read_esr(self):
        v, self.esr = self.esr, 0
        return str(v)

    def _error(self, code, text):
        if len(self.errors) < 20:
            self.errors.append((code, text))
        self.esr |= 32 if code > -200 else 16    # command error, execution error

    def _next_error(self):
        if not self.errors:
            return '0,"No error"'
        code, text = self.errors.pop(0)
        return '%d,"%s"' % (code, text)

    def clear_status(self):
        self.errors = []
        self.esr = 0

    def execute(self, line):
        """Runs one program message; returns the reply text, or None when nothing was queried."""
        with self.bench.lock:
            self.bench.update()
            r = self.parser.execute(line)
            self.bench.update()
            return r

    def device_clear(self):
        pass

    def trigger(self):
        pass

    def reset(self):
        pass

    def table(self):
        return []


def _on_off(v):
    return '1' if v else '0'


class Supply(ScpiInstrument):
    idn = ('SimLab', 'PS-3005', '00101', '1.04')

    def reset(self):
        self.volt, self.curr, self.on, self.ovp, self.tripped = 0.0, 1.0, False, 31.0, False

    def _set_volt(self, p):
        self.volt = scpi.number(p[0], 0.0, 30.0)
        self._check_ovp()

    def _set_ovp(self, p):
        self.ovp = scpi.number(p[0], 1.0, 33.0)
        self._check_ovp()

    def _check_ovp(self):
        if self.on and self.volt > self.ovp:
            self.on, self.tripped = False, True

    def _output(self, p):
        self.on = scpi.boolean(p[0])
        if self.on:
            self.tripped = False
        self._check_ovp()

    def _apply(self, p):
        self._set_volt(p[:1])
        if len(p) > 1:
            self.curr = scpi.number(p[1], 0.0, 5.0)

    def _meas(self, what):
        vs, vl, i, mode = self.bench.point()
        # Read back with the converters' resolution: 1 mV, 0.1 mA.
        if what == 'V':
            return '%.3f' % (round(vs, 3) + 0.0)
        if what == 'I':
            return '%.4f' % (round(i, 4) + 0.0)
        return '%.3f' % (round(vs * i, 3) + 0.0)

    def table(self):
        return [
            ('[SOURce:]VOLTage[:LEVel][:IMMediate][:AMPLitude]', self._set_volt),
            ('[SOURce:]VOLTage[:LEVel][:IMMediate][:AMPLitude]?', lambda p: '%.3f' % self.volt),
            ('[SOURce:]CURRent[:LEVel][:IMMediate][:AMPLitude]', lambda p: setattr(self, 'curr', scpi.number(p[0], 0.0, 5.0))),
            ('[SOURce:]CURRent[:LEVel][:IMMediate][:AMPLitude]?', lambda p: '%.4f' % self.curr),
            ('[SOURce:]VOLTage:PROTection[:LEVel]', self._set_ovp),
            ('[SOURce:]VOLTage:PROTection[:LEVel]?', lambda p: '%.3f' % self.ovp),
            ('[SOURce:]VOLTage:PROTection:TRIPped?', lambda p: _on_off(self.tripped)),
            ('APPLy', self._apply),
            ('APPLy?', lambda p: '%.3f, %.4f' % (self.volt, self.curr)),
            ('OUTPut[:STATe]', self._output),
            ('OUTPut[:STATe]?', lambda p: _on_off(self.on)),
            ('OUTPut:MODE?', lambda p: self.bench.point()[3]),
            ('MEASure[:SCALar]:VOLTage[:DC]?', lambda p: self._meas('V')),
            ('MEASure[:SCALar]:CURRent[:DC]?', lambda p: self._meas('I')),
            ('MEASure[:SCALar]:POWer[:DC]?', lambda p: self._meas('P')),
            ('FETCh[:SCALar]:VOLTage[:DC]?', lambda p: self._meas('V')),
            ('FETCh[:SCALar]:CURRent[:DC]?', lambda p: self._meas('I')),
            ('HCOPy:SDUMp:DATA?', lambda p: screen_block([self._meas('V') + 'V', self._meas('I') + 'A'], self.on and (
                (220, 40, 40) if self.bench.point()[3] == 'CC' else (40, 200, 60)))),
        ]


class Load(ScpiInstrument):
    idn = ('SimLab', 'EL-150', '00207', '2.10')
    FUNCS = {'CURR': 'CURR', 'CURRENT': 'CURR', 'CC': 'CURR', 'VOLT': 'VOLT', 'VOLTAGE': 'VOLT', 'CV': 'VOLT',
             'RES': 'RES', 'RESISTANCE': 'RES', 'CR': 'RES', 'POW': 'POW', 'POWER': 'POW', 'CP': 'POW'}

    def reset(self):
        self.func, self.curr, self.volt, self.res, self.pow, self.on = 'CURR', 0.5, 5.0, 10.0, 5.0, False
        self.temp = getattr(self, 'temp', AMBIENT)
        self.ah = self.wh = 0.0

    def _func(self, p):
        f = self.FUNCS.get(p[0].strip().upper()) if p else None
        if f is None:
            raise scpi.ScpiError(-224, 'Illegal parameter value')
        self.func = f

    def _meas(self, what):
        _, vl, i, _ = self.bench.point()
        if what == 'V':
            return '%.4f' % vl
        if what == 'I':
            return '%.4f' % i
        if what == 'P':
            return '%.4f' % (vl * i)
        if what == 'R':
            return '%.4f' % (vl / i) if i > 1e-6 else '9.9E+37'
        if what == 'T':
            return '%.2f' % self.temp
        if what == 'AH':
            return '%.6f' % self.ah
        return '%.6f' % self.wh

    def _setter(self, name, hi):
        return lambda p: setattr(self, name, scpi.number(p[0], 0.0 if name != 'res' else 0.05, hi))

    def table(self):
        t = [
            ('[SOURce:]FUNCtion', self._func),
            ('[SOURce:]FUNCtion?', lambda p: self.func),
            ('[SOURce:]MODE', self._func),
            ('[SOURce:]MODE?', lambda p: self.func),
            ('INPut[:STATe]', lambda p: setattr(self, 'on', scpi.boolean(p[0]))),
            ('INPut[:STATe]?', lambda p: _on_off(self.on)),
            ('MEASure[:SCALar]:VOLTage[:DC]?', lambda p: self._meas('V')),
            ('MEASure[:SCALar]:CURRent[:DC]?', lambda p: self._meas('I')),
            ('MEASure[:SCALar]:POWer[:DC]?', lambda p: self._meas('P')),
            ('MEASure[:SCALar]:RESistance?', lambda p: self._meas('R')),
            ('MEASure[:SCALar]:TEMPerature?', lambda p: self._meas('T')),
            ('MEASure[:SCALar]:CAPacity?', lambda p: self._meas('AH')),
            ('MEASure[:SCALar]:ENERgy?', lambda p: self._meas('WH')),
        ]
        for name, word, hi, fmt in (('curr', 'CURRent', 30.0, '%.4f'), ('volt', 'VOLTage', 150.0, '%.3f'),
                                    ('res', 'RESistance', 10000.0, '%.3f'), ('pow', 'POWer', 150.0, '%.3f')):
            t.append(('[SOURce:]%s[:LEVel][:IMMediate]' % word, self._setter(name, hi)))
            t.append(('[SOURce:]%s[:LEVel][:IMMediate]?' % word, (lambda n, f: lambda p: f % getattr(self, n))(name, fmt)))
        return t


class Meter(ScpiInstrument):
    """Bench meter: across the load in VOLT mode, in series with it in CURR mode."""
    idn = ('SimLab', 'DM-6500', '00322', '1.31')
    FUNCS = {'VOLT': 'VOLT', 'VOLT:DC': 'VOLT', 'VOLTAGE': 'VOLT', 'VOLTAGE:DC': 'VOLT',
             'CURR': 'CURR', 'CURR:DC': 'CURR', 'CURRENT': 'CURR', 'CURRENT:DC': 'CURR'}

    def reset(self):
        self.func, self.nplc, self.range, self.auto, self.last = 'VOLT', 1.0, 10.0, True, None
        self.trig = 'IMM'

    def _value(self):
        _, vl, i, _ = self.bench.point()
        if self.func == 'VOLT':
            v = vl + self.bench.noise(20e-6 / math.sqrt(self.nplc))
        else:
            v = i + self.bench.noise(2e-6 / math.sqrt(self.nplc))
        rng = self._range(abs(v))
        if abs(v) > rng * 1.2:
            return 9.9e37
        return v

    def _range(self, v):
        if not self.auto:
            return self.range
        for r in ((0.1, 1.0, 10.0, 100.0, 1000.0) if self.func == 'VOLT' else (0.01, 0.1, 1.0, 3.0, 10.0)):
            if v <= r * 1.2:
                return r
        return 1000.0 if self.func == 'VOLT' else 10.0

    def _fmt(self, v):
        return '%+.6E' % v

    def _read(self, p=None):
        self.last = self._value()
        return self._fmt(self.last)

    def _fetch(self, p):
        if self.last is None:
            raise scpi.ScpiError(-230, 'Data corrupt or stale')
        return self._fmt(self.last)

    def _conf(self, func):
        def f(p):
            self.func = func
            if p and p[0]:
                self._set_range(p)
            self.last = None
        return f

    def _meas(self, func):
        def f(p):
            self._conf(func)(p)
            return self._read()
        return f

    def _set_func(self, p):
        f = self.FUNCS.get(p[0].strip().upper()) if p else None
        if f is None:
            raise scpi.ScpiError(-224, 'Illegal parameter value')
        self.func, self.last = f, None

    def _set_range(self, p):
        if p[0].upper() in ('AUTO', 'DEF'):
            self.auto = True
        else:
            self.range, self.auto = scpi.number(p[0], 0.0, 1000.0), False

    def device_clear(self):
        self.last = None

    def trigger(self):
        self.last = self._value()

    def table(self):
        t = [
            ('CONFigure:VOLTage[:DC]', self._conf('VOLT')),
            ('CONFigure:CURRent[:DC]', self._conf('CURR')),
            ('CONFigure?', lambda p: '"%s %s,%s"' % (self.func, self._fmt(self._range(0) if self.auto else self.range),
                                                     self._fmt(1e-6 if self.func == 'VOLT' else 1e-7))),
            ('[SENSe:]FUNCtion[:ON]', self._set_func),
            ('[SENSe:]FUNCtion[:ON]?', lambda p: '"%s"' % self.func),
            ('MEASure:VOLTage[:DC]?', self._meas('VOLT')),
            ('MEASure:CURRent[:DC]?', self._meas('CURR')),
            ('READ?', self._read),
            ('MEASure?', self._read),
            ('INITiate[:IMMediate]', lambda p: self.trigger()),
            ('FETCh?', self._fetch),
            ('TRIGger:SOURce', lambda p: setattr(self, 'trig', p[0].upper()[:3])),
            ('TRIGger:SOURce?', lambda p: self.trig),
        ]
        for word in ('VOLTage[:DC]', 'CURRent[:DC]'):
            t += [
                ('[SENSe:]%s:NPLCycles' % word, lambda p: setattr(self, 'nplc', scpi.number(p[0], 0.02, 100.0))),
                ('[SENSe:]%s:NPLCycles?' % word, lambda p: '%g' % self.nplc),
                ('[SENSe:]%s:RANGe[:UPPer]' % word, self._set_range),
                ('[SENSe:]%s:RANGe[:UPPer]?' % word, lambda p: self._fmt(self.range)),
                ('[SENSe:]%s:RANGe:AUTO' % word, lambda p: setattr(self, 'auto', scpi.boolean(p[0]))),
                ('[SENSe:]%s:RANGe:AUTO?' % word, lambda p: _on_off(self.auto)),
            ]
        return t


class PanelMeter:
    """Panel meter on the supply's output, with a plain text protocol: one command a line (ended by CR and/or LF),
    one reply line ended by CR LF. Commands: ID, SN, VER, V, I, W, ALL (volts,amps,watts), AVG n (1-64 readings
    averaged; the noise falls with it), AVG (the count). An unknown command gets ERR."""
    ident, serial, version = 'SIMLAB PM-10', '0042', '1.2'

    def __init__(self, bench):
        self.bench = bench
        self.avg = 1

    def _read(self):
        vs, _, i, _ = self.bench.point()
        k = math.sqrt(self.avg)
        v = round(vs + self.bench.noise(0.002 / k), 3)
        a = round(max(0.0, i + self.bench.noise(0.0002 / k)), 4)
        return v, a

    def execute(self, line):
        with self.bench.lock:
            self.bench.update()
            w = line.strip().upper().split()
            if not w:
                return None
            c = w[0]
            if c == 'ID':
                return self.ident
            if c == 'SN':
                return self.serial
            if c == 'VER':
                return self.version
            if c == 'AVG':
                if len(w) > 1:
                    try:
                        n = int(float(w[1]))
                    except ValueError:
                        return 'ERR'
                    if not 1 <= n <= 64:
                        return 'ERR'
                    self.avg = n
                    return 'OK'
                return str(self.avg)
            if c in ('V', 'I', 'W', 'ALL'):
                v, a = self._read()
                return {'V': '%.3f' % v, 'I': '%.4f' % a, 'W': '%.3f' % (v * a),
                        'ALL': '%.3f,%.4f,%.3f' % (v, a, v * a)}[c]
            return 'ERR'
