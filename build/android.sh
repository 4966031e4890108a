#!/bin/bash
# Build step (generate-sources): puts each AAR's classes on the class path and compiles
# src/main/res with Debian's aapt into R.java and the resource apk Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar/x $T/generated-sources/r $T/android
# Framework attributes this framework-res.apk knows; newer ones are dropped from AAR resources.
if [ ! -f $T/android/attrs.txt ]; then
  aapt dump resources $FRAMEWORK | sed -n 's/.*spec resource 0x01010[0-9a-f]* android:attr\/\([A-Za-z_]*\).*/\1/p' | sort -u > $T/android/attrs.txt
fi
RES=()
PKGS=()
unpack() { # $1 aar, $2 classes dir
  local d=$T/aar/x/$(basename "$1" .aar)
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$2"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    # Drop framework attributes (android:xyz) the API 29 framework lacks.
    for a in $(grep -rhoE 'android:[A-Za-z_]+' "$d/res" | sort -u | sed 's/android://'); do
      if ! grep -qx "$a" $T/android/attrs.txt; then
        find "$d/res" -name '*.xml' -exec sed -i -E "/<item name=\"android:$a\"/d; /<attr name=\"android:$a\"/d; s/ android:$a=\"[^\"]*\"//g" {} +
      fi
    done
    RES+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
}
for aar in $T/aar/main/*.aar; do unpack "$aar" $T/classes; done
for aar in $T/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I $FRAMEWORK -S src/main/res "${RES[@]}" -A src/main/assets \
  --extra-packages "$EXTRA" -J $T/generated-sources/r -F $T/android/resources.ap_
