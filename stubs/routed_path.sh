#!/bin/sh
# Stand-in for a routed path between this machine and the target, for traceroute runs on loopback.
# Used as the app's "suPrefix" setting (the words the app puts in front of ping):
#   suPrefix = "<dir>/stubs/routed_path.sh 198.51.100.1 198.51.100.2 --"
# The addresses before "--" are the routers on the way. A ping with "-t N" (the hop limit) where N
# is at most the number of routers is answered the way ping reports an expired TTL, from router N;
# any other command line is run as it is (the real ping, through PATH).
routers=""
while [ $# -gt 0 ] && [ "$1" != "--" ]; do routers="$routers $1"; shift; done
[ "$1" = "--" ] && shift
ttl=""
prev=""
target=""
for a in "$@"; do
    [ "$prev" = "-t" ] && ttl="$a"
    prev="$a"
    target="$a"
done
if [ -n "$ttl" ]; then
    n=0
    for r in $routers; do
        n=$((n + 1))
        if [ "$n" -eq "$ttl" ]; then
            echo "PING $target ($target) 56(84) bytes of data."
            echo "From $r icmp_seq=1 Time to live exceeded"
            echo ""
            echo "--- $target ping statistics ---"
            echo "1 packets transmitted, 0 received, +1 errors, 100% packet loss, time 0ms"
            exit 1
        fi
    done
fi
exec "$@"
