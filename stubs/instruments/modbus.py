"""Modbus TCP server of the simulated electronic load (stand-in for a load's Modbus TCP port, as DeviceModbus with
#subDriver TCP reaches it): MBAP header (transaction, protocol 0, length, unit id 1) and the functions 1 (coils),
2 (discrete inputs), 3 (holding registers), 4 (input registers), 5 (write coil), 6 (write register) and 16 (write
registers), with exception replies (function | 0x80, code 1 illegal function, 2 illegal address, 3 illegal value).

Registers are 16 bit; the 32 bit floats take two registers, high word first (IEEE 754, big endian).
Holding (read/write):  0 function (0 CURR, 1 VOLT, 2 RES, 3 POW), 1 input on (0/1), 2-3 current setpoint A (float),
  4-5 voltage setpoint V, 6-7 resistance setpoint ohm, 8-9 power setpoint W, 10 current setpoint in mA.
Input (read only): 0 voltage in mV, 1 current in mA, 2 power in 10 mW, 3 heat-sink temperature in 0.1 degC,
  4-5 voltage V (float), 6-7 current A (float), 8-9 power W (float), 10 model number (150).
Coil 0: input on. Discrete input 0: input on, 1: supply in current limit.
"""

import struct

FUNCS = ['CURR', 'VOLT', 'RES', 'POW']
FLOATS = {2: 'curr', 4: 'volt', 6: 'res', 8: 'pow'}


def _f2w(v):
    hi, lo = struct.unpack('>HH', struct.pack('>f', v))
    return [hi, lo]


class ModbusLoad:
    def __init__(self, bench, unit=1, log=lambda s: None):
        self.bench, self.load, self.unit, self.log = bench, bench.load, unit, log

    def holding(self):
        ld = self.load
        r = [FUNCS.index(ld.func), int(ld.on)]
        for a in (2, 4, 6, 8):
            r += _f2w(getattr(ld, FLOATS[a]))
        r.append(int(round(ld.curr * 1000)) & 0xffff)
        return r

    def inputs(self):
        _, vl, i, _ = self.bench.point()
        p = vl * i
        r = [int(round(vl * 1000)) & 0xffff, int(round(i * 1000)) & 0xffff, int(round(p * 100)) & 0xffff,
             int(round(self.load.temp * 10)) & 0xffff]
        for v in (vl, i, p):
            r += _f2w(v)
        return r + [150]

    def write_holding(self, addr, values):
        regs = self.holding()
        if addr + len(values) > len(regs):
            return 2
        regs[addr:addr + len(values)] = values
        ld = self.load
        if regs[0] >= len(FUNCS) or regs[1] > 1:
            return 3
        new = {}
        for a in (2, 4, 6, 8):
            if a < addr + len(values) and addr < a + 2:
                new[FLOATS[a]] = struct.unpack('>f', struct.pack('>HH', regs[a], regs[a + 1]))[0]
        if addr <= 10 < addr + len(values):
            new['curr'] = regs[10] / 1000.0
        for k, v in new.items():
            if not (v == v) or v < 0 or (k == 'res' and v < 0.05):
                return 3
        ld.func, ld.on = FUNCS[regs[0]], bool(regs[1])
        for k, v in new.items():
            setattr(ld, k, v)
        return 0

    def request(self, pdu):
        """Returns the reply PDU for a request PDU."""
        fc = pdu[0]
        with self.bench.lock:
            self.bench.update()
            try:
                if fc in (1, 2, 3, 4):
                    addr, count = struct.unpack('>HH', pdu[1:5])
                    if fc in (3, 4):
                        regs = self.holding() if fc == 3 else self.inputs()
                        if count < 1 or count > 125:
                            return bytes([fc | 0x80, 3])
                        if addr + count > len(regs):
                            return bytes([fc | 0x80, 2])
                        data = b''.join(struct.pack('>H', v) for v in regs[addr:addr + count])
                        return bytes([fc, len(data)]) + data
                    bits = [self.load.on] if fc == 1 else [self.load.on, self.bench.point()[3] == 'CC']
                    if count < 1 or addr + count > len(bits):
                        return bytes([fc | 0x80, 2])
                    v = 0
                    for k in range(count):
                        v |= int(bits[addr + k]) << k
                    return bytes([fc, 1, v])
                if fc == 5:
                    addr, value = struct.unpack('>HH', pdu[1:5])
                    if addr != 0:
                        return bytes([fc | 0x80, 2])
                    if value not in (0, 0xff00):
                        return bytes([fc | 0x80, 3])
                    self.load.on = value == 0xff00
                    return pdu[:5]
                if fc == 6:
                    addr, value = struct.unpack('>HH', pdu[1:5])
                    err = self.write_holding(addr, [value])
                    return bytes([fc | 0x80, err]) if err else pdu[:5]
                if fc == 16:
                    addr, count, n = struct.unpack('>HHB', pdu[1:6])
                    values = list(struct.unpack('>%dH' % count, pdu[6:6 + 2 * count]))
                    err = self.write_holding(addr, values)
                    return bytes([fc | 0x80, err]) if err else pdu[:5]
            except struct.error:
                return bytes([fc | 0x80, 3])
            return bytes([fc | 0x80, 1])

    def serve(self, conn):
        buf = b''
        try:
            while True:
                d = conn.recv(4096)
                if not d:
                    return
                buf += d
                while len(buf) >= 7:
                    tid, proto, length = struct.unpack('>HHH', buf[:6])
                    if proto != 0 or length < 2 or length > 254:
                        self.log('modbus: not a Modbus TCP frame, closing')
                        return
                    if len(buf) < 6 + length:
                        break
                    unit, pdu = buf[6], buf[7:6 + length]
                    buf = buf[6 + length:]
                    if unit not in (self.unit, 0, 255):
                        continue
                    reply = self.request(pdu)
                    self.log('modbus rx %s tx %s' % (pdu.hex(), reply.hex()))
                    conn.sendall(struct.pack('>HHHB', tid, 0, len(reply) + 1, unit) + reply)
        except OSError:
            pass
        finally:
            conn.close()
