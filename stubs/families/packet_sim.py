#!/usr/bin/env python3
"""Stand-in for the instruments behind the main program's packet drivers (instrument-logger): DeviceModbus (RTU,
Kunkin and Modbus TCP), DeviceBK85xx, DeviceIT85xx, DeviceAppa, DeviceATorch, DeviceATorchPX100, DeviceBlock,
DeviceAsciiBlock and DeviceAsciiBin.

Each FAMILY=PORT argument starts one simulated device. A PORT of /dev/ttyUSBn makes a socat pty pair, links the
program's end as that name (where jSerialComm lists it) and serves the other end (/tmp/packet-sim-ttyUSBn, outside
/dev so the port scan does not list it); a number serves TCP on 127.0.0.1 at that port. Every device speaks its
family's protocol as the driver writes and parses it (frames, checksums, register maps, replies, and the reports
that ATorch and Block devices send unasked), from its own state: a simulated source, load or heater whose readings
change over time and follow the set commands.

Families (and the device each one simulates):
  modbus      DC power supply into a resistor that warms up (Modbus RTU on a pty, Modbus TCP on a TCP port)
  kunkin      electronic load on a 12 V battery (Kunkin variant of RTU; replies with the CRC order of the request)
  bk85xx      BK 85xx style electronic load on a 12 V battery (26 byte frames, 0xAA, byte sum)
  it85xx      IT 85xx style electronic load, same frames with the IT command set
  appa        Appa style multimeter with memory and logger (55 55 frames); SIGUSR1 turns its rotary switch
  atorch      ATorch style DC load on a Li-ion cell; sends a 36 byte report every second
  px100       PX100 style DC load on a Li-ion cell (b1 b2 ... b6 requests, 1 byte or ca cb ... ce replies)
  block       battery tester streaming 20 byte blocks (aa 55 ...) twice a second; a5 cmd value sum8 commands
  asciiblock  lab supply into a lamp, "$CMD" text lines with an XOR checksum in hex, CR LF replies
  asciibin    temperature controller, SCPI-like text in length-prefixed packets (Length15)

Usage: packet_sim.py FAMILY=PORT [FAMILY=PORT ...]
  e.g. packet_sim.py modbus=/dev/ttyUSB10 modbus=6000 bk85xx=/dev/ttyUSB12
It prints "ready" when all ports are there, and stops its socat processes when it ends (SIGTERM or SIGINT).
"""

import math
import os
import random
import select
import signal
import socket
import struct
import sys
import time

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
import ptypair


def log(msg):
    sys.stderr.write('packet_sim: %s\n' % msg)
    sys.stderr.flush()


def noisy(v, rel=0.0005):
    return v * (1.0 + random.gauss(0.0, rel))


# ---------------------------------------------------------------- checksums

def crc16_modbus(data):
    crc = 0xFFFF
    for b in data:
        crc ^= b
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return crc


def sum8(data):
    return sum(data) & 0xFF


# ---------------------------------------------------------------- physical models

class Clock:
    """Gives each model the time since its last update (at most 5 s, so a pause does not jump)."""

    def __init__(self):
        self.t = time.monotonic()

    def dt(self):
        now = time.monotonic()
        d, self.t = min(now - self.t, 5.0), now
        return d


class Battery:
    """A battery: open circuit voltage from the state of charge, an internal resistance, and a charge that the
    current drains."""

    def __init__(self, v_empty, v_full, r, capacity_ah, soc):
        self.v_empty, self.v_full, self.r, self.capacity, self.soc = v_empty, v_full, r, capacity_ah, soc

    def ocv(self):
        return self.v_empty + (self.v_full - self.v_empty) * self.soc

    def drain(self, current, dt):
        self.soc = max(0.0, self.soc - current * dt / 3600.0 / self.capacity)


def load_current(mode, setpoint, voc, r):
    """Current that an electronic load draws from a source voc with internal resistance r.
    mode: 'CC' (A), 'CV' (V), 'CR' (ohm) or 'CW' (W)."""
    if voc <= 0:
        return 0.0
    if mode == 'CC':
        i = setpoint
    elif mode == 'CV':
        i = (voc - setpoint) / r if setpoint < voc else 0.0
    elif mode == 'CR':
        i = voc / (r + setpoint) if setpoint > 0 else voc / r
    else:
        disc = voc * voc - 4.0 * r * setpoint
        i = (voc - math.sqrt(disc)) / (2.0 * r) if disc >= 0 else voc / (2.0 * r)
    return max(0.0, min(i, voc / r))


class ElectronicLoad:
    """An electronic load on a battery: mode, setpoint, on/off; the battery drains while it draws."""

    def __init__(self, battery):
        self.bat = battery
        self.clock = Clock()
        self.on = False
        self.mode = 'CC'
        self.set = {'CC': 1.0, 'CV': 11.0, 'CR': 10.0, 'CW': 10.0}
        self.i_max = 30.0
        self.p_max = 300.0
        self.temp = 25.0

    def point(self):
        if not self.on:
            return self.bat.ocv(), 0.0
        voc, r = self.bat.ocv(), self.bat.r
        i = min(load_current(self.mode, self.set[self.mode], voc, r), self.i_max)
        if (voc - i * r) * i > self.p_max:
            i = load_current('CW', self.p_max, voc, r)
        return voc - i * r, i

    def update(self):
        dt = self.clock.dt()
        v, i = self.point()
        self.bat.drain(i, dt)
        self.temp += (25.0 + 0.5 * v * i - self.temp) * min(1.0, dt / 20.0)
        return dt

    def measure(self):
        self.update()
        v, i = self.point()
        return noisy(v), noisy(i) if i > 0 else 0.0


# ---------------------------------------------------------------- Modbus power supply (RTU and TCP)

class ModbusSupply:
    """DC power supply into an 8 ohm resistor that warms up with the power it takes (and so draws less).

    Holding registers: 0x00 model 3005, 0x01 firmware 112, 0x10 Vout 0.01 V, 0x11 Iout mA, 0x12-0x13 Pout mW
    (32 bit, high word first), 0x14-0x15 resistor temperature (float, high word first), 0x20 Vset 0.01 V (0-3000),
    0x21 Ilimit mA (0-5000), 0x22 output 0/1, 0x23 regulation 0 off 1 CV 2 CC, 0x24-0x25 OVP level (float V),
    0x26 OVP tripped (write 0 to clear). Coil 0: output. Discrete inputs 0 CV, 1 CC, 2 OVP tripped.
    Input registers: 0 supply input 0.01 V, 1 fan rpm."""

    MODEL, FIRMWARE = 3005, 112

    def __init__(self):
        self.address = 1
        self.clock = Clock()
        self.vset, self.iset, self.output = 1200, 1000, 0
        self.ovp = struct.unpack('>HH', struct.pack('>f', 31.0))
        self.tripped = 0
        self.temp = 25.0

    def r_load(self):
        return 8.0 * (1.0 + 0.0039 * (self.temp - 25.0))

    def point(self):
        if not self.output:
            return 0.0, 0.0, 0
        r = self.r_load()
        v = self.vset / 100.0
        i = v / r
        if i > self.iset / 1000.0:
            i = self.iset / 1000.0
            return i * r, i, 2
        return v, i, 1

    def update(self):
        dt = self.clock.dt()
        v, i, _ = self.point()
        self.temp += (25.0 + 2.0 * v * i - self.temp) * min(1.0, dt / 30.0)

    def ovp_level(self):
        return struct.unpack('>f', struct.pack('>HH', *self.ovp))[0]

    def holding(self):
        self.update()
        v, i, reg = self.point()
        v, i = noisy(v), noisy(i)
        p = int(round(v * i * 1000))
        t = struct.unpack('>HH', struct.pack('>f', noisy(self.temp, 0.001)))
        return {0x00: self.MODEL, 0x01: self.FIRMWARE, 0x10: int(round(v * 100)), 0x11: int(round(i * 1000)),
                0x12: p >> 16, 0x13: p & 0xFFFF, 0x14: t[0], 0x15: t[1], 0x20: self.vset, 0x21: self.iset,
                0x22: self.output, 0x23: reg, 0x24: self.ovp[0], 0x25: self.ovp[1], 0x26: self.tripped}

    def write_holding(self, a, value):
        """Returns 0 or a Modbus exception code."""
        self.update()
        if a == 0x20 and value <= 3000:
            self.vset = value
        elif a == 0x21 and value <= 5000:
            self.iset = value
        elif a == 0x22 and value in (0, 1):
            if value and self.tripped:
                return 4
            self.output = value
        elif a == 0x24:
            self.ovp = (value, self.ovp[1])
        elif a == 0x25:
            self.ovp = (self.ovp[0], value)
        elif a == 0x26 and value == 0:
            self.tripped = 0
        elif a in (0x20, 0x21, 0x22, 0x26):
            return 3
        else:
            return 2
        if self.output and self.vset / 100.0 > self.ovp_level():
            self.output, self.tripped = 0, 1
        return 0

    def bits(self, dinput):
        self.update()
        _, _, reg = self.point()
        if dinput:
            return {0: int(reg == 1), 1: int(reg == 2), 2: self.tripped}
        return {0: self.output}

    def inputs(self):
        self.update()
        return {0: int(round(2400 + 5 * math.sin(time.monotonic()))), 1: int(800 + 40 * (self.temp - 25.0))}

    def pdu(self, fc, data):
        """Answers one request PDU (function code and data) with the response PDU."""
        def exc(code):
            return bytes([fc | 0x80, code])
        try:
            if fc in (1, 2):
                a, n = struct.unpack('>HH', data[:4])
                bits = self.bits(fc == 2)
                if not 1 <= n <= 2000 or any(a + k not in bits for k in range(n)):
                    return exc(2)
                out = bytearray((n + 7) // 8)
                for k in range(n):
                    out[k // 8] |= bits[a + k] << (k % 8)
                return bytes([fc, len(out)]) + bytes(out)
            if fc in (3, 4):
                a, n = struct.unpack('>HH', data[:4])
                regs = self.inputs() if fc == 4 else self.holding()
                if not 1 <= n <= 125 or any(a + k not in regs for k in range(n)):
                    return exc(2)
                return bytes([fc, 2 * n]) + b''.join(struct.pack('>H', regs[a + k]) for k in range(n))
            if fc == 5:
                a, value = struct.unpack('>HH', data[:4])
                if a != 0:
                    return exc(2)
                if value not in (0xFF00, 0):
                    return exc(3)
                code = self.write_holding(0x22, 1 if value else 0)
                return exc(code) if code else bytes([fc]) + data[:4]
            if fc == 6:
                a, value = struct.unpack('>HH', data[:4])
                code = self.write_holding(a, value)
                return exc(code) if code else bytes([fc]) + data[:4]
            if fc == 16:
                a, n, nb = struct.unpack('>HHB', data[:5])
                if nb != 2 * n or len(data) < 5 + nb:
                    return exc(3)
                for k in range(n):
                    code = self.write_holding(a + k, struct.unpack('>H', data[5 + 2 * k:7 + 2 * k])[0])
                    if code:
                        return exc(code)
                return bytes([fc]) + data[:4]
        except struct.error:
            return exc(3)
        return exc(1)


class Session:
    """One connection to a device (the pty end or one TCP client), with the bytes received so far."""

    def __init__(self, dev):
        self.dev = dev
        self.buf = bytearray()
        self.last = 0.0

    def feed(self, data):
        now = time.monotonic()
        # A pause in the data ends any partial frame, as on a serial line.
        if now - self.last > 0.2:
            self.buf.clear()
        self.last = now
        self.buf += data
        return self.frames()

    def frames(self):
        return b''

    def tick(self):
        return b''


class RtuSession(Session):
    """Modbus RTU: address, function, data, CRC16 low byte first. Frames with a wrong CRC or another address get
    no answer."""

    def frames(self):
        out = b''
        buf = self.buf
        while len(buf) >= 2:
            fc = buf[1]
            if fc in (1, 2, 3, 4, 5, 6):
                n = 8
            elif fc in (15, 16):
                if len(buf) < 7:
                    break
                n = 9 + buf[6]
            else:
                del buf[0]
                continue
            if len(buf) < n:
                break
            frame = bytes(buf[:n])
            if crc16_modbus(frame[:-2]) != frame[-2] | frame[-1] << 8:
                log('modbus: CRC error in %s' % frame.hex())
                del buf[0]
                continue
            del buf[:n]
            if frame[0] != self.dev.address:
                continue
            reply = bytes([frame[0]]) + self.dev.pdu(fc, frame[2:-2])
            out += reply + struct.pack('<H', crc16_modbus(reply))
        return out


class TcpSession(Session):
    """Modbus TCP: transaction id, protocol 0, length, unit id, then the PDU; no CRC."""

    def frames(self):
        out = b''
        buf = self.buf
        while len(buf) >= 8:
            tid, pid, length, unit = struct.unpack('>HHHB', bytes(buf[:7]))
            if pid != 0 or length < 2 or length > 254:
                del buf[0]
                continue
            if len(buf) < 6 + length:
                break
            pdu = bytes(buf[7:6 + length])
            del buf[:6 + length]
            reply = self.dev.pdu(pdu[0], pdu[1:])
            out += struct.pack('>HHHB', tid, 0, len(reply) + 1, unit) + reply
        return out


class ModbusDevice(ModbusSupply):
    def session(self, tcp):
        return TcpSession(self) if tcp else RtuSession(self)


# ---------------------------------------------------------------- Kunkin electronic load

class KunkinLoad:
    """Electronic load on a 12 V battery, in the Kunkin variant of Modbus RTU.

    Registers, written with function 6 as address, 0x00, 0x01, byte count and the bytes, read with function 3
    asking for a number of bytes: 0x10E load on (1 byte), 0x110 mode 0 CV 1 CC 2 CR 3 CW (1 byte), 0x112 CV mV,
    0x116 CC mA, 0x11A CR 0.1 ohm, 0x11E CW 10 mW (4 bytes each). Status reads: 0x300 gives the status byte, then
    voltage (mV) and current (mA) as 3 bytes each; 0x301 adds the four setpoints, the power (mW) and an error word.
    The CRC goes high byte first (Kunkin) or low byte first (Kunkinx); a reply uses the order of its request."""

    MODES = ['CV', 'CC', 'CR', 'CW']
    SIZE = {0x10E: 1, 0x110: 1, 0x112: 4, 0x116: 4, 0x11A: 4, 0x11E: 4}
    UNIT = {'CV': 1000.0, 'CC': 1000.0, 'CR': 10.0, 'CW': 100.0}
    REG = {0x112: 'CV', 0x116: 'CC', 0x11A: 'CR', 0x11E: 'CW'}

    def __init__(self):
        self.address = 1
        self.load = ElectronicLoad(Battery(11.8, 12.8, 0.06, 7.0, 0.9))

    def session(self, tcp):
        return KunkinSession(self)

    def reg_value(self, a):
        ld = self.load
        if a == 0x10E:
            return int(ld.on)
        if a == 0x110:
            return self.MODES.index(ld.mode)
        m = self.REG[a]
        return int(round(ld.set[m] * self.UNIT[m]))

    def write(self, a, value):
        ld = self.load
        ld.update()
        if a == 0x10E:
            ld.on = bool(value)
        elif a == 0x110:
            if value > 3:
                return False
            ld.mode = self.MODES[value]
        else:
            m = self.REG[a]
            ld.set[m] = value / self.UNIT[m]
        return True

    def status(self, a):
        ld = self.load
        v, i = ld.measure()
        st = int(ld.on) | self.MODES.index(ld.mode) << 1
        body = bytes([self.address, 3, a >> 8, a & 0xFF, st]) + int(round(v * 1000)).to_bytes(3, 'big') + \
            int(round(i * 1000)).to_bytes(3, 'big')
        if a == 0x301:
            for r in (0x112, 0x116, 0x11A, 0x11E):
                body += self.reg_value(r).to_bytes(4, 'big')
            body += int(round(v * i * 1000)).to_bytes(4, 'big') + bytes(4)
        return body


class KunkinSession(Session):
    def frames(self):
        out = b''
        buf = self.buf
        dev = self.dev
        while len(buf) >= 2:
            fc = buf[1]
            if fc == 3:
                n = 8
            elif fc == 6:
                if len(buf) < 7:
                    break
                n = 9 + buf[6]
            else:
                del buf[0]
                continue
            if len(buf) < n:
                break
            frame = bytes(buf[:n])
            crc = crc16_modbus(frame[:-2])
            if frame[-2:] == struct.pack('>H', crc):
                order = '>H'
            elif frame[-2:] == struct.pack('<H', crc):
                order = '<H'
            else:
                log('kunkin: CRC error in %s' % frame.hex())
                del buf[0]
                continue
            del buf[:n]
            if frame[0] != dev.address:
                continue
            a = frame[2] << 8 | frame[3]
            if fc == 3 and a in (0x300, 0x301):
                reply = dev.status(a)
            elif fc == 3 and a in dev.SIZE:
                count = min(frame[5], 8)
                value = dev.reg_value(a) & ((1 << 8 * count) - 1)
                reply = bytes([dev.address, 3, count]) + value.to_bytes(count, 'big')
            elif fc == 6 and a in dev.SIZE and frame[6] == dev.SIZE[a] and \
                    dev.write(a, int.from_bytes(frame[7:7 + frame[6]], 'big')):
                reply = frame[:-2]
            else:
                reply = bytes([dev.address, fc | 0x80, 2])
            out += reply + struct.pack(order, crc16_modbus(reply))
        return out


# ---------------------------------------------------------------- BK 85xx and IT 85xx electronic loads

class AALoad:
    """Electronic load on a 12 V battery with the 26 byte frames both load families use: 0xAA, address, command,
    22 bytes of little-endian parameters, and the byte sum of the first 25 bytes. Setting commands answer with a
    status frame (command 0x12: 0x80 done, 0x90 checksum error, 0xA0 bad parameter, 0xB0 unknown command, 0xC0
    not allowed, e.g. a setting while not under remote control). Units: mV, 0.1 mA, mW, mOhm.
    Advanced mode 1 is short circuit, and the battery test (4 on bk85xx, 5 on it85xx) discharges at the CC
    current until the voltage falls to the minimum battery voltage (bk85xx) or Von (it85xx), then switches off."""

    MODES = ['CC', 'CV', 'CW', 'CR']
    SCALE = {'CC': 10000.0, 'CV': 1000.0, 'CW': 1000.0, 'CR': 1000.0}

    def __init__(self, flavor):
        self.flavor = flavor
        self.load = ElectronicLoad(Battery(11.8, 12.8, 0.05, 20.0, 0.95))
        self.remote = 0
        self.localkey = 1
        self.adv = 0
        self.vmax, self.imax, self.pmax = 120000, 300000, 300000
        self.von, self.vonmode, self.sense = 0, 0, 0
        self.minbatt = 10500
        self.ocp, self.ocp_delay, self.ocp_on = 310000, 3, 0
        self.opp, self.opp_delay, self.hw_opp = 310000, 3, 320000
        self.protection = 0
        if flavor == 'bk':
            self.model, self.serial, self.batt_mode = b'8502\0', b'BK850200042', 4
        else:
            self.model, self.serial, self.batt_mode = b'8512\0', b'IT851200117', 5

    def session(self, tcp):
        return AASession(self)

    def update(self):
        ld = self.load
        ld.i_max, ld.p_max = self.imax / 10000.0, self.pmax / 1000.0
        ld.update()
        v, i = ld.point()
        if ld.on and self.adv == self.batt_mode:
            cutoff = self.minbatt if self.flavor == 'bk' else self.von
            if v * 1000 <= cutoff:
                ld.on = False
        if ld.on and self.flavor == 'it' and self.ocp_on and i * 10000 > self.ocp:
            ld.on, self.protection = False, 1

    def apply_mode(self):
        ld = self.load
        if self.adv == 1:
            ld.mode, ld.set['CR'] = 'CR', 0.001
        elif self.adv == self.batt_mode:
            ld.mode = 'CC'

    def reply(self, cmd, data=b''):
        f = bytearray(26)
        f[0], f[2] = 0xAA, cmd
        f[3:3 + len(data)] = data
        f[25] = sum8(f[:25])
        return bytes(f)

    def status(self, code):
        return self.reply(0x12, bytes([code]))

    def frame(self, f):
        if sum8(f[:25]) != f[25]:
            return self.status(0x90)
        cmd = f[2]
        p = f[3:25]
        u32 = int.from_bytes(p[:4], 'little')
        u8 = p[0]
        self.update()
        ld = self.load
        get = {
            0x23: lambda: self.vmax, 0x25: lambda: self.imax, 0x27: lambda: self.pmax,
            0x2B: lambda: int(round(ld.set['CC'] * 10000)), 0x2D: lambda: int(round(ld.set['CV'] * 1000)),
            0x2F: lambda: int(round(ld.set['CW'] * 1000)), 0x31: lambda: int(round(ld.set['CR'] * 1000)),
            0x11: lambda: self.von}
        get1 = {0x29: lambda: self.MODES.index(ld.mode), 0x5E: lambda: self.adv, 0x0F: lambda: self.vonmode,
                0x57: lambda: self.sense}
        if self.flavor == 'bk':
            get[0x4F] = lambda: self.minbatt
        else:
            get.update({0x81: lambda: self.ocp, 0x87: lambda: self.opp, 0x03: lambda: self.hw_opp})
            get1.update({0x83: lambda: self.ocp_delay, 0x85: lambda: self.ocp_on, 0x89: lambda: self.opp_delay})
        if cmd in get:
            return self.reply(cmd, get[cmd]().to_bytes(4, 'little'))
        if cmd in get1:
            return self.reply(cmd, bytes([get1[cmd]()]))
        if cmd == 0x5F:
            v, i = ld.measure()
            state = (0x04 if self.remote else 0) | (0x08 if ld.on else 0)
            return self.reply(cmd, int(round(v * 1000)).to_bytes(4, 'little') +
                              int(round(i * 10000)).to_bytes(4, 'little') +
                              int(round(v * i * 1000)).to_bytes(4, 'little') + bytes([state, self.protection, 0]))
        if cmd == 0x6A:
            return self.reply(cmd, self.model + bytes([0x23, 0x01]) + self.serial)
        if cmd == 0x01 and self.flavor == 'it':
            return self.reply(cmd, self.imax.to_bytes(4, 'little') + self.vmax.to_bytes(4, 'little') +
                              (100).to_bytes(4, 'little') + self.pmax.to_bytes(4, 'little') +
                              (7500000).to_bytes(4, 'little') + (50).to_bytes(2, 'little'))
        if cmd == 0x20:
            self.remote = u8 & 1
            return self.status(0x80)
        setters = {0x21, 0x22, 0x24, 0x26, 0x28, 0x2A, 0x2C, 0x2E, 0x30, 0x0E, 0x10, 0x55, 0x56, 0x5D}
        setters |= {0x4E} if self.flavor == 'bk' else {0x02, 0x80, 0x82, 0x84, 0x86, 0x88, 0x90}
        if cmd not in setters:
            return self.status(0xB0)
        if not self.remote:
            return self.status(0xC0)
        if cmd == 0x21:
            ld.on = bool(u8)
            if ld.on:
                self.protection = 0
        elif cmd == 0x22:
            self.vmax = u32
        elif cmd == 0x24:
            self.imax = u32
        elif cmd == 0x26:
            self.pmax = u32
        elif cmd == 0x28:
            if u8 > 3:
                return self.status(0xA0)
            ld.mode = self.MODES[u8]
        elif cmd in (0x2A, 0x2C, 0x2E, 0x30):
            m = {0x2A: 'CC', 0x2C: 'CV', 0x2E: 'CW', 0x30: 'CR'}[cmd]
            limit = {'CC': self.imax, 'CV': self.vmax, 'CW': self.pmax, 'CR': 7500000}[m]
            if u32 > limit:
                return self.status(0xA0)
            ld.set[m] = u32 / self.SCALE[m]
        elif cmd == 0x0E:
            self.vonmode = u8 & 1
        elif cmd == 0x10:
            self.von = u32
        elif cmd == 0x55:
            self.localkey = u8 & 1
        elif cmd == 0x56:
            self.sense = u8 & 1
        elif cmd == 0x5D:
            if u8 not in (0, 1, 2, 3, self.batt_mode):
                return self.status(0xA0)
            self.adv = u8
            self.apply_mode()
            if self.flavor == 'bk' and u8 == self.batt_mode:
                ld.on = True
        elif cmd == 0x4E:
            self.minbatt = u32
        elif cmd == 0x02:
            self.hw_opp = u32
        elif cmd == 0x80:
            self.ocp = u32
        elif cmd == 0x82:
            self.ocp_delay = u8
        elif cmd == 0x84:
            self.ocp_on = u8 & 1
        elif cmd == 0x86:
            self.opp = u32
        elif cmd == 0x88:
            self.opp_delay = u8
        elif cmd == 0x90:
            self.protection = 0
        return self.status(0x80)


class AASession(Session):
    def frames(self):
        out = b''
        buf = self.buf
        while buf:
            if buf[0] != 0xAA:
                del buf[0]
                continue
            if len(buf) < 26:
                break
            f = bytes(buf[:26])
            del buf[:26]
            out += self.dev.frame(f)
        return out


# ---------------------------------------------------------------- Appa multimeter

class AppaMeter:
    """Multimeter with the 55 55 cmd len data checksum frames (checksum: low byte of the sum of all bytes before
    it; requests with a wrong one get no answer). Command 0x00 identifies it (52 data bytes: brand and model, serial,
    model id, version), 0x01 reads the display (function, range, main and sub display of 5 bytes each: 24 bit
    magnitude, unit code << 3 | decimals, function | 0x20 when negative), 0x1a reads its memory (page, address low,
    address high, count): the logger rate, log count and memory count words at 0x0a, 0x0c and 0x0e of page 0, saved
    readings from 0x500 and logged readings from 0x1000, 5 display bytes each. The meter logs a reading every two
    seconds and saves one every ten. SIGUSR1 turns the rotary switch to the next function."""

    # function code, unit code, decimals, reading
    FUNCTIONS = [
        (0x02, 0x01, 4, lambda t: 5.0 + 0.05 * math.sin(t / 4.0)),            # DCV, V
        (0x05, 0x0c, 4, lambda t: 4.7 * (1 + 0.002 * math.sin(t / 7.0))),      # resistance, kOhm
        (0x0d, 0x12, 1, lambda t: 23.0 + 1.5 * math.sin(t / 10.0)),           # temperature, degree C
    ]

    def __init__(self):
        self.function = 0
        self.t0 = time.monotonic()
        self.mem = bytearray(0x10000)
        self.mem[0x0a:0x0c] = (2).to_bytes(2, 'big')
        self.logs = 0
        self.saved = 0
        self.next_log = self.t0 + 2.0
        self.next_save = self.t0 + 10.0

    def session(self, tcp):
        return AppaSession(self)

    def turn_switch(self):
        self.function = (self.function + 1) % len(self.FUNCTIONS)

    def display(self):
        fc, unit, dec, f = self.FUNCTIONS[self.function]
        v = noisy(f(time.monotonic() - self.t0), 0.0002)
        raw = int(round(abs(v) * 10 ** dec)) & 0x7FFFFF
        return raw.to_bytes(3, 'little') + bytes([unit << 3 | dec, fc | (0x20 if v < 0 else 0)])

    def update(self):
        now = time.monotonic()
        while now >= self.next_log:
            self.next_log += 2.0
            if self.logs < 2000:
                self.mem[0x1000 + 5 * self.logs:0x1005 + 5 * self.logs] = self.display()
                self.logs += 1
                self.mem[0x0c:0x0e] = self.logs.to_bytes(2, 'big')
        while now >= self.next_save:
            self.next_save += 10.0
            if self.saved < 100:
                self.mem[0x500 + 5 * self.saved:0x505 + 5 * self.saved] = self.display()
                self.saved += 1
                self.mem[0x0e:0x10] = self.saved.to_bytes(2, 'big')

    @staticmethod
    def packet(cmd, data):
        p = bytes([0x55, 0x55, cmd, len(data)]) + data
        return p + bytes([sum8(p)])

    def request(self, cmd, data):
        self.update()
        if cmd == 0x00:
            ident = b'APPA 208'.ljust(32, b' ') + b'20880042'.ljust(16, b'\0') + struct.pack('<HH', 0x0005, 0x0102)
            return self.packet(0x00, ident)
        if cmd == 0x01:
            fc = self.FUNCTIONS[self.function][0]
            return self.packet(0x01, bytes([fc, 0x80]) + self.display() + bytes(5))
        if cmd == 0x1a and len(data) == 4:
            page, a, n = data[0], data[1] | data[2] << 8, data[3]
            chunk = bytes(self.mem[a:a + n]) if page == 0 else bytes(n)
            return self.packet(0x1a, chunk.ljust(n, b'\0'))
        return b''


class AppaSession(Session):
    def frames(self):
        out = b''
        buf = self.buf
        while len(buf) >= 2:
            if buf[0] != 0x55 or buf[1] != 0x55:
                del buf[0]
                continue
            if len(buf) < 5 or len(buf) < 5 + buf[3]:
                break
            n = 5 + buf[3]
            p = bytes(buf[:n])
            del buf[:n]
            if sum8(p[:-1]) != p[-1]:
                log('appa: checksum error in %s' % p.hex())
                continue
            out += self.dev.request(p[2], p[4:-1])
        return out


# ---------------------------------------------------------------- ATorch DC load

class CellLoad:
    """DC load on a Li-ion cell that counts energy (Wh), capacity (mAh) and time while it is on, and turns off at
    its cut-off voltage."""

    def __init__(self, battery, current, cutoff):
        self.load = ElectronicLoad(battery)
        self.load.set['CC'] = current
        self.cutoff = cutoff
        self.energy = 0.0
        self.capacity = 0.0
        self.seconds = 0.0

    def update(self):
        ld = self.load
        v, i = ld.point()
        dt = ld.update()
        if ld.on:
            self.energy += v * i * dt / 3600.0
            self.capacity += i * dt / 3.6
            self.seconds += dt
            if v < self.cutoff:
                ld.on = False


class ATorchLoad(CellLoad):
    """DC load on a Li-ion cell in the ATorch protocol. Every second it sends a report: ff 55 01 02 (device type DC
    load), voltage (3 bytes, 0.01 V), current (3, mA), power (3, 0.01 W), energy (4, 0.01 Wh), capacity (3, mAh),
    temperature (2, degree C), hours (2), minutes, seconds, load on, set current (3, mA), cut-off voltage (2, 0.01 V),
    three zero bytes and the checksum (sum of the bytes after ff 55, xor 0x44). Commands: ff 55 11 02, command,
    value (4 bytes, big-endian), checksum: 0x01 reset energy, 0x02 reset capacity, 0x03 reset time, 0x05 reset all,
    0x21 set current (mA), 0x22 cut-off voltage (0.01 V), 0x25 load on (1) or off (0). Each is answered with
    ff 55 02 01 01 00 00 and the checksum (01 03 in place of 01 01 for an unknown command)."""

    def __init__(self):
        CellLoad.__init__(self, Battery(3.3, 4.15, 0.08, 3.0, 0.8), 0.5, 3.0)

    def session(self, tcp):
        return ATorchSession(self)

    @staticmethod
    def check(frame):
        return (sum(frame[2:]) & 0xFF) ^ 0x44

    def report(self):
        self.update()
        ld = self.load
        v, i = ld.measure()
        s = int(self.seconds)
        body = bytes([0xFF, 0x55, 0x01, 0x02]) + int(round(v * 100)).to_bytes(3, 'big') + \
            int(round(i * 1000)).to_bytes(3, 'big') + int(round(v * i * 100)).to_bytes(3, 'big') + \
            int(self.energy * 100).to_bytes(4, 'big') + int(self.capacity).to_bytes(3, 'big') + \
            int(round(ld.temp)).to_bytes(2, 'big') + (s // 3600).to_bytes(2, 'big') + \
            bytes([s // 60 % 60, s % 60, int(ld.on)]) + int(round(ld.set['CC'] * 1000)).to_bytes(3, 'big') + \
            int(round(self.cutoff * 100)).to_bytes(2, 'big') + bytes(3)
        return body + bytes([self.check(body)])

    def command(self, cmd, value):
        self.update()
        ld = self.load
        if cmd == 0x01:
            self.energy = 0.0
        elif cmd == 0x02:
            self.capacity = 0.0
        elif cmd == 0x03:
            self.seconds = 0.0
        elif cmd == 0x05:
            self.energy = self.capacity = self.seconds = 0.0
        elif cmd == 0x21:
            ld.set['CC'] = min(value, 20000) / 1000.0
        elif cmd == 0x22:
            self.cutoff = value / 100.0
        elif cmd == 0x25:
            ld.on = bool(value)
        else:
            return False
        return True


class ATorchSession(Session):
    def __init__(self, dev):
        Session.__init__(self, dev)
        self.next_report = time.monotonic() + 1.0

    def frames(self):
        out = b''
        buf = self.buf
        while len(buf) >= 2:
            if buf[0] != 0xFF or buf[1] != 0x55:
                del buf[0]
                continue
            if len(buf) < 10:
                break
            f = bytes(buf[:10])
            if f[2] != 0x11 or ATorchLoad.check(f[:9]) != f[9]:
                log('atorch: bad command %s' % f.hex())
                del buf[0]
                continue
            del buf[:10]
            ok = self.dev.command(f[4], int.from_bytes(f[5:9], 'big'))
            body = bytes([0xFF, 0x55, 0x02, 0x01, 0x01 if ok else 0x03, 0x00, 0x00])
            out += body + bytes([ATorchLoad.check(body)])
        return out

    def tick(self):
        now = time.monotonic()
        if now < self.next_report:
            return b''
        self.next_report = max(self.next_report + 1.0, now + 0.5)
        return self.dev.report()


# ---------------------------------------------------------------- PX100 DC load

class PX100Load(CellLoad):
    """DC load on a Li-ion cell with the PX100 frames: requests b1 b2, command, value (2 bytes, big-endian), b6.
    Commands below 0x10 set, and are answered with one byte, 0x6f (0x70 for an unknown one): 0x01 load on (1) or
    off, 0x02 current and 0x03 cut-off voltage (integer part in the high byte, hundredths in the low byte), 0x05
    reset the counters. Commands from 0x10 read, answered with ca cb, the command, 3 bytes of value and ce:
    0x10 on, 0x11 voltage mV, 0x12 current mA, 0x13 time (hours, minutes, seconds), 0x14 capacity mAh,
    0x15 energy 10 mWh, 0x16 temperature, 0x17 set current mA, 0x18 cut-off mV."""

    def __init__(self):
        CellLoad.__init__(self, Battery(3.3, 4.15, 0.08, 2.5, 0.85), 0.8, 3.1)

    def session(self, tcp):
        return PX100Session(self)

    def request(self, cmd, value):
        self.update()
        ld = self.load
        if cmd < 0x10:
            dd = (value >> 8) + (value & 0xFF) / 100.0
            if cmd == 0x01:
                ld.on = bool(value)
            elif cmd == 0x02:
                ld.set['CC'] = min(dd, 10.0)
            elif cmd == 0x03:
                self.cutoff = dd
            elif cmd == 0x05:
                self.energy = self.capacity = self.seconds = 0.0
            else:
                return b'\x70'
            return b'\x6f'
        v, i = ld.measure()
        s = int(self.seconds)
        values = {0x10: int(ld.on), 0x11: int(round(v * 1000)), 0x12: int(round(i * 1000)),
                  0x13: (s // 3600) << 16 | (s // 60 % 60) << 8 | s % 60, 0x14: int(self.capacity),
                  0x15: int(self.energy * 100), 0x16: int(round(ld.temp)), 0x17: int(round(ld.set['CC'] * 1000)),
                  0x18: int(round(self.cutoff * 1000))}
        if cmd not in values:
            return b''
        return bytes([0xCA, 0xCB, cmd]) + (values[cmd] & 0xFFFFFF).to_bytes(3, 'big') + b'\xce'


class PX100Session(Session):
    def frames(self):
        out = b''
        buf = self.buf
        while len(buf) >= 2:
            if buf[0] != 0xB1 or buf[1] != 0xB2:
                del buf[0]
                continue
            if len(buf) < 6:
                break
            f = bytes(buf[:6])
            if f[5] != 0xB6:
                del buf[0]
                continue
            del buf[:6]
            out += self.dev.request(f[2], f[3] << 8 | f[4])
        return out


# ---------------------------------------------------------------- Block: streaming battery tester

class BlockTester:
    """Battery tester in a cold chamber (-5 degree C) that streams a 20 byte block twice a second: aa 55, voltage
    (mV, 2 bytes little-endian), current (mA, signed, 2 bytes little-endian, negative while discharging), power
    (W, float little-endian), charge taken (mAh, 3 bytes BCD), cell temperature (sign and magnitude), flags (bit 0
    load relay), relay switchings (2 bytes big-endian), two zero bytes and a sum8 of the bytes before it.
    Commands: a5, command, value, sum8 of the three: 0x01 load relay on (1) or off, 0x02 load current in 0.1 A,
    0x03 reset the charge counter. Commands with a wrong sum are ignored."""

    def __init__(self):
        self.load = ElectronicLoad(Battery(3.0, 4.1, 0.07, 2.0, 0.9))
        self.load.set['CC'] = 1.0
        self.charge = 0.0
        self.switchings = 0
        self.ambient = -5.0
        self.temp = self.ambient

    def session(self, tcp):
        return BlockSession(self)

    def update(self):
        ld = self.load
        v, i = ld.point()
        dt = ld.update()
        self.charge += i * dt / 3.6
        self.temp += (self.ambient + 4.0 * v * i - self.temp) * min(1.0, dt / 15.0)

    def block(self):
        self.update()
        v, i = self.load.measure()
        t = int(round(self.temp))
        charge = int(self.charge) % 1000000
        bcd = bytes(int('%06d' % charge, 16).to_bytes(3, 'big'))
        body = b'\xaa\x55' + struct.pack('<Hh', int(round(v * 1000)), -int(round(i * 1000))) + \
            struct.pack('<f', v * i) + bcd + bytes([(0x80 if t < 0 else 0) | min(abs(t), 127), int(self.load.on)]) + \
            struct.pack('>H', self.switchings) + bytes(2)
        return body + bytes([sum8(body)])

    def command(self, cmd, value):
        self.update()
        ld = self.load
        if cmd == 0x01:
            if value and not ld.on:
                self.switchings += 1
            ld.on = bool(value)
        elif cmd == 0x02:
            ld.set['CC'] = min(value, 50) / 10.0
        elif cmd == 0x03:
            self.charge = 0.0


class BlockSession(Session):
    def __init__(self, dev):
        Session.__init__(self, dev)
        self.next_block = time.monotonic() + 0.5

    def frames(self):
        buf = self.buf
        while buf:
            if buf[0] != 0xA5:
                del buf[0]
                continue
            if len(buf) < 4:
                break
            f = bytes(buf[:4])
            if sum8(f[:3]) != f[3]:
                log('block: checksum error in %s' % f.hex())
                del buf[0]
                continue
            del buf[:4]
            self.dev.command(f[1], f[2])
        return b''

    def tick(self):
        now = time.monotonic()
        if now < self.next_block:
            return b''
        self.next_block = max(self.next_block + 0.5, now + 0.25)
        return self.dev.block()


# ---------------------------------------------------------------- AsciiBlock: lab supply into a lamp

class LampSupply:
    """Lab supply into a 12 V lamp, whose filament resistance rises with its temperature. Commands are text lines:
    '$', the command, the XOR of the bytes after '$' as two hex digits, CR LF. Queries end in '?': $ID?, $SN?,
    $VSET?, $ISET?, $OUT?, $MODE? (CV or CC), $MEAS? (two lines, V=... and I=...). Settings get no answer: $VSET,v
    $ISET,a $OUT,0|1. A line with a wrong checksum is answered ERR CHK, an unknown command ERR CMD."""

    def __init__(self):
        self.clock = Clock()
        self.vset, self.iset, self.out = 6.0, 3.0, False
        self.temp = 25.0

    def session(self, tcp):
        return LineSession(self, b'\r\n')

    def r_lamp(self):
        return 0.6 * (1.0 + 0.0045 * (self.temp - 25.0))

    def point(self):
        if not self.out:
            return 0.0, 0.0, 'CV'
        r = self.r_lamp()
        i = self.vset / r
        if i > self.iset:
            return self.iset * r, self.iset, 'CC'
        return self.vset, i, 'CV'

    def update(self):
        dt = self.clock.dt()
        v, i, _ = self.point()
        self.temp += (25.0 + 110.0 * v * i - self.temp) * min(1.0, dt / 2.0)

    def line(self, text):
        if len(text) < 4 or text[0] != '$':
            return b''
        body, chk = text[1:-2], text[-2:]
        x = 0
        for c in body.encode('latin-1'):
            x ^= c
        if chk.upper() != '%02X' % x:
            return b'ERR CHK\r\n'
        self.update()
        v, i, mode = self.point()
        cmd, _, arg = body.partition(',')
        try:
            if cmd == 'ID?':
                return b'SIMPSU2\r\n'
            if cmd == 'SN?':
                return b'PS2-0042\r\n'
            if cmd == 'VSET?':
                return b'%.2f\r\n' % self.vset
            if cmd == 'ISET?':
                return b'%.3f\r\n' % self.iset
            if cmd == 'OUT?':
                return b'%d\r\n' % int(self.out)
            if cmd == 'MODE?':
                return mode.encode() + b'\r\n'
            if cmd == 'MEAS?':
                return b'V=%.3f\r\nI=%.4f\r\n' % (noisy(v), noisy(i))
            if cmd == 'VSET':
                self.vset = min(max(float(arg), 0.0), 30.0)
                return b''
            if cmd == 'ISET':
                self.iset = min(max(float(arg), 0.0), 5.0)
                return b''
            if cmd == 'OUT':
                self.out = int(arg) != 0
                return b''
        except ValueError:
            pass
        return b'ERR CMD\r\n'


class LineSession(Session):
    def __init__(self, dev, eol):
        Session.__init__(self, dev)
        self.eol = eol

    def frames(self):
        out = b''
        while True:
            k = self.buf.find(self.eol)
            if k < 0:
                break
            text = bytes(self.buf[:k]).decode('latin-1')
            del self.buf[:k + len(self.eol)]
            out += self.dev.line(text)
        return out


# ---------------------------------------------------------------- AsciiBin: temperature controller

class HeaterController:
    """Temperature controller with a 200 W heater on a 2 kg aluminium block, talking SCPI-like text in packets with
    a two byte length header (0x80 | high byte of the length, low byte; the Length15 format). Queries: ID? (TC-100),
    SN?, TEMP? (block temperature), SETP?, HEAT? (heater power, %), MODE? (AUTO or MAN). Settings, not answered:
    SETP t, MODE AUTO|MAN, POW p (heater power in MAN mode). In AUTO mode a PI loop follows the setpoint."""

    def __init__(self):
        self.clock = Clock()
        self.temp = 22.0
        self.setp = 40.0
        self.auto = True
        self.manual = 0.0
        self.heat = 0.0
        self.integral = 0.0

    def session(self, tcp):
        return LengthSession(self)

    def update(self):
        dt = self.clock.dt()
        steps = max(1, int(dt / 0.1))
        for _ in range(steps):
            h = dt / steps
            if self.auto:
                err = self.setp - self.temp
                # The integral only runs while the output is not at a limit (no wind-up).
                if 0.0 < 25.0 * err + self.integral < 100.0:
                    self.integral = min(max(self.integral + err * h * 0.5, 0.0), 100.0)
                self.heat = min(max(25.0 * err + self.integral, 0.0), 100.0)
            else:
                self.heat = self.manual
            # 200 W full power, 1800 J/K, 1.5 W/K loss to 22 degree C, ten times faster than real time
            self.temp += (2.0 * self.heat - 1.5 * (self.temp - 22.0)) / 1800.0 * h * 10.0

    def text(self, cmd):
        self.update()
        word, _, arg = cmd.strip().partition(' ')
        word = word.upper()
        try:
            if word == 'ID?':
                return 'TC-100'
            if word == 'SN?':
                return 'TC100-0815'
            if word == 'TEMP?':
                return '%.2f' % noisy(self.temp, 0.0002)
            if word == 'SETP?':
                return '%.1f' % self.setp
            if word == 'HEAT?':
                return '%.1f' % self.heat
            if word == 'MODE?':
                return 'AUTO' if self.auto else 'MAN'
            if word == 'SETP':
                self.setp = min(max(float(arg), 0.0), 150.0)
                return None
            if word == 'MODE':
                self.auto = arg.strip().upper() != 'MAN'
                self.manual = self.heat
                return None
            if word == 'POW':
                self.manual = min(max(float(arg), 0.0), 100.0)
                return None
        except ValueError:
            pass
        return 'ERR'


class LengthSession(Session):
    def frames(self):
        out = b''
        buf = self.buf
        while buf:
            if not buf[0] & 0x80:
                del buf[0]
                continue
            if len(buf) < 2:
                break
            n = 2 + ((buf[0] & 0x7F) << 8 | buf[1])
            if len(buf) < n:
                break
            text = bytes(buf[2:n]).decode('latin-1')
            del buf[:n]
            reply = self.dev.text(text)
            if reply is not None:
                data = reply.encode('latin-1')
                out += bytes([0x80 | len(data) >> 8, len(data) & 0xFF]) + data
        return out


# ---------------------------------------------------------------- transports

FAMILIES = {
    'modbus': ModbusDevice,
    'kunkin': KunkinLoad,
    'bk85xx': lambda: AALoad('bk'),
    'it85xx': lambda: AALoad('it'),
    'appa': AppaMeter,
    'atorch': ATorchLoad,
    'px100': PX100Load,
    'block': BlockTester,
    'asciiblock': LampSupply,
    'asciibin': HeaterController,
}


def main():
    specs = sys.argv[1:]
    if not specs or any('=' not in s or s.split('=')[0] not in FAMILIES for s in specs):
        sys.stderr.write(__doc__)
        sys.exit(2)
    socats = []
    conns = {}          # fd -> (session, socket or None)
    listeners = {}      # fd -> (listening socket, device)
    devices = []
    running = [True]

    def finish(*_):
        running[0] = False
    signal.signal(signal.SIGTERM, finish)
    signal.signal(signal.SIGINT, finish)

    def turn_switches(*_):
        for dev in devices:
            if isinstance(dev, AppaMeter):
                dev.turn_switch()
    signal.signal(signal.SIGUSR1, turn_switches)

    try:
        for spec in specs:
            family, port = spec.split('=', 1)
            dev = FAMILIES[family]()
            devices.append(dev)
            if port.isdigit():
                s = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
                s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
                s.bind(('127.0.0.1', int(port)))
                s.listen(4)
                listeners[s.fileno()] = (s, dev)
            else:
                socat, fd = ptypair.open_pair(port, '/tmp/packet-sim-%s' % os.path.basename(port),
                                              os.O_RDWR | os.O_NOCTTY | os.O_NONBLOCK)
                socats.append(socat)
                conns[fd] = (dev.session(False), None)
        print('ready', flush=True)

        while running[0] and all(p.poll() is None for p in socats):
            try:
                r, _, _ = select.select(list(conns) + list(listeners), [], [], 0.02)
            except InterruptedError:
                continue
            for fd in r:
                if fd in listeners:
                    s, dev = listeners[fd]
                    c, _ = s.accept()
                    c.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)
                    conns[c.fileno()] = (dev.session(True), c)
                    continue
                sess, c = conns[fd]
                try:
                    data = c.recv(4096) if c else os.read(fd, 4096)
                except (BlockingIOError, InterruptedError):
                    continue
                except OSError:
                    data = b''
                if not data and c:
                    del conns[fd]
                    c.close()
                    continue
                reply = sess.feed(data) if data else b''
                if reply:
                    send(fd, c, reply)
            for fd, (sess, c) in list(conns.items()):
                out = sess.tick()
                if out:
                    send(fd, c, out)
    finally:
        for fd, (_, c) in conns.items():
            if c:
                c.close()
            else:
                os.close(fd)
        for s, _ in listeners.values():
            s.close()
        for p in socats:
            p.terminate()
            p.wait()


def send(fd, c, data):
    try:
        if c:
            c.sendall(data)
        else:
            # When nobody has the port open its buffer fills up; unasked reports are then dropped.
            for _ in range(20):
                try:
                    data = data[os.write(fd, data):]
                except BlockingIOError:
                    time.sleep(0.005)
                if not data:
                    break
    except OSError:
        pass


if __name__ == '__main__':
    main()
