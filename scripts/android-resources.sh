#!/usr/bin/env bash
# Build step (generate-sources): unpacks the support-library AARs that Maven copied to
# target/aars, puts their classes on the class paths, runs Debian's aapt over the app's and the
# libraries' resources (R classes and target/resources.ap_) and writes Robolectric's test config.
set -euo pipefail
base=$1
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
resources=()
packages=()
unpack() { # unpack AAR INTO [res]: the AAR's classes go to INTO; with res, its resources to aapt
    local d=$t/aar/$(basename "$1" .aar)
    mkdir -p "$d"
    unzip -qo "$1" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2"; fi
    for jar in "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
    if [ "${3:-}" != res ]; then return; fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then resources+=(-S "$d/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
}
for aar in "$t"/aars/main/*.aar; do unpack "$aar" "$t/classes" res; done
for aar in "$t"/aars/test/*.aar; do
    if [ ! -f "$t/aars/main/$(basename "$aar")" ]; then unpack "$aar" "$t/test-classes"; fi
done
extra=$(printf '%s\n' "${packages[@]}" | grep -vx 'com.ixdelin.djmengharapkanmump3' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
    "${resources[@]}" -A "$base/src/main/assets" -I "$framework" -J "$t/generated-sources/r" \
    --extra-packages "$extra" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.ixdelin.djmengharapkanmump3
CONFIG
