#!/usr/bin/env bash
# TEST-ONLY key pair. Stands in for the real sites' TLS certificates: a private CA made here, trusted
# only by the test JVM (-Djavax.net.ssl.trustStore=stubs/certs/truststore.p12), and a server
# certificate signed by it for every name in stubs/hosts (plus *.example). Never use these keys
# anywhere else; the CA key is published in this repository on purpose.
#
# Usage: bash stubs/make-cert.sh
#  - the CA (certs/ca.key, certs/ca.pem) and the trust store (certs/truststore.p12, CA only) are made
#    only if absent, so rerunning never changes what the tests trust;
#  - the server certificate (certs/server.p12: key + chain, password changeit; certs/server.pem: the
#    certificate alone, for inspection) is always reissued, so rerun this after adding a host.
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
CERTS="$HERE/certs"
HOSTS="$HERE/hosts"
PASS=changeit
mkdir -p "$CERTS"

TMP="$(mktemp -d)"
trap 'rm -rf "$TMP"' EXIT

# `openssl ca` (not `x509 -req`) so that both certificates start in 2020: a clock that runs a little
# behind never finds them "not yet valid". Its database lives in the temporary folder only.
touch "$TMP/index.txt"; echo 01 > "$TMP/serial"
cat > "$TMP/ca.cnf" <<CNF
[ ca ]
default_ca = stand_in
[ stand_in ]
database = $TMP/index.txt
new_certs_dir = $TMP
serial = $TMP/serial
default_md = sha256
policy = any
unique_subject = no
copy_extensions = none
[ any ]
organizationName = optional
commonName = supplied
[ ca_ext ]
basicConstraints = critical,CA:TRUE
keyUsage = critical,keyCertSign,cRLSign
subjectKeyIdentifier = hash
[ leaf_ext ]
basicConstraints = critical,CA:FALSE
keyUsage = critical,digitalSignature,keyEncipherment
extendedKeyUsage = serverAuth
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
CNF
sign() {
  openssl ca -batch -notext -config "$TMP/ca.cnf" -startdate 20200101000000Z -enddate 21200101000000Z \
    -rand_serial "$@" 2>"$TMP/ca.log" || { cat "$TMP/ca.log" >&2; exit 1; }
}

# 1. The CA and the trust store (only if absent).
if [ ! -f "$CERTS/ca.key" ] || [ ! -f "$CERTS/ca.pem" ]; then
  rm -f "$CERTS/truststore.p12"
  openssl req -new -newkey rsa:2048 -nodes -sha256 -keyout "$CERTS/ca.key" -out "$TMP/ca.csr" \
    -subj "/O=HongTV test only/CN=HongTV TEST-ONLY stand-in CA" 2>/dev/null
  sign -selfsign -keyfile "$CERTS/ca.key" -extensions ca_ext -in "$TMP/ca.csr" -out "$CERTS/ca.pem"
  echo "made CA $CERTS/ca.pem"
fi
if [ ! -f "$CERTS/truststore.p12" ]; then
  keytool -importcert -noprompt -alias hongtv-test-ca -file "$CERTS/ca.pem" \
    -keystore "$CERTS/truststore.p12" -storetype PKCS12 -storepass "$PASS" >/dev/null
  echo "made trust store $CERTS/truststore.p12"
fi

# 2. The server certificate (always): subjectAltNames = every host in stubs/hosts, plus *.example.
NAMES="$(sed -e 's/#.*//' "$HOSTS" | awk 'NF > 1 { for (i = 2; i <= NF; i++) print $i }' | awk '!seen[$0]++')"
NAMES="$(printf '%s\n*.example\n' "$NAMES" | awk 'NF && !seen[$0]++')"
SAN="$(printf '%s\n' "$NAMES" | sed 's/^/DNS:/' | paste -sd, -)"

# appended to the config's last section, leaf_ext
printf 'subjectAltName=%s\n' "$SAN" >> "$TMP/ca.cnf"
openssl req -new -newkey rsa:2048 -nodes -sha256 -keyout "$TMP/server.key" -out "$TMP/server.csr" \
  -subj "/O=HongTV test only/CN=HongTV TEST-ONLY stand-in server" 2>/dev/null
sign -cert "$CERTS/ca.pem" -keyfile "$CERTS/ca.key" -extensions leaf_ext -in "$TMP/server.csr" -out "$CERTS/server.pem"
openssl pkcs12 -export -name server -inkey "$TMP/server.key" -in "$CERTS/server.pem" \
  -certfile "$CERTS/ca.pem" -out "$CERTS/server.p12" -passout "pass:$PASS"

echo "issued $CERTS/server.p12 for $(printf '%s\n' "$NAMES" | wc -l) names"
