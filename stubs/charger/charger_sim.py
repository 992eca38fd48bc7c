#!/usr/bin/env python3
"""Stand-in for the battery charger device of the charger program (battery-charger), and optionally for the serial
mux that puts several chargers on one port.

It starts `socat` to make a pty pair: one end is linked as --link (default /dev/ttyUSB5), where the program's
port scan (jSerialComm) finds it; the simulator serves the other end (/tmp/charger-<name>, outside /dev so the
scan does not list it). It speaks the command set the program writes and parses (SerialInterface, LoggerThread,
PaneCharge, PaneSetupCalibrate): lines end with CR (LF also ends a line), an optional #N channel prefix, commands
chained with ';', replies end with CR LF, and setting commands give no reply.

A charge runs a simulated cell (NiMH, LiIon or LiFePO4) from its own state: charge, temperature and internal
resistance give the terminal voltage; the charger regulates the current (and voltage in CV phases) by its own
calibrated measurements, counts capacity and energy, logs one sample per simulated second and ends the charge
by the rule of the mode. --speed runs simulated time faster than real time.

Usage: charger_sim.py [--link /dev/ttyUSB5] [--id 1] [--mux CH:ID,...] [--cell NiMH] [--capacity 2.0]
                      [--soc 0.2] [--ambient 22] [--speed 1] [--vin 12.0] [--sensor LM35] [--config FILE]
It prints "ready <link>" when the port is there, and stops socat when it ends (SIGTERM or SIGINT).
"""

import argparse
import json
import os
import select
import signal
import sys
import threading
import time

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
import ptypair

# This unit's measuring errors: what the ADC reads (raw) for a true current or voltage.
RAW_I_GAIN, RAW_I_OFFSET = 1.02, 0.001
RAW_V_GAIN, RAW_V_OFFSET = 0.99, 0.002
FACTORY_CAL = {'i1': [0.1, 0.1], 'i2': [1.0, 1.0], 'v1': [1.0, 1.0], 'v2': [4.0, 4.0]}   # item: [raw, actual]

CHEMISTRY = {
    # internal resistance (ohm), temperature coefficient of the voltage (V/K)
    'NiMH': {'r': 0.05, 'tc': 0.004},
    'LiIon': {'r': 0.10, 'tc': 0.0},
    'LiFePO4': {'r': 0.08, 'tc': 0.0},
}
NIMH_FULL_VOLTAGE = 1.40                  # resting voltage that ends the voltage based NiMH modes


def log(msg):
    sys.stderr.write('charger_sim: %s\n' % msg)
    sys.stderr.flush()


class Cell:
    """A cell being charged: state of charge, temperature; voltage from both."""

    def __init__(self, chem, capacity, soc, ambient):
        self.chem = chem
        self.capacity = capacity          # Ah
        self.soc = soc                    # 0..1
        self.ambient = ambient
        self.temp = ambient               # degrees C
        self.r = CHEMISTRY[chem]['r']
        self.tc = CHEMISTRY[chem]['tc']
        self.heat_capacity = 35.0         # J/K
        self.cooling = 0.03               # W/K

    def ocv(self):
        s = self.soc
        if self.chem == 'NiMH':
            v = 1.25 + 0.12 * s + 0.10 * max(0.0, s - 0.85) / 0.15
        elif self.chem == 'LiIon':
            v = 3.4 + 0.6 * s + 0.2 * s ** 4
        else:
            v = 3.2 + 0.1 * s + 0.3 * s ** 8
        # A warmer cell shows a lower voltage: the NiMH -dV at the end of a charge comes from this.
        return v - self.tc * (self.temp - 25.0)

    def voltage(self, current):
        return self.ocv() + current * self.r

    def efficiency(self):
        # A full NiMH cell turns the charge into heat; a lithium cell keeps rising in voltage instead.
        if self.chem == 'NiMH':
            return 1.0 if self.soc < 0.9 else max(0.0, (1.0 - self.soc) / 0.1)
        return 1.0

    def step(self, current, dt):
        """Charge with current (A) for dt seconds."""
        v = self.voltage(current)
        eff = self.efficiency()
        self.soc += current * eff * dt / 3600.0 / self.capacity
        if self.chem == 'NiMH':
            self.soc = min(1.0, self.soc)
        # Charge the cell does not take becomes heat, like the resistive loss.
        heat = current * current * self.r + (1.0 - eff) * current * v
        self.temp += (heat - self.cooling * (self.temp - self.ambient)) * dt / self.heat_capacity


def linear(points, raw):
    """Map a raw reading through two calibration points [raw, actual]."""
    (r1, a1), (r2, a2) = points
    return a1 + (raw - r1) * (a2 - a1) / (r2 - r1)


def inverse(points, actual):
    (r1, a1), (r2, a2) = points
    return r1 + (actual - a1) * (r2 - r1) / (a2 - a1)


class Charger:
    """One charger: settings, calibration, charge state machine and sample log."""

    def __init__(self, dev_id, cell, vin, sensor, config):
        self.cell = cell
        self.vin = vin
        self.sensor = sensor              # sensor fitted on the cell
        self.config = config
        self.settings = {'id': dev_id, 'maxTemp': 45.0, 'tempSensor': 'LM35',
                         'cal': {k: list(v) for k, v in FACTORY_CAL.items()}}
        if config and os.path.exists(config):
            with open(config) as f:
                self.settings.update(json.load(f))
        self.final_time = 10
        self.mode = None                  # running charge: mode name, or None
        self.params = []
        self.phase = ''
        self.samples = []
        self.t = 0
        self.capacity = 0.0
        self.energy = 0.0
        self.termination = ''
        self.done = True
        self.final_left = 0
        self.peak = 0.0
        self.phase_t = 0
        self.true_current = 0.0           # current into the cell now
        self.test_current = None          # setCurrent
        self.cal_item = None              # calibration running
        self.cal_output = None            # true value on the output during a voltage calibration

    # measurement through this unit's ADC and calibration
    def measure_current(self, true_i):
        c = self.settings['cal']
        return linear((c['i1'], c['i2']), true_i * RAW_I_GAIN + RAW_I_OFFSET)

    def measure_voltage(self, true_v):
        c = self.settings['cal']
        return linear((c['v1'], c['v2']), true_v * RAW_V_GAIN + RAW_V_OFFSET)

    def true_for_current(self, setpoint):
        """True current the regulator gives when its measured current is setpoint."""
        c = self.settings['cal']
        return max(0.0, (inverse((c['i1'], c['i2']), setpoint) - RAW_I_OFFSET) / RAW_I_GAIN)

    def true_for_voltage(self, setpoint):
        c = self.settings['cal']
        return (inverse((c['v1'], c['v2']), setpoint) - RAW_V_OFFSET) / RAW_V_GAIN

    def measure_temp(self):
        t = self.cell.temp
        mv = 10.0 * t if self.sensor == 'LM35' else 10.0 * (t * 1.8 + 32.0)
        if self.settings['tempSensor'] == 'LM35':
            return mv / 10.0
        return (mv / 10.0 - 32.0) / 1.8

    def readings(self):
        i = self.measure_current(self.true_current) if self.true_current > 0 else 0.0
        v = self.cal_output if self.cal_output is not None else self.cell.voltage(self.true_current)
        return self.measure_voltage(v), i, self.measure_temp()

    def line(self, index, t, v, i, temp, cap, energy):
        return '%d %d %.3f %.3f %.1f %.4f %.4f' % (index, t, v, i, temp, cap, energy)

    # charge control
    def start(self, args):
        if not args or args[0].lower() == 'stop':
            self.stop('Stopped')
            return
        self.test_current = None
        self.cal_item = None
        self.cal_output = None
        self.mode = args[0].upper()
        self.params = [float(a) for a in args[1:]]
        self.samples = []
        self.t = 0
        self.capacity = 0.0
        self.energy = 0.0
        self.termination = ''
        self.done = False
        self.peak = 0.0
        self.phase = 'CC'
        self.phase_t = 0
        log('start %s %s' % (self.mode, self.params))

    def stop(self, why):
        if self.mode is not None:
            self.end(why)
        self.final_left = 0
        self.done = True
        self.test_current = None
        self.cal_item = None
        self.cal_output = None
        self.true_current = 0.0

    def end(self, why):
        log('end of charge after %d s: %s' % (self.t, why))
        self.termination = why
        self.mode = None
        self.phase = ''
        self.final_left = self.final_time
        self.done = self.final_left <= 0

    def p(self, n, default=0.0):
        return self.params[n] if len(self.params) > n else default

    def charge_current(self):
        """Current setpoint for this second by mode and phase; None for a CV phase at voltage p."""
        m, i = self.mode, self.p(0)
        if self.phase == 'TOP':
            return i / 10 if m == 'NIMHVT' else self.p(2)
        if self.phase == 'CV':
            return None
        # Voltage modes measure the voltage with the current off one second in ten.
        if m in ('NIMHV', 'NIMHVT', 'VOLTAGE', 'VOLTTOP') and self.t % 10 == 9:
            return 0.0
        return i

    def cv_voltage(self):
        m = self.mode
        if m == 'LIION':
            return 4.2
        if m == 'LIFEPO4':
            return 3.6
        return self.p(1)

    def tick(self, dt):
        """One simulated second."""
        if self.mode is None:
            if self.test_current is not None:
                self.true_current = self.true_for_current(self.test_current)
            elif self.cal_item in ('i1', 'i2'):
                self.true_current = max(0.0, (self.settings['cal'][self.cal_item][0] - RAW_I_OFFSET) / RAW_I_GAIN)
            else:
                self.true_current = 0.0
            self.cell.step(self.true_current, dt)
            if not self.done and self.final_left > 0:
                self.log_sample(dt)
                self.final_left -= 1
                if self.final_left == 0:
                    self.done = True
            return
        setpoint = self.charge_current()
        if setpoint is None:
            # CV: the current that holds the measured voltage at the set voltage, at most the set current
            v_true = self.true_for_voltage(self.cv_voltage())
            limit = self.true_for_current(self.p(0))
            self.true_current = min(limit, max(0.0, (v_true - self.cell.ocv()) / self.cell.r))
        else:
            self.true_current = self.true_for_current(setpoint) if setpoint > 0 else 0.0
        self.cell.step(self.true_current, dt)
        v, i, temp = self.log_sample(dt)
        self.t += 1
        self.phase_t += 1
        self.check_end(v, i, temp, setpoint)

    def log_sample(self, dt):
        v, i, temp = self.readings()
        self.capacity += i * dt / 3600.0
        self.energy += v * i * dt / 3600.0
        self.samples.append(self.line(len(self.samples), len(self.samples), v, i, temp, self.capacity, self.energy))
        return v, i, temp

    def check_end(self, v, i, temp, setpoint):
        m = self.mode
        if temp > self.settings['maxTemp']:
            return self.end('Max temperature')
        if self.t >= 24 * 3600:
            return self.end('Safety timer')
        if m in ('NIMH', 'DVDT'):
            dv = 0.004 if m == 'NIMH' else self.p(1)
            self.peak = max(self.peak, v)
            if self.t > 300 and v <= self.peak - dv:
                return self.end('-dV')
        elif m in ('NIMHV', 'NIMHVT', 'VOLTAGE', 'VOLTTOP'):
            if self.phase == 'TOP':
                top_time = 3600 if m == 'NIMHVT' else self.p(3)
                if self.phase_t >= top_time:
                    return self.end('Top-off done')
            elif setpoint == 0.0 and v >= (NIMH_FULL_VOLTAGE if m in ('NIMHV', 'NIMHVT') else self.p(1)):
                if m in ('NIMHV', 'VOLTAGE'):
                    return self.end('Voltage')
                self.phase, self.phase_t = 'TOP', 0
        elif m in ('LIION', 'LIFEPO4', 'CCCV', 'VOLTTIME'):
            if self.phase == 'CC' and v >= self.cv_voltage():
                self.phase, self.phase_t = 'CV', 0
            if m == 'VOLTTIME':
                if self.t >= self.p(2):
                    return self.end('Time')
            elif self.phase == 'CV' and self.phase_t > 0:
                min_i = self.p(2) if m == 'CCCV' else self.p(0) / 10
                if i <= min_i:
                    return self.end('Current')
        elif m == 'TIME':
            if self.t >= self.p(1):
                return self.end('Time')
        elif m in ('CAPACITY', 'CAPVOLT'):
            if self.capacity >= self.p(1):
                return self.end('Capacity')
            if m == 'CAPVOLT' and v >= self.p(2):
                return self.end('Voltage')
        else:
            return self.end('Unknown mode')

    # commands
    def command(self, cmd):
        """Execute one command; returns the reply line(s) or None."""
        parts = cmd.split()
        if not parts:
            return None
        name, args = parts[0], parts[1:]
        key = name.lower()
        if key == '*idn?':
            return 'HKJ,Charger,SIM,1.0'
        if key == 'id?':
            return '%d' % self.settings['id']
        if key == 'values?':
            v, i, temp = self.readings()
            last = self.samples[-1].split() if self.samples else ['0', '0']
            return self.line(int(last[0]), int(last[1]), v, i, temp, self.capacity, self.energy)
        if key == 'term?':
            return self.termination
        if key == 'vin?':
            return '%.2f' % (self.vin - 0.2 * self.true_current)
        if key == 'finaltime':
            self.final_time = int(float(args[0]))
        elif key == 'start':
            self.start(args)
        elif key == 'read?':
            n = int(args[0])
            if n < len(self.samples):
                return self.samples[n]
            return '#' if self.done else '-'
        elif key == 'stop':
            self.stop('Stopped')
        elif key == 'maxtemp':
            self.settings['maxTemp'] = float(args[0])
        elif key == 'maxtemp?':
            return '%.1f' % self.settings['maxTemp']
        elif key == 'setid':
            self.settings['id'] = int(float(args[0]))
        elif key == 'tempsensor':
            if args and args[0].upper() in ('LM34', 'LM35'):
                self.settings['tempSensor'] = args[0].upper()
        elif key == 'tempsensor?':
            return self.settings['tempSensor']
        elif key == 'calall?':
            return '\r\n'.join('%s %.4f %.4f' % (k, r, a) for k, (r, a) in sorted(self.settings['cal'].items()))
        elif key == 'calstart':
            item = args[0].lower() if args else ''
            if item == 'factory':
                self.settings['cal'] = {k: list(v) for k, v in FACTORY_CAL.items()}
            elif item in FACTORY_CAL and self.mode is None:
                self.cal_item = item
                self.test_current = None
                raw = self.settings['cal'][item][0]
                if item in ('v1', 'v2'):
                    self.true_current = 0.0
                    self.cal_output = (raw - RAW_V_OFFSET) / RAW_V_GAIN
                    log('calibration %s: output %.4f V (a meter reads this)' % (item, self.cal_output))
                else:
                    self.cal_output = None
                    log('calibration %s: output %.4f A (a meter reads this)'
                        % (item, (raw - RAW_I_OFFSET) / RAW_I_GAIN))
        elif key == 'cal?':
            if self.cal_item is None:
                return ''
            if self.cal_item in ('v1', 'v2'):
                return '%s %.4f' % (self.cal_item, self.measure_voltage(self.cal_output))
            true_i = (self.settings['cal'][self.cal_item][0] - RAW_I_OFFSET) / RAW_I_GAIN
            return '%s %.4f' % (self.cal_item, self.measure_current(true_i))
        elif key == 'cal':
            if self.cal_item is not None and args:
                self.settings['cal'][self.cal_item][1] = float(args[0])
                log('calibration %s set to %s' % (self.cal_item, args[0]))
        elif key == 'setcurrent':
            if self.mode is None:
                self.cal_item = None
                self.cal_output = None
                self.test_current = float(args[0])
        elif key == 'saveconfig':
            if self.config:
                with open(self.config, 'w') as f:
                    json.dump(self.settings, f)
            log('settings saved: %s' % self.settings)
        else:
            log('unknown command: %s' % cmd)
        return None


class Port:
    """The serial line: a plain charger, or a mux with chargers on channels 1-8 (channel 0 is the mux)."""

    def __init__(self, chargers, mux):
        self.chargers = chargers          # channel -> Charger
        self.mux = mux
        self.channel = 0
        self.lock = threading.Lock()

    def line(self, text):
        text = text.strip()
        if text.startswith('#'):
            n = 1
            while n < len(text) and text[n].isdigit():
                n += 1
            if self.mux and n > 1:
                self.channel = int(text[1:n])
            text = text[n:].lstrip(';')
        replies = []
        with self.lock:
            for cmd in text.split(';'):
                cmd = cmd.strip()
                if not cmd:
                    continue
                if self.mux and self.channel == 0:
                    r = 'HKJ,SerialMux,SIM,1.0' if cmd.lower() == '*idn?' else None
                elif self.channel in self.chargers:
                    try:
                        r = self.chargers[self.channel].command(cmd)
                    except (ValueError, IndexError) as e:
                        log('bad command %r: %s' % (cmd, e))
                        r = None
                else:
                    r = None              # no charger on this mux channel: silence
                if r is not None:
                    replies.append(r)
        return replies

    def tick(self, dt):
        with self.lock:
            for c in self.chargers.values():
                c.tick(dt)


def main():
    ap = argparse.ArgumentParser(description='charger simulator on a socat pty')
    ap.add_argument('--link', default='/dev/ttyUSB5', help='port name the program opens')
    ap.add_argument('--id', type=int, default=1, help='id of the charger')
    ap.add_argument('--mux', default='', help='act as a serial mux with chargers CH:ID,... (channels 1-8)')
    ap.add_argument('--cell', default='NiMH', choices=sorted(CHEMISTRY))
    ap.add_argument('--capacity', type=float, default=2.0, help='cell capacity in Ah')
    ap.add_argument('--soc', type=float, default=0.2, help='state of charge at start, 0..1')
    ap.add_argument('--ambient', type=float, default=22.0)
    ap.add_argument('--speed', type=float, default=1.0, help='simulated seconds per real second')
    ap.add_argument('--vin', type=float, default=12.0, help='input voltage')
    ap.add_argument('--sensor', default='LM35', choices=['LM34', 'LM35'], help='temperature sensor on the cell')
    ap.add_argument('--config', default=None, help='settings file that SaveConfig writes (default /tmp/charger-NAME.json)')
    a = ap.parse_args()

    name = os.path.basename(a.link)
    sim_end = '/tmp/charger-%s' % name
    config = a.config or '/tmp/charger-%s.json' % name

    def new_charger(dev_id, channel):
        cfg = config if channel == 0 else '%s.%d' % (config, channel)
        return Charger(dev_id, Cell(a.cell, a.capacity, a.soc, a.ambient), a.vin, a.sensor, cfg)

    if a.mux:
        chargers = {}
        for item in a.mux.split(','):
            ch, dev_id = item.split(':')
            chargers[int(ch)] = new_charger(int(dev_id), int(ch))
        port = Port(chargers, True)
    else:
        port = Port({0: new_charger(a.id, 0)}, False)

    socat, fd = ptypair.open_pair(a.link, sim_end)
    running = [True]

    def finish(*_):
        running[0] = False
    signal.signal(signal.SIGTERM, finish)
    signal.signal(signal.SIGINT, finish)

    def clock():
        step = 1.0 / a.speed
        due = time.monotonic() + step
        while running[0]:
            now = time.monotonic()
            if now < due:
                time.sleep(min(due - now, 0.05))
                continue
            port.tick(1.0)
            due += step
    threading.Thread(target=clock, daemon=True).start()

    print('ready %s' % a.link, flush=True)
    buf = b''
    try:
        while running[0] and socat.poll() is None:
            try:
                r, _, _ = select.select([fd], [], [], 0.2)
            except InterruptedError:
                continue
            if not r:
                continue
            data = os.read(fd, 4096)
            buf += data
            while True:
                cut = [k for k in (buf.find(b'\r'), buf.find(b'\n')) if k >= 0]
                if not cut:
                    break
                k = min(cut)
                text, buf = buf[:k].decode('latin-1'), buf[k + 1:]
                for reply in port.line(text):
                    os.write(fd, (reply + '\r\n').encode('latin-1'))
    finally:
        os.close(fd)
        socat.terminate()
        socat.wait()


if __name__ == '__main__':
    main()
