#!/usr/bin/env bash
# Merges each copied aar's classes.jar into this module's classes, and keeps a copy of its res (with the three
# aapt2-era forms that aapt 1 rejects rewritten) and its package name for the app's build/aapt.sh.
set -euo pipefail
target=$(cd "$1" && pwd)
rm -rf "$target/aar-res" "$target/aar-packages.txt"; mkdir -p "$target/classes" "$target/aar-res"
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar); tmp="$target/aar-tmp/$name"
    rm -rf "$tmp"; mkdir -p "$tmp"; unzip -q -o "$aar" -d "$tmp"
    [ -f "$tmp/classes.jar" ] && unzip -q -o "$tmp/classes.jar" -d "$target/classes"
    grep -o 'package="[^"]*"' "$tmp/AndroidManifest.xml" | head -1 | cut -d'"' -f2 >> "$target/aar-packages.txt"
    [ -d "$tmp/res" ] || continue
    mv "$tmp/res" "$target/aar-res/$name"
    find "$target/aar-res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$target/aar-res/$name" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
done
rm -rf "$target/aar-tmp"
