#!/usr/bin/env bash
# Makes the key material of the ByzMetadata example (examples.byzmetadata.ByzMetadataNode) and its
# tests with openssl: a CA (ca.pem, ca.key) and, per node IP, a PKCS#8 DER key (IP.key) and a
# certificate signed by the CA whose subject holds L=IP (IP.pem). An IP written with a trailing '+'
# is a trusted server: its certificate is also copied into trusted/, the folder ByzMetadata loads
# the trusted public keys from. An existing CA in DIR is reused.
# Usage: make-keys.sh DIR IP[+] ...
set -euo pipefail
dir=$1; shift
mkdir -p "$dir/trusted"
if [ ! -f "$dir/ca.key" ]; then
  openssl req -x509 -newkey rsa:2048 -noenc -keyout "$dir/ca.key" -out "$dir/ca.pem" -days 365 \
    -subj "/CN=ByzMetadata example CA" 2>/dev/null
fi
for arg in "$@"; do
  ip=${arg%+}
  openssl req -newkey rsa:2048 -noenc -keyout "$dir/$ip.key.pem" -out "$dir/$ip.csr" -subj "/CN=$ip/L=$ip" 2>/dev/null
  openssl x509 -req -in "$dir/$ip.csr" -CA "$dir/ca.pem" -CAkey "$dir/ca.key" -CAcreateserial \
    -out "$dir/$ip.pem" -days 365 2>/dev/null
  openssl pkcs8 -topk8 -nocrypt -in "$dir/$ip.key.pem" -outform DER -out "$dir/$ip.key"
  rm "$dir/$ip.csr" "$dir/$ip.key.pem"
  if [ "$arg" != "$ip" ]; then cp "$dir/$ip.pem" "$dir/trusted/$ip.pem"; fi
done
