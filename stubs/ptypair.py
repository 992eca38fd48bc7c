"""Serial line of the stand-ins (stand-in for a serial port of the host): a socat pty pair, one end linked where the
program opens it (e.g. /dev/ttyUSB7, where jSerialComm lists it), the other end linked outside /dev for the
stand-in to serve. socat ends with the stand-in, even when the stand-in is killed.
"""

import ctypes
import os
import signal
import subprocess
import time


def end_with_parent():
    """socat ends with the stand-in even when the stand-in is killed (Linux prctl PR_SET_PDEATHSIG)."""
    try:
        ctypes.CDLL(None).prctl(1, signal.SIGTERM)
    except (OSError, AttributeError):
        pass


def open_pair(link, end, flags=os.O_RDWR | os.O_NOCTTY):
    """Starts socat with its two ptys linked as link and end (stale links of an earlier run are removed first),
    waits until both are there and opens end with flags; returns (socat process, fd)."""
    for p in (link, end):
        if os.path.islink(p):
            os.unlink(p)
    proc = subprocess.Popen(['socat', 'pty,raw,echo=0,link=%s' % link, 'pty,raw,echo=0,link=%s' % end],
                            stdin=subprocess.DEVNULL, stdout=subprocess.DEVNULL, preexec_fn=end_with_parent)
    for _ in range(250):
        if os.path.exists(link) and os.path.exists(end):
            break
        time.sleep(0.02)
    else:
        proc.terminate()
        raise RuntimeError('socat did not make ' + link)
    return proc, os.open(end, flags)
