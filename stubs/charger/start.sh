#!/bin/sh
# Starts the charger simulator (stand-in for the charger device of the charger program, battery-charger): it makes a
# socat pty pair, links the program's end as /dev/ttyUSB5 (or --link NAME) and serves the other end.
# Options go to charger_sim.py, e.g.: start.sh --speed 60 --cell LiIon --capacity 0.5
exec python3 "$(dirname "$0")/charger_sim.py" "$@"
