#!/bin/sh
# Two network namespaces joined by a veth pair (stand-in for the LAN between the program and its instruments, for
# the runs that need more than loopback: LXI discovery broadcasts, and UDPInterface, which binds the instrument's
# own port number): instA (10.77.0.1, where the program runs) and instB (10.77.0.2, where instsim.py runs).
# Needs root and iproute2.
#   netns.sh up [A B]     makes them (names default instA instB; they must start with "inst")
#   netns.sh down [A B]   removes them (the veth pair goes with them)
# Then: ip netns exec instB python3 instsim.py --host 0.0.0.0 --vxi11 111 --discovery --socket 5025 --udp 5030
#       ip netns exec instA java ... dk.talrozo.main.Main discover
set -e
a=${2:-instA}; b=${3:-instB}
case "$1" in
up)
	ip netns add "$a"
	ip netns add "$b"
	ip link add "$a-v" netns "$a" type veth peer name "$b-v" netns "$b"
	ip -n "$a" addr add 10.77.0.1/24 broadcast 10.77.0.255 dev "$a-v"
	ip -n "$b" addr add 10.77.0.2/24 broadcast 10.77.0.255 dev "$b-v"
	for n in "$a" "$b"; do ip -n "$n" link set lo up; ip -n "$n" link set "$n-v" up; done
	;;
down)
	ip netns del "$a" 2>/dev/null || true
	ip netns del "$b" 2>/dev/null || true
	;;
*)
	echo "usage: $0 up|down [A B]" >&2; exit 2
	;;
esac
