#!/bin/bash
# Android resource step of the Maven build (exec-maven-plugin, phase generate-sources).
#   $1 target dir   (dependency:copy-dependencies already put every aar into $1/aar)
#   $2 AndroidManifest.xml   $3 app res dir   $4 R package for the app resources
#   $5 framework-res.apk for aapt -I (Debian package android-framework-res)
#   $6 further R packages for the app resources, ':'-separated
# Produces: $1/generated-sources/aapt/**/R.java (app R + one R per aar package),
#           $1/resources.ap_ (binary resources apk for Robolectric), $1/R.txt,
#           aar classes.jar (+ libs/*.jar) contents unpacked into $1/classes.
set -euo pipefail
T=$1 MANIFEST=$2 RES=$3 RPKG=$4 FRAMEWORK=$5 EXTRA=${6:-}
GEN=$T/generated-sources/aapt
rm -rf "$T/aar-unpacked" "$GEN"
mkdir -p "$T/aar-unpacked" "$GEN" "$T/classes"

lib_res=()
pkgs=(${EXTRA//:/ })
for aar in "$T"/aar/*.aar; do
  d=$T/aar-unpacked/$(basename "$aar" .aar)
  unzip -qq -o "$aar" -d "$d"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$T/classes" -x 'META-INF/*' || [ $? -eq 11 ]; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    lib_res+=(-S "$d/res")
  fi
  # aar classes.jar has no R classes; generate one for every library whose R.txt is non-empty.
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(tr -d '\n' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')")
  fi
done

# -S order is priority: app res first (wins); every later -S is an overlay (--auto-add-overlay).
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -S "$RES" "${lib_res[@]}" -I "$FRAMEWORK" \
  -J "$GEN" --custom-package "$RPKG" ${extra:+--extra-packages "$extra"} \
  --output-text-symbols "$T" -F "$T/resources.ap_"
echo "aapt: R for $RPKG${extra:+:$extra}"
