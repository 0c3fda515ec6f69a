#!/bin/bash
# Build step (run by Maven in generate-sources): unpacks the support-library aars and runs Debian's aapt,
# which makes com.torneren.V3.R and target/resources.ap_ for Robolectric; then makes the stand-in server's https key
# (self-signed for the backend hosts, new each build) and the trust store the tests and the start use.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-res
mkdir -p $T/classes $T/test-classes $T/aar-res $T/generated-sources/r
RES_ARGS=() PKGS=()
for aar in $T/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  if [ -f "$T/aar/main/$name.aar" ]; then dest=$T/classes; else dest=$T/test-classes; fi
  unzip -qo "$aar" classes.jar -d "$T/aar-res/$name" 2>/dev/null && (cd $dest && unzip -qo "../aar-res/$name/classes.jar")
  if [ "$dest" = "$T/classes" ] && unzip -l "$aar" 'res/*' >/dev/null 2>&1; then
    unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$T/aar-res/$name"
    RES_ARGS+=(-S "$T/aar-res/$name/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar-res/$name/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  ${EXTRA:+--extra-packages $EXTRA} -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_
mkdir -p $T/classes/assets && cp -r src/main/assets/. $T/classes/assets/
rm -f $T/standin-key.p12 $T/standin-trust.p12 $T/standin.crt
keytool -genkeypair -keystore $T/standin-key.p12 -storetype PKCS12 -storepass standin -alias standin -keyalg RSA \
  -keysize 2048 -validity 3650 -dname CN=standin -ext SAN=dns:api.service.example,dns:api.vendor.example,\
dns:api.social-app.example,dns:api.dashcam.example,dns:api.updates.example,dns:up.vendor.example 2>/dev/null
keytool -exportcert -keystore $T/standin-key.p12 -storepass standin -alias standin -file $T/standin.crt 2>/dev/null
keytool -importcert -noprompt -keystore $T/standin-trust.p12 -storetype PKCS12 -storepass standin -alias standin \
  -file $T/standin.crt 2>/dev/null
