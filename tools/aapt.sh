#!/usr/bin/env bash
# Build step (called by pom.xml): unpacks the AARs that Maven copied into target/aars, lays their
# classes into the class path, makes R with Debian's aapt and writes Robolectric's test_config.properties.
# Usage: tools/aapt.sh TARGET_DIR FRAMEWORK_RES_APK
set -e
T=$1; A=$T/aars; FW=$2
cd "$(dirname "$0")/.."
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" src/main/assets
unpack() { d=$A/x/$(basename "$1" .aar); rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$1"); }
res=(); pkgs=()
for f in "$A"/main/*.aar; do
  unpack "$f"
  [ -f "$d/classes.jar" ] && (cd "$T/classes" && jar xf "$d/classes.jar")
  # the old support library's resources clash with androidx core's; its R is made from those
  case $(basename "$f") in com.android.support.*|android.arch.*) ;; *) [ -d "$d/res" ] && res+=(-S "$d/res") ;; esac
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for f in "$A"/test/*.aar; do
  unpack "$f"
  (cd "$T/test-classes" && jar xf "$d/classes.jar")
done
rm -rf "$T/classes/META-INF" "$T/test-classes/META-INF"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$FW" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=it.galvezo.easysetup\n' \
  "$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"
