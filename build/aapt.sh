#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml): makes R for the app and for every library, and the resources
# apk, with Debian's aapt from src/main/res and the libraries' res (build/android-libs); then tells
# Robolectric where they are.
set -euo pipefail
target=$(mkdir -p "$1" && cd "$1" && pwd); base=$(dirname "$target"); libs="$base/build/android-libs/target"
rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=(); for res in "$libs"/aar-res/*; do res_args+=(-S "$res"); done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$(sort -u "$libs/aar-packages.txt" | paste -sd:)"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.calveno.apps.myfield_cosmote
PROPS
