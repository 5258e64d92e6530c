#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes where javac and surefire see them, res/ for aapt)
# and compiles the app's resources with Debian's aapt: R.java for the app and each library
# package, and the resource package that Robolectric loads.
set -euo pipefail
base=$1
target=$2
framework=$3
aars="$target/aar"
libs="$target/aar-unpacked"
rm -rf "$libs" && mkdir -p "$libs" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
rm -rf "$target/assets" && cp -r "$base/src/main/assets" "$target/assets"

res_args=()
packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$libs/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$target/assets/"
  for jar in "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    for values in "$dir"/res/values*/*.xml; do
      [ -f "$values" ] && sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$values"
    done
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages+=("$pkg")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -A "$target/assets" \
  -I "$framework" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" \
  -F "$target/app-resources.ap_"

echo "android_resource_apk=$target/app-resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
