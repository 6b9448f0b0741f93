#!/usr/bin/env bash
# Does, for Maven, what Android's Gradle plugin would (run by pom.xml in generate-sources):
#  1. target/src-main: src/main/java and the location stand-in from stubs/play-services-location;
#  2. the AARs' classes unpacked into target/classes (test-only AARs into target/test-classes);
#  3. resources linked by Debian's aapt: R classes of the libraries (the app keeps its own R.java),
#     resources.ap_ and the manifest Robolectric reads, and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T="$PWD/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/src-main" && mkdir -p "$T/src-main" "$T/classes" "$T/test-classes" "$T/aapt"
# The app's classes are compiled afresh each build, so classes of removed sources don't linger.
rm -rf "$T/classes/com/drarirel" "$T/classes/com/google/android/gms/location"
cp -r src/main/java/. "$T/src-main/"
# The device service stand-in compiled in place of play-services-location (see README).
cp -r stubs/play-services-location/. "$T/src-main/"

# Unpacks each AAR once: its classes go to $2; aapt v1 can't read aapt2's <id name="x"/>.
res_dirs=() packages=()
unpack() {
  local aar name d
  for aar in "$T/aar/$1"/*.aar; do
    name=$(basename "$aar" .aar); d="$T/aar-x/$name"
    if [ ! -f "$d/.unpacked" ]; then
      rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
      if [ -d "$d/res" ]; then
        { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g'
      fi
      if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2"; fi
      for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi; done
      touch "$d/.unpacked"
    fi
    if [ -d "$d/res" ] && [ -s "$d/R.txt" ]; then
      res_dirs+=(-S "$d/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
}
unpack main "$T/classes"
# Test-only AARs (in all/ but not in main/)
mkdir -p "$T/aar/test"
for aar in "$T/aar/all"/*.aar; do
  [ -f "$T/aar/main/$(basename "$aar")" ] || cp -u "$aar" "$T/aar/test/"
done
unpack test "$T/test-classes"

# Debian's framework-res is API 29 and lacks android:lStar (androidx.core uses it) and
# android:dataExtractionRules (the manifest): a tiny package 'android' declares them under their
# real ids (android.R.attr in android-all).
L="$T/aapt/lstar"
if [ ! -f "$L.apk" ]; then
  mkdir -p "$L/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$L/AndroidManifest.xml"
  cat > "$L/res/values/attrs.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
    <attr name="dataExtractionRules" format="reference"/>
    <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
</resources>
EOF
  aapt package -f -x -M "$L/AndroidManifest.xml" -S "$L/res" -F "$L.apk"
fi

# The manifest Robolectric reads: the app's, plus what only the tests need.
M="$T/aapt/AndroidManifest.xml"
if [ -f src/test/AndroidManifest-additions.xml ]; then
  sed '/<\/application>/e cat src/test/AndroidManifest-additions.xml' src/main/AndroidManifest.xml > "$M"
else
  cp src/main/AndroidManifest.xml "$M"
fi

rm -rf "$T/aapt/r" && mkdir -p "$T/aapt/r" "$T/aapt/assets"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M "$M" -I "$FRAMEWORK" -I "$L.apk" \
  -S src/main/res "${res_dirs[@]}" --extra-packages "$extra" -J "$T/aapt/r" -F "$T/aapt/resources.ap_" 2> >(grep -v "^ResourceType W" >&2)
# The app's R.java is checked in (its ids are pinned in res/values/public.xml).
rm -f "$T/aapt/r/com/drarirel/app/R.java"
cp -r "$T/aapt/r/." "$T/src-main/"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$M
android_resource_apk=$T/aapt/resources.ap_
android_merged_assets=$T/aapt/assets
android_custom_package=com.drarirel.app
EOF
