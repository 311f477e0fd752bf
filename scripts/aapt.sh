#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied, puts their classes
# on the main and test class paths, and has Debian's aapt make R for the app and for every library
# package and pack the resources that Robolectric reads.
# Usage: aapt.sh AARS_DIR CLASSES_DIR TEST_CLASSES_DIR OUT_DIR FRAMEWORK_RES_APK
set -euo pipefail
aars=$1 classes=$2 test_classes=$3 out=$4 framework=$5
res=(-S src/main/res)
pkgs=()
unpack() { # $1: folder of .aar files, $2: where their classes go
  local f d j
  for f in "$1"/*.aar; do
    d=${f%.aar}
    rm -rf "$d" && mkdir -p "$d" "$2"
    (cd "$d" && jar xf "$f")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$2" && jar xf "$j"); fi
    done
    rm -rf "$2/META-INF"
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  done
}
unpack "$aars/test" "$test_classes"
res=(-S src/main/res)
pkgs=()
unpack "$aars/main" "$classes"
mkdir -p "$out/r" "$out/assets"
aapt package -f -m --auto-add-overlay -0 '' -M src/main/AndroidManifest.xml "${res[@]}" \
  -I "$framework" -J "$out/r" -F "$out/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
