#!/usr/bin/env bash
# Maven runs this at generate-sources, after the AARs are copied to target/libs: it puts the
# libraries' classes where the compiler and Surefire find them, compiles the app's, Capacitor's and
# the libraries' resources with Debian's aapt (R sources and a resource apk), and tells Robolectric
# where the merged manifest, resources and assets are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
cap=$PWD/node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar" "$t/res" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar/main" "$t/aar/test" "$t/res" "$t/generated-sources/r"

# A jar is unpacked as it is; an AAR, kept in target/aar/main or test, gives its classes.jar and libs/*.jar.
unpack() {
  case $1 in
    *.jar) unzip -qo "$1" -d "$2" ;;
    *.aar)
      local d=$t/aar/$3/$(basename "$1" .aar)
      unzip -qo "$1" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
      done ;;
  esac
}
for f in "$t"/libs/main/*; do unpack "$f" "$t/classes" main; done
for f in "$t"/libs/test/*; do unpack "$f" "$t/test-classes" test; done

# aapt v1 (API 29) knows neither the <id name=".."/> shorthand nor android:lStar (API 31).
sources=(-S src/main/res -S "$cap/res")
for d in "$t"/aar/main/*/res; do
  n=$(basename "$(dirname "$d")")
  cp -r "$d" "$t/res/$n"
  sources+=(-S "$t/res/$n")
done
find "$t/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
  -e '/<attr name="android:lStar"/d' {} +

cp -r src/main/assets "$t/assets"
cp -r "$cap/assets/." "$t/assets/"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${sources[@]}" \
  -A "$t/assets" -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages com.getcapacitor.android:androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.media:androidx.savedstate:androidx.startup:com.google.android.gms.common

# The committed net.lanlarel.app.R stays (public.xml keeps its ids). core's ColorStateListItem gets
# back android:lStar (0x01010647), which its classes read, in its sorted place.
rm "$t/generated-sources/r/net/lanlarel/app/R.java"
find "$t/generated-sources/r" -name R.java -exec perl -0pi -e '
  s/(int\[\] ColorStateListItem = \{\s*0x010101a5, 0x0101031f,)/$1 0x01010647,/;
  s/(ColorStateListItem_alpha = )2;/${1}3;/;
  s/(ColorStateListItem_lStar = )3;/${1}4;\n        public static final int ColorStateListItem_android_lStar = 2;/' {} +

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$t/res
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=net.lanlarel.app
PROPERTIES
