#!/usr/bin/env bash
# Build step for Maven: puts each AAR's classes on the class path (target/classes), links the
# resources with Debian's aapt into R classes and a resource package, builds the native export
# library and writes Robolectric's test config.
set -euo pipefail
target=$1
capacitor=$2
java_home=$3
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/native" "$target/test-classes/com/android/tools"
resources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in $(tr ':' ' ' < "$target/aars.txt"); do
    dir="$target/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" classes.jar "libs/*" "res/*" AndroidManifest.xml -d "$dir" > /dev/null 2>&1 || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
    done
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # aapt v1 reads ids only in their item form, and API 29's framework lacks android:lStar:
        # a local attr keeps core's styleable field ColorStateListItem_android_lStar.
        sed -i 's/<id name=/<item type="id" name=/g; s/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' "$dir"/res/values*/*.xml
        resources+=(-S "$dir/res")
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors --non-constant-id -M src/main/AndroidManifest.xml \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$packages" \
    "${resources[@]}" -A src/main/assets -A "$capacitor/assets"
# R.java as committed is the app's only R.
rm "$target/generated-sources/r/su/elneto/app/R.java"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" -I/usr/include/sqlcipher \
    src/main/cpp/database_export.c -lsqlcipher -o "$target/native/libelneto_database_export.so"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=su.elneto.app
PROPERTIES
