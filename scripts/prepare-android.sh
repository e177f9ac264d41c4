#!/bin/sh
# Unpacks the AAR dependencies (copied to target/aar by the dependency plugin) and runs Debian's aapt to make R.
# Each AAR's classes go into target/classes; its res/ and package are handed to aapt.
set -e
cd "$(dirname "$0")/.."
T="${1:-target}"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar-x"
RES_ARGS=""
PKGS=""
for aar in "$T"/aar/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$T/aar-x/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    RES_ARGS="$RES_ARGS -S $dir/res"
    PKGS="${PKGS:+$PKGS:}$pkg"
  fi
done
# AARs that only tests use (Robolectric's androidx.test): their classes go into target/test-classes.
for aar in "$T"/aar-test/*.aar; do
  [ -e "$aar" ] && [ ! -e "$T/aar/$(basename "$aar")" ] || continue
  unzip -qo "$aar" classes.jar -d "$T/aar-x/test-$(basename "$aar" .aar)"
  unzip -qo "$T/aar-x/test-$(basename "$aar" .aar)/classes.jar" -d "$T/test-classes"
done
# src/main/assets (shipped data files the code opens with getAssets()) go into the apk when present.
ASSET_ARGS=""; [ -d src/main/assets ] && ASSET_ARGS="-A src/main/assets"
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml $ASSET_ARGS \
  -S src/main/res $RES_ARGS ${PKGS:+--extra-packages $PKGS} \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(cd "$T" && pwd)/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=cn.pribetra.app
PROPS
