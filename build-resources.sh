#!/usr/bin/env bash
# Build step (run by pom.xml at generate-sources): unpacks the support-library AARs, puts their
# classes on the class path and makes the R classes and the resource package with Debian's aapt.
# usage: build-resources.sh TARGET_DIR EXTRA_PACKAGES
set -euo pipefail
T="$1"
mkdir -p "$T/classes" "$T/generated-sources/r"
for a in "$T"/aar/*.aar; do
    d="${a%.aar}"
    if [ ! -d "$d" ]; then
        mkdir -p "$d"
        (cd "$d" && jar xf "$a")
        if [ -f "$d/classes.jar" ]; then (cd "$T/classes" && jar xf "$d/classes.jar"); fi
    fi
done
args=()
for d in "$T"/aar/*/res; do [ -d "$d" ] && args+=(-S "$d"); done
[ -d src/main/assets ] && args+=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --extra-packages "$2" \
    -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/app.ap_"
