#!/usr/bin/env bash
# Run by Maven (generate-sources) after it has copied the AARs into target/aar/{main,test}.
# Unpacks each AAR, puts its classes.jar on its class path, links src/main/res with the AARs' res using
# Debian's aapt, and writes the resource config that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
target=target
framework=/usr/share/android-framework-res/framework-res.apk

unjar() { # $1: folder of AARs, $2: class folder
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        rm -rf "${aar%.aar}" && mkdir "${aar%.aar}"
        (cd "${aar%.aar}" && jar xf "../$(basename "$aar")")
    done
    for jar in "$1"/*/classes.jar "$1"/*/libs/*.jar; do
        if [ -f "$jar" ]; then
            jar="$(realpath "$jar")"
            (cd "$2" && jar xf "$jar" && rm -rf META-INF)
        fi
    done
}
unjar $target/aar/main $target/classes
unjar $target/aar/test $target/test-classes

res=(-S src/main/res)
packages=()
for aar in $target/aar/main/*/; do
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    if [ -s "$aar/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done

mkdir -p $target/generated-sources/r
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I $framework "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $target/generated-sources/r -F $target/resources.ap_

config=$target/test-classes/com/android/tools/test_config.properties
mkdir -p "$(dirname "$config")"
cat > "$config" <<EOF
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.example.desarrollo.proyecto_visor
EOF
