#!/usr/bin/env bash
# Run by Maven at generate-sources. Unpacks the AARs listed in target/aars.txt: their classes go
# into target/classes, their res (made readable for Debian's aapt v1) join the app's. aapt then
# writes R for the app and every library package to target/gen and the linked resources to
# target/resources.ap_, which Robolectric finds through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar" "$t/gen"
mkdir -p "$t/aar" "$t/gen" "$t/classes/com/android/tools"
pkgs=() res=()
for a in $(tr ':' ' ' < "$t/aars.txt"); do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$t/classes" -x 'META-INF/*'
  done
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  [ -d "$d/res" ] || continue
  rm -rf "$d"/res/*-v[3-9][0-9]*
  find "$d/res" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*") +format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' \
    -e 's#"@id/#"@+id/#g' \
    -e 's#<dimen name="([^"]*)">([^<]*%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' \
    -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' {} +
  res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -J "$t/gen" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -F "$t/resources.ap_"
echo "android_resource_apk=$t/resources.ap_" > "$t/classes/com/android/tools/test_config.properties"
