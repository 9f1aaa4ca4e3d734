#!/usr/bin/env bash
# Android build step, run by Maven in generate-sources after the AARs are copied to target/aars:
# unpacks each AAR, puts its classes on the class path (target/classes), and has Debian's aapt
# make the R classes and the resource APK that Robolectric loads through test_config.properties.
set -euo pipefail
target=target
res=()
for aar in "$target"/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages com.fenbenex.video_dictation:io.flutter.plugins.localauth:androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.biometric
cat > "$target/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
END
