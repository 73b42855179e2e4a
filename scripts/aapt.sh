#!/bin/bash
# Unpacks each AAR that Maven copied to target/aar-files: its classes go to target/classes, which is
# on every class path (Maven puts no AAR there). Then makes the R classes (com.lanvino.voip.R,
# com.lanvino.common.R and each library's R) and the resources apk that Robolectric loads, from
# src/main/res and the AARs' res/. Run by pom.xml in generate-sources.
set -e
cd "$(dirname "$0")/.."
T=target
GEN=$T/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$GEN" $T/aars
mkdir -p "$GEN" $T/aars $T/classes $T/test-classes/com/android/tools
RES=(-S src/main/res)
PACKAGES=com.lanvino.common
for file in $T/aar-files/*.aar; do
    aar=$T/aars/$(basename "$file" .aar)
    unzip -qo "$file" -d "$aar"
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
    done
    [ -d "$aar/res" ] || continue
    # androidx.core declares android:lStar, which the framework-res here lacks; this aapt reads
    # ids only in their <item type="id"> form.
    grep -rl 'name="android:lStar"' "$aar/res" | xargs -r sed -i '/<attr name="android:lStar"/d'
    grep -rl '<id name=' "$aar/res" | xargs -r sed -i 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#'
    RES+=(-S "$aar/res")
    PACKAGES+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" -I "$FRAMEWORK" \
    -J "$GEN" --extra-packages "$PACKAGES" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.lanvino.voip
PROPS
