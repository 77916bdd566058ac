#!/bin/bash
# Run by pom.xml (generate-sources) after copy-dependencies put the AARs in target/aars/{main,all}.
# Unpacks each AAR's jars onto the class path and has aapt build R.java and resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf "$t/aars/x" "$t/generated-sources/r"
mkdir -p "$t/aars/x" "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/android"
res=() pkgs=()
for aar in "$t"/aars/all/*.aar; do
  n=$(basename "$aar" .aar); d="$t/aars/x/$n"
  unzip -qo "$aar" -d "$d"
  main=; out="$t/test-classes"
  if [ -e "$t/aars/main/$n.aar" ]; then main=1; out="$t/classes"; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]
  done
  [ -n "$main" ] || continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" ${extra:+--extra-packages "$extra"} \
  -J "$t/generated-sources/r" -F "$t/android/resources.ap_"
