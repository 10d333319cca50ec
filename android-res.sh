#!/usr/bin/env bash
# Android step of the Maven build, run by exec-maven-plugin in generate-sources.
#   usage: android-res.sh <framework.jar|apk for aapt2 -I> <app package>
# 1. unzips each AAR that maven-dependency-plugin copied into target/aar/main (compile+runtime)
#    and target/aar/all (all scopes), and puts its classes.jar (+ libs/*.jar) on the class path
#    by unzipping it into target/classes (main) or target/test-classes (test-only AARs);
# 2. aapt2: compiles src/main/res and every AAR's res/, links them (app res wins) into
#    target/resources.ap_ and writes R.java for the app package and for every library
#    package (--extra-packages) into target/generated-sources/r;
# 3. writes com/android/tools/test_config.properties (the file the Android Gradle plugin
#    writes for Robolectric) into target/test-classes.
# Needs: apt-get install aapt unzip   (the Debian aapt package ships aapt2 too)
set -euo pipefail

BASE=$(cd "$(dirname "$0")" && pwd)
T="$BASE/target"
FRAMEWORK="${1:?framework jar/apk for aapt2 -I}"
APP_PACKAGE="${2:?app package}"

MANIFEST="$BASE/src/main/AndroidManifest.xml"
RES="$BASE/src/main/res"
ASSETS="$BASE/src/main/assets"; [ -d "$ASSETS" ] || ASSETS="$T/empty-assets"
GEN="$T/generated-sources/r"
FLAT="$T/aapt2-compiled"
APK="$T/resources.ap_"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$ASSETS" "$FLAT"

# 0. unzip the AARs (only when new)
for f in "$T"/aar/main/*.aar "$T"/aar/all/*.aar; do
  [ -f "$f" ] || continue
  d="${f%.aar}"
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"; fi
done

# 1. AAR classes onto the class path
add_classes() { # <unzipped aar dir> <output dir>
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  return 0
}
for d in "$T"/aar/main/*/; do add_classes "${d%/}" "$T/classes"; done
for d in "$T"/aar/all/*/; do
  n=$(basename "$d"); [ -d "$T/aar/main/$n" ] || add_classes "${d%/}" "$T/test-classes"
done

# 2. aapt2 compile + link
overlays=()
pkgs=()
for d in "$T"/aar/main/*/; do
  d="${d%/}"; n=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    z="$FLAT/$n.zip"
    [ -f "$z" ] && [ "$z" -nt "$d" ] || aapt2 compile --dir "$d/res" -o "$z"
    overlays+=(-R "$z")
  fi
  if [ -s "$d/R.txt" ]; then  # the library's code reads its own <package>.R
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$APP_PACKAGE" ] && pkgs+=("$p")
  fi
done
aapt2 compile --dir "$RES" -o "$FLAT/app.zip"
# the Message screens read their ids through a second R package
pkgs+=(com.brivono.rtlfmlocationxjw)
extra=$(IFS=:; echo "${pkgs[*]}")

rm -rf "$GEN" && mkdir -p "$GEN"
# API 29's aapt2 predates <queries>: manifest validation only warns
aapt2 link -I "$FRAMEWORK" --manifest "$MANIFEST" -A "$ASSETS" --warn-manifest-validation \
  --auto-add-overlay "${overlays[@]}" -R "$FLAT/app.zip" \
  --java "$GEN" ${extra:+--extra-packages "$extra"} \
  -o "$APK"

# 3. where Robolectric finds the app's manifest, resources and assets
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_merged_resources=$RES
android_merged_assets=$ASSETS
android_resource_apk=$APK
android_custom_package=$APP_PACKAGE
PROPS
echo "android-res.sh: R.java for $APP_PACKAGE and ${#pkgs[@]} library packages; $APK"
