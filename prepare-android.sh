#!/usr/bin/env bash
# Unpacks the support library's AARs (copied to target/aar by the pom) into target/classes and
# links the app's resources with theirs through aapt, which writes R.java and target/app.ap_.
set -euo pipefail
target="$1"
cd "$(dirname "$0")"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/aar-res"
res=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-res/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" classes.jar 'res/*' -d "$dir" 2>/dev/null || true
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages android.support.v7.preference:android.support.v7.recyclerview:android.support.v7.appcompat:android.support.compat \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/app.ap_"
