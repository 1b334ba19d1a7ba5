#!/usr/bin/env bash
# Runs a command (e.g. the LAN tools' tests) in a network namespace of its own, as root: only
# loopback is up, with a 224.0.0.0/4 route on it so that SSDP and multicast DNS stay inside, and a
# dummy "wlan0" (no traffic, nothing behind it) whose MAC has a known IEEE OUI, for network info.
#   stubs/lan_netns.sh mvn -o -q -B test -Dtest=LanToolsTest
# Maven must run offline (-o): the namespace has no way out.
set -euo pipefail
exec unshare -n bash -c '
set -e
ip link set lo up
ip route add 224.0.0.0/4 dev lo src 127.0.0.1
ip link add wlan0 type bridge
ip link set wlan0 address 00:22:72:0a:0b:0c
ip addr add 10.99.0.2/24 dev wlan0
ip link set wlan0 up
exec "$@"' lan_netns "$@"
