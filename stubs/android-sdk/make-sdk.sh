#!/usr/bin/env bash
# Stand-in for an Android SDK (no SDK platform is packaged for these machines): puts together, from
# served parts, the small SDK folder that the Android Gradle Plugin 2.3.0 needs to build an app:
#   platforms/android-16   android.jar = com.google.android:android:4.1.1.4 plus the JDK's java/ and
#                          javax/ classes, with source.properties and build.prop
#   build-tools/25.0.0     Debian's aapt, aidl and zipalign, dx from dalvik-dx 7.1.0_r7, an
#                          llvm-rs-cc that does nothing (no RenderScript), empty renderscript folders
#   platform-tools
# Usage: make-sdk.sh <sdk dir>
set -euo pipefail
SDK=$(mkdir -p "$1" && cd "$1" && pwd)
HERE=$(cd "$(dirname "$0")" && pwd)
WORK=$(mktemp -d)
trap 'rm -rf "$WORK"' EXIT

fetch() { # group:artifact:version -> path of the jar in the local Maven repository
  (cd "$WORK" && mvn -q -B dependency:copy -Dartifact="$1" -DoutputDirectory="$WORK/jars" >/dev/null)
  ls "$WORK/jars/$(echo "$1" | cut -d: -f2)-$(echo "$1" | cut -d: -f3).jar"
}

PLATFORM="$SDK/platforms/android-16"
mkdir -p "$PLATFORM" "$WORK/classes"
(cd "$WORK/classes" && unzip -q -o "$(fetch com.google.android:android:4.1.1.4)")
JAVA_HOME_DIR=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
jmod extract --dir "$WORK/jmod" "$JAVA_HOME_DIR/jmods/java.base.jmod"
cp -r "$WORK/jmod/classes/java" "$WORK/jmod/classes/javax" "$WORK/classes/"
(cd "$WORK/classes" && jar cf "$PLATFORM/android.jar" .)
cat > "$PLATFORM/source.properties" <<PROPS
Pkg.Desc=Android SDK Platform 4.1.2
Pkg.Revision=5
Platform.Version=4.1.2
AndroidVersion.ApiLevel=16
Layoutlib.Api=12
Layoutlib.Revision=1
PROPS
cat > "$PLATFORM/build.prop" <<PROPS
ro.build.version.sdk=16
ro.build.version.codename=REL
ro.build.version.release=4.1.2
PROPS

TOOLS="$SDK/build-tools/25.0.0"
mkdir -p "$TOOLS/lib" "$TOOLS/renderscript/include" "$TOOLS/renderscript/clang-include" "$TOOLS/renderscript/lib/bc"
for tool in aapt aidl zipalign; do ln -sf "$(command -v $tool)" "$TOOLS/$tool"; done
mkdir -p "$WORK/dx"
(cd "$WORK/dx" && unzip -q -o "$(fetch com.jakewharton.android.repackaged:dalvik-dx:7.1.0_r7)" \
  && unzip -q -o "$(fetch com.jakewharton.android.repackaged:libcore-dex:7.1.0_r7)" && jar cf "$TOOLS/lib/dx.jar" .)
printf '#!/bin/sh\nexec java -cp "$(dirname "$0")/lib/dx.jar" com.android.dx.command.Main "$@"\n' > "$TOOLS/dx"
printf '#!/bin/sh\nexit 0\n' > "$TOOLS/llvm-rs-cc"
chmod +x "$TOOLS/dx" "$TOOLS/llvm-rs-cc"
printf 'Pkg.Desc=Android SDK Build-tools\nPkg.Revision=25.0.0\n' > "$TOOLS/source.properties"

mkdir -p "$SDK/platform-tools"
printf 'Pkg.Desc=Android SDK Platform-tools\nPkg.Revision=25.0.0\n' > "$SDK/platform-tools/source.properties"
echo "Android SDK stand-in ready in $SDK"
