#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs and jars that maven-dependency-plugin copied to
# target/libs into the class path, then makes the R classes and the resource apk with Debian's aapt v1,
# and tells Robolectric where they are.
set -euo pipefail
# aapt warns about the lStar package's entry counts: harmless, so left out of the output.
quiet_aapt() { aapt "$@" 2>&1 | { grep -v -e entryCount -e 'entry count' || true; }; }
T=target
CAPACITOR=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r $T/lstar
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar $T/generated-sources/r $T/lstar/res/values
for jar in $T/libs/*.jar; do unzip -qo "$jar" -d $T/classes; done
resources=() packages=()
for aar in $T/libs/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    unzip -qo "$aar" -d "$dir"
    # androidx.test's monitor is Robolectric's: its classes go on the test class path alone.
    if [[ $name == monitor-* ]]; then unzip -qo "$dir/classes.jar" -d $T/test-classes; continue; fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 refuses <id name="x"/> where it expects an item.
        { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
        resources+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
    fi
done
# android:lStar (API 31) is missing from Debian's framework-res.apk (API 29): a tiny package declares it.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
    > $T/lstar/res/values/lstar.xml
quiet_aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -I $FRAMEWORK -F $T/lstar/lstar.apk
rm -rf $T/assets && mkdir -p $T/assets && cp -r $CAPACITOR/assets/. src/main/assets/. $T/assets/
# One run for all: the app's res overlays Capacitor's and the AARs'; R goes to Capacitor's package and
# to each AAR's, so the committed com.fendator.sale.R stays as it is.
quiet_aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -S src/main/res -S $CAPACITOR/res "${resources[@]}" -A $T/assets \
    -I $FRAMEWORK -I $T/lstar/lstar.apk -J $T/generated-sources/r -F $T/resources.apk \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.fendator.sale
PROPERTIES
