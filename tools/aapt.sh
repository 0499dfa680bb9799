#!/usr/bin/env bash
# Build step run by Maven (pom.xml, phase generate-sources): unpacks the AndroidX AARs that
# maven-dependency-plugin copied into target/aar-main and target/aar-test, puts their classes on the
# class path, compiles the app's res/ and manifest together with the AARs' resources with Debian's
# aapt (the AARs' R classes come out as Java sources; the app keeps its own R.java), and tells
# Robolectric where the resource APK, manifest and assets are.
# Usage: tools/aapt.sh BASEDIR BUILDDIR
set -euo pipefail
base=$1
out=$2
fw=/usr/share/android-framework-res/framework-res.apk
gen=$out/generated-sources/aapt
rm -rf "$out/aars" "$gen"
mkdir -p "$out/aars" "$out/classes" "$out/test-classes" "$gen"
res=()
pkgs=()
for scope in main test; do
    dest=$out/classes
    [ "$scope" = test ] && dest=$out/test-classes
    for f in "$out/aar-$scope"/*.aar; do
        d=$out/aars/$(basename "$f" .aar)
        mkdir -p "$d"
        unzip -qo "$f" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest"
        if [ -d "$d/res" ] && [ -s "$d/R.txt" ]; then
            # aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
            find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
            res+=(-S "$d/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    --extra-packages "$extra" -I "$fw" -A "$base/src/main/assets" \
    -F "$out/resources.ap_" -J "$gen"
rm -f "$gen/org/syravex/app/R.java"
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=org.syravex.app
PROPS
