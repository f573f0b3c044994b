#!/usr/bin/env bash
# Unpacks the support library's AARs (Maven puts no AAR on a class path) and runs Debian's aapt to
# make R and the resources package that Robolectric reads.
# Usage: aar.sh TARGET_DIR
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/../.." && pwd)

# unpack AAR DIR CLASSES: the AAR into DIR, its classes.jar and libs/*.jar into CLASSES
unpack() {
  local aar=$1 into=$2 classes=$3
  rm -rf "$into" && mkdir -p "$into" "$classes"
  unzip -qo "$aar" -d "$into"
  for jar in "$into"/classes.jar "$into"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  return 0
}

res_dirs=()
for aar in "$target"/aars/main/*.aar; do
  name=$(basename "$aar" .aar)
  unpack "$aar" "$target/aar/$name" "$target/classes"
  [ -d "$target/aar/$name/res" ] && res_dirs+=(-S "$target/aar/$name/res")
done
for aar in "$target"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  [ -f "$target/aars/main/$name.aar" ] || unpack "$aar" "$target/aar-test/$name" "$target/test-classes"
done

mkdir -p "$target/generated-sources/r"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res_dirs[@]}" "${assets[@]}" \
  -0 wav -0 mp3 -0 ogg \
  --extra-packages android.support.v7.appcompat:android.support.coordinatorlayout:android.support.v7.recyclerview:android.support.compat:android.support.mediacompat \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
