#!/bin/bash
# Stand-in for a LAN between two CADMS instances (not project code): two network namespaces
# joined by one veth pair. Each end is named eth0 inside its namespace (the name the comm.tests
# tools use) and carries one address of a private /24, so UDP broadcasts (NeighborDiscovery) and
# TCP (ConManager) stay between the two namespaces. Nothing is connected to a real network.
#   stubs/netns/setup.sh up     create (idempotent: removes an old pair first); needs root
#   stubs/netns/setup.sh down   remove both namespaces (and with them the veth pair)
# Settings (environment): NS_A=cadmsA NS_B=cadmsB ADDR_A=10.200.0.1 ADDR_B=10.200.0.2 PREFIX=24
# Run a program in one namespace: ip netns exec cadmsA java ...  (from the project root)
set -e
NS_A=${NS_A:-cadmsA}; NS_B=${NS_B:-cadmsB}
ADDR_A=${ADDR_A:-10.200.0.1}; ADDR_B=${ADDR_B:-10.200.0.2}; PREFIX=${PREFIX:-24}

down() {
    ip netns del "$NS_A" 2>/dev/null || true
    ip netns del "$NS_B" 2>/dev/null || true
}

up() {
    down
    ip netns add "$NS_A"
    ip netns add "$NS_B"
    # create the pair inside A, then move the peer end into B; both ends are renamed to eth0
    ip -n "$NS_A" link add vethA type veth peer name vethB
    ip -n "$NS_A" link set vethB netns "$NS_B"
    ip -n "$NS_A" link set vethA name eth0
    ip -n "$NS_B" link set vethB name eth0
    ip -n "$NS_A" addr add "$ADDR_A/$PREFIX" brd + dev eth0
    ip -n "$NS_B" addr add "$ADDR_B/$PREFIX" brd + dev eth0
    for ns in "$NS_A" "$NS_B"; do
        ip -n "$ns" link set lo up
        ip -n "$ns" link set eth0 up
    done
    echo "$NS_A: eth0 $ADDR_A/$PREFIX   $NS_B: eth0 $ADDR_B/$PREFIX"
}

case "$1" in
    up) up ;;
    down) down ;;
    *) echo "usage: $0 up|down" >&2; exit 2 ;;
esac
