#!/bin/sh
# Makes R.java for the app and every AAR library, and the resources apk that Robolectric loads,
# with Debian's aapt against framework-res (API 29). Run by the build (pom.xml) from target/.
set -e
rm -rf aar-res r-gen && mkdir -p aar-res r-gen
packages=""
sources=""
for f in aar/*.aar; do
  d=aar-res/$(basename "$f" .aar)
  mkdir -p "$d" && (cd "$d" && unzip -q -o "../../$f" 'res/*' AndroidManifest.xml 2>/dev/null || true)
  package=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  packages="$packages:$package"
  [ -d "$d/res" ] && sources="$sources -S $d/res"
done
# aapt 1 takes <item type="id">, not <id>; resources for API 30+ need attributes that
# framework-res 29 lacks, so those qualifiers are left out.
find aar-res -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
rm -rf aar-res/*/res/values-v30 aar-res/*/res/values-v31 aar-res/*/res/values-v34
assets=""
[ -d ../src/main/assets ] && assets="-A ../src/main/assets"
aapt package -f -m -M ../src/main/AndroidManifest.xml -S ../src/main/res $sources $assets --auto-add-overlay \
  --extra-packages "${packages#:}" -I /usr/share/android-framework-res/framework-res.apk -J r-gen -F resources.ap_
mkdir -p test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=dordarex.android\n' \
  "$PWD/resources.ap_" "$(cd ../src/main && pwd)/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
