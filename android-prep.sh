#!/bin/sh
# Run by Maven (exec-maven-plugin, phase generate-sources) as:
#   sh android-prep.sh <project basedir> <project build directory>
# Input: the AARs that maven-dependency-plugin copied to <build>/aar/<scope>/.
# 1. Unzips each AAR's classes.jar (and libs/*.jar): test-scope AARs (androidx.test:monitor, ...)
#    into <build>/test-classes, all others into <build>/classes, so they are on the compile and
#    test class paths.
# 2. Runs Debian's aapt over the app's manifest, res/ and assets/ plus the res/ of every non-test
#    AAR that has resources. Writes R.java for the app package and for each such AAR's package
#    (--extra-packages) to <build>/generated-sources/r, and the resource APK that Robolectric
#    loads (test_config.properties: android_resource_apk) to <build>/resources.ap_.
set -eu
base=$1
out=$2
fw=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$fw" ]; then
  echo "android-prep.sh: needs aapt, unzip and $fw:" >&2
  echo "  apt-get install -y aapt android-framework-res unzip" >&2
  exit 1
fi
work=$out/aar-unpacked
rm -rf "$work" "$out/generated-sources/r"
mkdir -p "$work" "$out/classes" "$out/test-classes" "$out/generated-sources/r"

set --
# The first -S wins on duplicate resources, so the app's res/ goes first (overrides libraries).
if [ -d "$base/src/main/res" ]; then set -- -S "$base/src/main/res"; fi
pkgs=
for aar in "$out"/aar/*/*.aar; do
  if [ ! -f "$aar" ]; then continue; fi
  scope=$(basename "$(dirname "$aar")")
  x=$work/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$x"
  dest=$out/classes
  if [ "$scope" = test ]; then dest=$out/test-classes; fi
  for jar in "$x/classes.jar" "$x"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
  done
  if [ "$scope" != test ] && [ -n "$(ls -A "$x/res" 2>/dev/null)" ]; then
    set -- "$@" -S "$x/res"
    pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)
  fi
done
# The next build copies the AARs afresh, so AARs of removed or re-versioned deps do not linger.
rm -rf "$out/aar"
if [ -d "$base/src/main/assets" ]; then set -- "$@" -A "$base/src/main/assets"; fi
if [ -n "$pkgs" ]; then set -- "$@" --extra-packages "${pkgs#:}"; fi

exec aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$fw" \
  -J "$out/generated-sources/r" \
  -F "$out/resources.ap_" \
  "$@"
