#!/bin/sh
# Instruments an APK: instrument.sh apk=<path> prop=<property file>
# The instrumented APK is written to <apk dir>/<apk name without .apk>/dist/<apk name>.
APKIT=$(cd "$(dirname "$0")" && pwd)
APK=
PROP=
for arg in "$@"; do
  case "$arg" in
    apk=*) APK=${arg#apk=} ;;
    prop=*) PROP=${arg#prop=} ;;
  esac
done
# the tools the instrumentor runs as child processes: apktool (Debian's) and dx
CLASSPATH="/usr/share/apktool/*:$APKIT/lib/*"
export CLASSPATH
set -- "$APK"
[ -n "$PROP" ] && set -- "$@" -prop "$PROP"
exec java -DAAPT_PATH="$(command -v aapt)" -DDEXDUMP_PATH="$(command -v dexdump)" -cp "$APKIT/lib/*" \
  com.dynatrace.android.instrumentation.AdkInstrumentor "$@" -wdir "$APKIT"
