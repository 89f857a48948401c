#!/usr/bin/env bash
# Makes io.gallero.sdk.base.R and the resource apks with Debian's aapt, and unpacks the classes of
# the AARs that Maven leaves off the class path. Run by Maven in generate-sources: $1 = local repo.
set -euo pipefail
cd "$(dirname "$0")"
repo="$1"
framework=/usr/share/android-framework-res/framework-res.apk
out=target
mkdir -p "$out/generated-sources/r" "$out/generated-test-sources/r" "$out/classes" \
    "$out/test-classes/com/android/tools" "$out/aar"

# Main R from src/main/res alone; its ids are not constants, so the test R below may stand in.
aapt package -f -m --non-constant-id -J "$out/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res -I "$framework" -F "$out/resources.ap_"
# Tests see the main resources plus their own (the example's layout).
test_res=()
[ -d src/test/res ] && test_res+=(-S src/test/res)
[ -d src/test/assets ] && test_res+=(-A src/test/assets)
aapt package -f -m --auto-add-overlay -J "$out/generated-test-sources/r" \
    -M src/main/AndroidManifest.xml "${test_res[@]}" -S src/main/res -I "$framework" \
    -F "$out/test-resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$out/test-resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=io.gallero.sdk.base
PROPS

unpack() { # aar, destination
    local dir="$out/aar/$(basename "$1" .aar)"
    unzip -qo "$1" classes.jar -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*'
}
unpack "$repo/androidx/core/core/1.13.1/core-1.13.1.aar" "$out/classes"

unpack "$repo/androidx/test/monitor/1.8.0/monitor-1.8.0.aar" "$out/test-classes"
