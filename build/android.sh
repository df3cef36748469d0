#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for, run in generate-sources after the AARs are
# copied to target/aar: Capacitor from npm, each AAR's classes into target/classes, then Debian's
# aapt makes R and the resource apk from the app's, Capacitor's and the AARs' res, and
# Robolectric's test_config.properties points at them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar-unpacked" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/aar-unpacked" "$T/assets" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

res=(-S src/main/res -S "$CAP/res")
pkgs=com.getcapacitor.android
for aar in "$T"/aar/*.aar; do
    dir="$T/aar-unpacked/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes"; fi
    done
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # aapt v1 rejects the <id name=".."/> shorthand.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
        pkgs+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
    if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." "$T/assets/"; fi
done
cp -r "$CAP/assets/." "$T/assets/"

aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$T/assets" \
    -J "$T/generated-sources/r" --extra-packages "$pkgs" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.brirelix.app
PROPS
