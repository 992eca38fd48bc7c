#!/bin/sh
# Starts the instrument simulator (stand-in for the bench instruments of the main program, instrument-logger, and the
# links to them; see instsim.py). Options go to instsim.py; with none, every TCP link is started on 127.0.0.1:
# the supply on Socket 5025 and VXI-11 5111, the meter on Telnet 5024, the load on SocketFilter 5026 and Modbus TCP
# 5502, the panel meter on 5027, and GPIB adapters on 5234 ("++", LAN kind) and 5023 (AR488 LAN kind).
# Serial links are started only when asked, e.g.: start.sh --serial /dev/ttyUSB7 --prologix /dev/ttyUSB8
cd "$(dirname "$0")"
if [ $# -eq 0 ]; then
	set -- --socket 5025 --vxi11 5111 --telnet 5024 --filter 5026 --modbus 5502 --ascii 5027 --prologix 5234 --ar488 5023
fi
exec python3 instsim.py "$@"
