#!/usr/bin/env bash
# Called by the Maven build (generate-sources): unpacks the AARs that maven-dependency-plugin
# copied, puts their classes on the class paths and runs aapt, which makes R for the app and
# every library, and the resource apk that Robolectric reads.
set -euo pipefail
cd "$1"
rm -rf generated-sources/r && mkdir -p generated-sources/r classes test-classes
res=() packages=()
for aar in aars/*/*.aar aars-test/*/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "../$(basename "$aar")")
    case "$aar" in aars-test/*) dest=test-classes ;; *) dest=classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$dest" && jar xf "../$jar")
    done
    [ "$dest" = classes ] || continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
src=../src/main
aapt package -f -m --auto-add-overlay -M "$src/AndroidManifest.xml" -S "$src/res" "${res[@]}" \
    -A "$src/assets" -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F resources.ap_
