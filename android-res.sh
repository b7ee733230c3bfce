#!/usr/bin/env bash
# Called by the build (pom.xml, generate-sources). Unpacks the AARs that Maven copied to
# target/aar: their classes go onto the class path (target/classes; androidx.test's, which only
# Robolectric needs, target/test-classes), their resources to Debian's aapt, which makes R for the
# app and for each library package, and the resource package target/resources.ap_.
set -e
cd "$(dirname "$0")/target"
rm -rf aar-res generated-sources/r
mkdir -p aar-res classes test-classes generated-sources/r
res=()
packages=()
for aar in aar/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" -d "aar-res/$name"
    if [[ $name == androidx.test* ]]; then
        unzip -qo "aar-res/$name/classes.jar" -d test-classes
        continue
    fi
    unzip -qo "aar-res/$name/classes.jar" -d classes
    [ -d "aar-res/$name/res" ] && res+=(-S "aar-res/$name/res")
    packages+=("$(grep -o 'package="[^"]*"' "aar-res/$name/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -J generated-sources/r -M ../src/main/AndroidManifest.xml \
    -S ../src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -F resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
