#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to target/aar, puts its classes into target/classes, and links
# the app's resources with the AARs' through Debian's aapt: writes R.java for the app and each
# library package, the resource table with the app's assets (Robolectric reads them there), and
# the Robolectric test config (merged manifest, resources, assets) that points at them.
set -euo pipefail
base=$1
target=$2
aars=$target/aar
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"
for file in "$aars"/*.aar; do
  dir=${file%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$file" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
done

res_args=(-S "$base/src/main/res")
asset_args=(-A "$base/src/main/assets")
packages=()
for aar in "$aars"/*/; do
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    # aapt 10 rejects <id name="x"/>; the same resource as <item type="id"/> links.
    { grep -rlZ '<id name=' "$aar/res" || true; } | xargs -0 -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
    res_args+=(-S "$aar/res")
  fi
  [ -d "$aar/assets" ] && asset_args+=(-A "$aar/assets")
  if [ -f "$aar/AndroidManifest.xml" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" "${asset_args[@]}" \
  --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.talvanix.cma
PROPS
