#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that the dependency plugin copied into target/,
# puts their classes on the class paths, and has aapt make R and the resource package Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"

res_args=()
packages=()

unpack() { # $1: folder of AARs, $2: classes folder they go into
    local aar dir jar
    for aar in "$1"/*.aar; do
        if [ ! -e "$aar" ]; then continue; fi
        dir=target/aar/$(basename "$aar" .aar)
        rm -rf "$dir"
        mkdir -p "$dir" "$2"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            # unzip says 11 for a jar that holds nothing but META-INF (support-v4's)
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]; fi
        done
        if [ "$2" = target/classes ] && [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
        if [ "$2" = target/classes ] && [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
}

unpack target/aar-files target/classes
unpack target/aar-test-files target/test-classes

mkdir -p target/generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r --extra-packages "$extra" \
    -F target/resources.ap_
