#!/usr/bin/env python3
"""Stand-in for the sound card (DeviceSoundcardInput, DeviceSoundcardOutput, AudibleAlarm), used through the ALSA
configuration that setup-home.sh writes to $HOME/.asoundrc: Java Sound's default device is an ALSA "file" plugin
on the "null" device, with a fixed stream of 44100 Hz, 2 channels, signed 16 bit little endian (S16_LE).

  sound.py source [--freq 1000] [--amp 0.5] [--right-amp A] [--file FILE]
      The capture input, like a signal on the line-in: makes FILE (default $STATE/sound-in.raw) a named pipe
      and keeps writing a sine of the frequency and amplitude (fraction of full scale) into it, on the left
      channel (the right channel gets --right-amp, default the same), in the stream format, for as long as it
      runs. It holds the pipe open for reading too, so ALSA's open never waits and never sees its end; it
      removes the pipe when it stops (SIGTERM or SIGINT), after which capture lines fail to open. (A pipe left
      behind by a killed source would make capture lines wait for a writer: start the source again or remove it.)
      It prints "ready" when the pipe is there.
  sound.py pace
      Run by ALSA as the capture's output pipe: takes the captured stream from stdin at the real-time rate
      and drops it, so capture runs at the sample rate (the null device itself has no clock).
  sound.py sink [FILE] [--seconds 60]
      Run by ALSA as the playback's output pipe: takes the played stream from stdin at the real-time rate,
      writes the first --seconds of it to FILE (default $STATE/sound-out.raw, emptied when playback opens)
      and appends one line a second to FILE.log: seconds played, peak and rms (fraction of full scale) and
      the frequency of the left channel from its rising zero crossings.
STATE is $HOSTS_STUB_DIR or /tmp/hosts-stub.
"""
import argparse
import array
import math
import os
import signal
import sys
import time

RATE = 44100
CHANNELS = 2
FRAME = 2 * CHANNELS
STATE = os.environ.get('HOSTS_STUB_DIR', '/tmp/hosts-stub')


def source(a):
	path = a.file or os.path.join(STATE, 'sound-in.raw')
	os.makedirs(os.path.dirname(os.path.abspath(path)), exist_ok=True)
	if os.path.lexists(path):
		os.remove(path)
	os.mkfifo(path)

	def stop(signum, frame):
		raise KeyboardInterrupt
	signal.signal(signal.SIGTERM, stop)
	fd = os.open(path, os.O_RDWR)
	print('ready', flush=True)
	right = a.amp if a.right_amp is None else a.right_amp
	step = 2 * math.pi * a.freq / RATE
	phase = 0.0
	try:
		while True:
			buf = array.array('h')
			for i in range(RATE // 20):
				s = math.sin(phase)
				buf.append(int(round(32767 * a.amp * s)))
				buf.append(int(round(32767 * right * s)))
				phase += step
			phase %= 2 * math.pi
			if sys.byteorder != 'little':
				buf.byteswap()
			os.write(fd, buf.tobytes())
	except KeyboardInterrupt:
		pass
	finally:
		os.remove(path)
		os.close(fd)


def paced_chunks():
	"""Yields stdin in chunks, no faster than the stream's real-time byte rate."""
	rate = RATE * FRAME
	t0 = time.monotonic()
	n = 0
	while True:
		b = sys.stdin.buffer.read(rate // 20)
		if not b:
			return
		yield b
		n += len(b)
		ahead = n / rate - (time.monotonic() - t0)
		if ahead > 0:
			time.sleep(ahead)


def pace(a):
	for _ in paced_chunks():
		pass


def sink(a):
	out = a.file or os.path.join(STATE, 'sound-out.raw')
	os.makedirs(os.path.dirname(os.path.abspath(out)), exist_ok=True)
	limit = int(a.seconds * RATE * FRAME)
	written = 0
	played = 0
	second = bytearray()
	with open(out, 'wb') as raw, open(out + '.log', 'a') as log:
		for b in paced_chunks():
			if written < limit:
				raw.write(b[:limit - written])
				raw.flush()
				written += min(len(b), limit - written)
			second += b
			while len(second) >= RATE * FRAME:
				summary(log, played, bytes(second[:RATE * FRAME]))
				del second[:RATE * FRAME]
				played += 1
		if len(second) >= FRAME:
			summary(log, played, bytes(second[:len(second) // FRAME * FRAME]))


def summary(log, played, data):
	s = array.array('h', data)
	if sys.byteorder != 'little':
		s.byteswap()
	left = s[0::2]
	n = len(left)
	peak = max(abs(v) for v in s) / 32767
	rms = math.sqrt(sum(v * v for v in s) / len(s)) / 32767
	rising = [i for i in range(1, n) if left[i - 1] < 0 <= left[i]]
	freq = (len(rising) - 1) * RATE / (rising[-1] - rising[0]) if len(rising) > 2 else 0.0
	log.write('%s %.2f s peak %.4f rms %.4f freq %.1f Hz\n' % (time.strftime('%H:%M:%S'), played + n / RATE, peak, rms, freq))
	log.flush()


def main():
	ap = argparse.ArgumentParser(description='sound card stand-in')
	sub = ap.add_subparsers(dest='cmd', required=True)
	p = sub.add_parser('source')
	p.add_argument('--freq', type=float, default=1000.0)
	p.add_argument('--amp', type=float, default=0.5)
	p.add_argument('--right-amp', type=float, default=None)
	p.add_argument('--file')
	p.set_defaults(func=source)
	p = sub.add_parser('pace')
	p.set_defaults(func=pace)
	p = sub.add_parser('sink')
	p.add_argument('file', nargs='?')
	p.add_argument('--seconds', type=float, default=60.0)
	p.set_defaults(func=sink)
	a = ap.parse_args()
	try:
		a.func(a)
	except BrokenPipeError:
		pass


if __name__ == '__main__':
	main()
