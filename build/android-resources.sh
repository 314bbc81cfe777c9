#!/usr/bin/env bash
# Maven build step (generate-sources): Maven neither reads Android AARs nor compiles Android
# resources. This unpacks the AARs that copy-dependencies left in target/aar, puts their classes
# into target/classes (test-only AARs into target/test-classes), and runs aapt over the app's and
# the AARs' resources to make R.java for every package and target/resources.ap_ for Robolectric.
# Argument: the framework-res.apk to link against.
set -euo pipefail
cd "$(dirname "$0")/.."
res=()
packages=()
for aar in target/aar/main/*.aar target/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    scope=$(basename "$(dirname "$aar")")
    classes=target/classes
    if [ "$scope" = test ]; then
        if [ -e "target/aar/main/$name.aar" ]; then
            continue
        fi
        classes=target/test-classes
    fi
    dir=target/aar-unpacked/$name
    rm -rf "$dir"
    mkdir -p "$dir" "$classes"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -e "$jar" ]; then
            unzip -qo "$jar" -d "$classes"
        fi
    done
    if [ "$scope" = test ]; then
        continue
    fi
    if [ -d "$dir/res" ]; then
        # aapt knows only <item type="id">, not the newer <id> element.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$1" -J target/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_
