#!/usr/bin/env bash
# Points every host name the code calls at this machine (/etc/hosts) for the web stand-in (stubs.web.WebStandIn),
# writes its certificate (self-signed, covering those names) to /etc/web-standin/ and makes it trusted by curl
# (update-ca-certificates) and by the JVM (the default truststore of the JDK in use). Needs root; safe to run again.
set -euo pipefail

# The back office under AQUA6BO_URL's default names, and the public services written in src/main/scala.
HOSTS="referential.example aqua6bo.example backoffice.example api.example service.example backend.example
bo.example weather-api.example forecast-data.example bathing-data.example tapwater-api.example download.example
alvoria.eaufrance.fr services.ades.eaufrance.fr services.sandre.eaufrance.fr api.sandre.eaufrance.fr
hydro.eaufrance.fr seee.eaufrance.fr www.vigicrues.gouv.fr qualite-eau.eaurmc.fr
qualite-riviere.lesagencesdeleau.fr api-data-charts.ifremer.fr api-adresse.data.gouv.fr geoservices.brgm.fr
mapsref.brgm.fr portailtechnique.veoliaeau.fr instance.example"
HOSTS=$(echo $HOSTS)
DIR=/etc/web-standin

# /etc/hosts: one line, marked, rewritten in place (the file may be a mount that can't be replaced)
grep -v ' # web stand-in$' /etc/hosts > /tmp/hosts.web-standin || true
echo "127.0.0.1 $HOSTS # web stand-in" >> /tmp/hosts.web-standin
cat /tmp/hosts.web-standin > /etc/hosts
rm -f /tmp/hosts.web-standin

JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}
KEYTOOL="$JAVA_HOME/bin/keytool"

# the key and certificate, made again only when the host list changed
mkdir -p $DIR
if [ ! -f $DIR/standin.p12 ] || [ "$(cat $DIR/hosts 2>/dev/null)" != "$HOSTS" ]; then
  rm -f $DIR/standin.p12
  "$KEYTOOL" -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=web stand-in" \
    -ext "SAN=dns:${HOSTS// /,dns:}" -ext bc:c=ca:true -ext ku=digitalSignature,keyEncipherment,keyCertSign \
    -ext eku=serverAuth -keystore $DIR/standin.p12 -storetype PKCS12 -storepass changeit 2>/dev/null
  "$KEYTOOL" -exportcert -rfc -alias standin -keystore $DIR/standin.p12 -storepass changeit > $DIR/standin.crt
  echo "$HOSTS" > $DIR/hosts
fi

# curl (and the system's other TLS clients)
cmp -s $DIR/standin.crt /usr/local/share/ca-certificates/web-standin.crt || {
  cp $DIR/standin.crt /usr/local/share/ca-certificates/web-standin.crt
  update-ca-certificates >/dev/null 2>&1
}

# the JVM
if ! "$KEYTOOL" -exportcert -rfc -cacerts -alias web-standin -storepass changeit 2>/dev/null | cmp -s - $DIR/standin.crt; then
  "$KEYTOOL" -delete -cacerts -alias web-standin -storepass changeit >/dev/null 2>&1 || true
  "$KEYTOOL" -importcert -noprompt -cacerts -alias web-standin -storepass changeit -file $DIR/standin.crt >/dev/null
fi
