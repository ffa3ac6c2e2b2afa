#!/bin/bash
# Makes a test host for LAN printer discovery and runs the given command beside it:
#   bash stubs/testhost.sh mvn -B package
# The test host is a network namespace joined to this machine by a veth pair (10.231.0.1 here,
# 10.231.0.2 there), with the LAN discovery stand-in running in it. The command gets the test
# host's address in CAIOS_TEST_HOST. The namespace is removed again however the command ends.
# Needs root.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
ns=caios-test-$$
link=caios$$

cleanup() {
    if [ -n "${standin:-}" ]; then kill "$standin" 2>/dev/null || true; fi
    ip netns del "$ns" 2>/dev/null || true
    ip link del "$link" 2>/dev/null || true
}
trap cleanup EXIT

ip netns add "$ns"
ip link add "$link" type veth peer name eth0 netns "$ns"
ip addr add 10.231.0.1/24 dev "$link"
ip link set "$link" up
ip netns exec "$ns" ip addr add 10.231.0.2/24 dev eth0
ip netns exec "$ns" ip link set eth0 up
ip netns exec "$ns" ip link set lo up

ip netns exec "$ns" java "$here/standin/LanDiscoveryStandIn.java" 02:00:5e:00:53:01 3 "TEST PRINTER" &
standin=$!
for _ in $(seq 60); do
    if ip netns exec "$ns" ss -Hlun 'sport = :3289' | grep -q .; then break; fi
    kill -0 "$standin"
    sleep 0.5
done

export CAIOS_TEST_HOST=10.231.0.2
"$@"
