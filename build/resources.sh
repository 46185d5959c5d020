#!/usr/bin/env bash
# Called by the pom in generate-sources. Unpacks the AARs that Maven copied, puts their classes on the class paths,
# merges assets, and links the resources with Debian's aapt: R for the app and each library package,
# the resource package, and the test_config.properties through which Robolectric finds them.
set -euo pipefail
target="$1"; framework="$2"
base="$(cd "$(dirname "$0")/.." && pwd)"

for kind in aar:classes test-aar:test-classes; do
  from="$target/${kind%%:*}"; to="$target/${kind##*:}"
  mkdir -p "$to"
  for aar in "$from"/*.aar; do
    rm -rf "${aar%.aar}"; unzip -qo "$aar" -d "${aar%.aar}"
  done
  for jar in "$from"/*/classes.jar "$from"/*/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$to"
  done
done

assets="$target/assets"; rm -rf "$assets"; mkdir -p "$assets"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$assets/"
res=(-S "$base/src/main/res"); packages=()
for dir in "$target"/aar/*/; do
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$assets/"
  [ -d "$dir/res" ] || continue
  # aapt is older than these AARs: it knows <item type="id"/>, not <id/>.
  find "$dir/res" -name 'values*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$dir/res")
  packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

gen="$target/generated-sources/r"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -A "$assets" \
  -I "$framework" -J "$gen" -F "$target/photoClassNotebook.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

config="$target/test-classes/com/android/tools"; mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/photoClassNotebook.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$assets
android_custom_package=zaltazo.photoClassNotebook
PROPS
