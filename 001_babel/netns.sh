#!/bin/sh
# Creates (once) the network namespace the IoT nodes run in, so their multicast discovery never leaves
# this machine: loopback up, a veth pair v0/v1 with 10.77.0.1/24 on v0, and the multicast route on v0.
# Usage (as root): ./netns.sh [name]      default name: babel-iot
# then run a node in it:  ip netns exec babel-iot <command>      remove it: ip netns del babel-iot
set -e
NS=${1:-babel-iot}
if ip netns list | grep -qw "$NS"; then exit 0; fi
ip netns add "$NS"
ip -n "$NS" link set lo up
ip -n "$NS" link add v0 type veth peer name v1
ip -n "$NS" addr add 10.77.0.1/24 dev v0
ip -n "$NS" link set v0 up
ip -n "$NS" link set v1 up
ip -n "$NS" route add 224.0.0.0/4 dev v0
