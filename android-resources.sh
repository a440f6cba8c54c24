#!/usr/bin/env bash
# Run by Maven: puts the AARs' classes into target/classes and links the app's, Capacitor's and the
# AARs' resources with aapt into target/resources.apk, with their R classes, for Robolectric.
# Usage: android-resources.sh CAPACITOR_SRC_MAIN LINK_JAR
set -euo pipefail
capacitor=$1 out=target res=(-S src/main/res -S "$1/res") packages=()
mkdir -p $out/generated-sources/aapt $out/test-classes/com/android/tools
for aar in $out/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $out/classes
    done
    [ -d "$dir/res" ] || continue
    # aapt 1 takes ids only as <item type="id">
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g; s#</id>#</item>#g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
rm -rf $out/assets && mkdir $out/assets && cp -r "$capacitor"/assets/. src/main/assets/. $out/assets/
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$2" "${res[@]}" -A $out/assets \
    -F $out/resources.apk -m -J $out/generated-sources/aapt --custom-package com.getcapacitor.android \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$out/resources.apk" \
    "$PWD/src/main/AndroidManifest.xml" > $out/test-classes/com/android/tools/test_config.properties
