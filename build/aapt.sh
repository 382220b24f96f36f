#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources): puts the aars' classes beside the project's own,
# compiles src/main/res with the aars' res through Debian's aapt, writes the R classes (the app's, the
# publib library's and each aar package's that has resources), the resource apk and the
# test_config.properties through which Robolectric loads them.
# Usage: bash build/aapt.sh FRAMEWORK_RES_APK   (run from the project root)
set -euo pipefail
framework=$1
out=target
mkdir -p "$out/generated-sources/r" "$out/classes" "$out/test-classes/com/android/tools"

res=()
packages=(tw.com.galberia.publib)
for file in "$out"/aars/*.aar; do
    aar=${file%.aar}/
    [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
    done
    [ -d "${aar}res" ] && res+=(-S "${aar}res")
    if [ -s "${aar}R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "${aar}AndroidManifest.xml" | head -n 1 | cut -d '"' -f 2)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" -J "$out/generated-sources/r" --extra-packages "$extra" \
    -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.jalratix.mygameone
PROPS
