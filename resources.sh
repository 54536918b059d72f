#!/bin/bash
# Run by the build (maven-antrun-plugin) at generate-sources: unpacks the AARs that
# maven-dependency-plugin copied into target/aar, puts their classes on the class paths and links
# src/main/res with their res/ through Debian's aapt into R and target/resources.ap_.
set -euo pipefail
base=$1
target=$2
cd "$target"
rm -rf aar-unpacked generated-sources/r
mkdir -p aar-unpacked generated-sources/r classes test-classes

resdirs=()
packages=()
for aar in aar/main/*/*.aar aar/test/*/*.aar; do
    dir=$target/aar-unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$target/$aar")
    case $aar in aar/test/*) out=$target/test-classes ;; *) out=$target/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$out" && jar xf "$jar" && rm -rf META-INF); fi
    done
    if [ -d "$dir/res" ] && [ "$out" = "$target/classes" ]; then
        # Debian's aapt rejects the short form <id name="x"/>.
        find "$dir/res" -path '*/values*/*.xml' -exec \
            sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
        resdirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${resdirs[@]}" \
    --extra-packages "$extra" \
    -J generated-sources/r \
    -F resources.ap_
