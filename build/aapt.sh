#!/bin/bash
# Unpacks the AARs, makes R for the app, its updater and every library package with Debian's aapt,
# and writes the binary resources and the config through which Robolectric finds them.
set -e
target=$1
framework_res=$2
base=$(cd "$(dirname "$0")/.." && pwd)
rm -rf "$target/aar" "$target/aar-test" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/aar-test" "$target/generated-sources/r" "$target/generated-test-resources/com/android/tools"
res=(-S "$base/src/main/res")
packages=(com.evnovio.updater)
for aar in "$target"/aar-files/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=($(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2))
done
for aar in "$target"/aar-test-files/*.aar; do
    unzip -qo "$aar" classes.jar -d "$target/aar-test/$(basename "$aar" .aar)"
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I "$framework_res" -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.evnovio.oxygen6
PROPS
