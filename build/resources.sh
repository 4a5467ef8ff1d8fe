#!/usr/bin/env bash
# Unpacks the AARs' classes into the class folders and runs Debian's aapt over the app's and the AARs' resources:
# R for com.hp.marykay and the extra packages, and the resource package Robolectric loads (test_config.properties).
set -euo pipefail
T=${1:-target}
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar-res"
res=(); pkgs=com.hp.eos.android:mk.download:com.pelroria.widget.waterfall
for aar in "$T"/aars/*/*.aar; do
  scope=$(basename "$(dirname "$aar")"); name=$(basename "$aar" .aar); dir="$T/aar-res/$name"
  out="$T/classes"; [ "$scope" = test ] && out="$T/test-aar-classes"
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  if [ "$scope" != test ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" --extra-packages "$pkgs" -F "$T/app.ap_"
printf "android_resource_apk=%s\nandroid_merged_manifest=%s\n" "$(cd "$T" && pwd)/app.ap_" "$(pwd)/src/main/AndroidManifest.xml" \
  > "$T/test-classes/com/android/tools/test_config.properties"
