#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# has copied the AAR files to target/aar-files/{main,test}. It
#   1. unpacks each AAR to target/aar/{main,test}/<file name>/ (plexus-archiver has no 'aar'
#      unarchiver, so dependency:unpack-dependencies cannot do it);
#   2. extracts classes.jar and libs/*.jar of the main AARs into target/classes and of the
#      test-only AARs (androidx.test:monitor, ...) into target/test-classes: that puts them on
#      the compile and test class paths;
#   3. runs aapt once over src/main/res + the res/ of every main AAR, writing R.java for the
#      app package and for every AAR package whose R the AAR classes use (--extra-packages) to
#      target/generated-sources/r, and the resource APK target/resources.ap_
#      (manifest + merged res + assets);
#   4. writes target/test-classes/com/android/tools/test_config.properties for Robolectric.
# An apklib (a zip of src/ and res/, e.g. com.viewpagerindicator) is unpacked like an AAR: its
# src/ goes to target/generated-sources/apklib (compiled with the app), its res/ to aapt.
# Usage: prepare-android.sh <basedir> <build-directory> <app-package>
set -euo pipefail

BASEDIR=$1
TARGET=$2
APP_PACKAGE=$3
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
GEN=$TARGET/generated-sources/r
APK=$TARGET/resources.ap_
CONFIG_DIR=$TARGET/test-classes/com/android/tools

command -v "$AAPT" >/dev/null 2>&1 || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null 2>&1 || { echo "unzip not found: apt-get install unzip" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

# 1 + 2: unpack the AARs and put their classes on the class paths
for scope in main test; do
  if [ "$scope" = main ]; then classes=$TARGET/classes; else classes=$TARGET/test-classes; fi
  rm -rf "$TARGET/aar/$scope"
  mkdir -p "$TARGET/aar/$scope" "$classes"
  for aar in "$TARGET/aar-files/$scope"/*.aar "$TARGET/aar-files/$scope"/*.apklib; do
    if [ ! -f "$aar" ]; then continue; fi
    dir=$TARGET/aar/$scope/$(basename "$aar" | sed 's/\.\(aar\|apklib\)$//')
    unzip -q -o "$aar" -d "$dir"
    # an apklib's libs/ holds an old copy of the support library: skip it
    case $aar in *.apklib) continue ;; esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
  done
  rm -f "$classes/META-INF/MANIFEST.MF"
done

# 3: aapt. The app's own res comes first: with aapt the first -S wins on duplicate names.
RES_ARGS=()
if [ -d "$BASEDIR/src/main/res" ]; then RES_ARGS+=(-S "$BASEDIR/src/main/res"); fi
ASSET_ARGS=()
if [ -d "$BASEDIR/src/main/assets" ]; then ASSET_ARGS+=(-A "$BASEDIR/src/main/assets"); fi
AAR_PACKAGES=()
APKLIB_PACKAGES=()
rm -rf "$TARGET/generated-sources/apklib"
mkdir -p "$TARGET/generated-sources/apklib"
CLASS_DUMP=$TARGET/aar/main-classes.bin
: > "$CLASS_DUMP"
for dir in "$TARGET/aar/main"/*/; do
  dir=${dir%/}
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES_ARGS+=(-S "$dir/res"); fi
  if [ -d "$dir/assets" ] && [ -n "$(ls -A "$dir/assets")" ]; then ASSET_ARGS+=(-A "$dir/assets"); fi
  pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ]; then AAR_PACKAGES+=("$pkg"); fi
  if [ -d "$dir/src" ]; then
    cp -r "$dir/src/." "$TARGET/generated-sources/apklib/"
    APKLIB_PACKAGES+=("$pkg")
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -p "$jar" >> "$CLASS_DUMP"; fi
  done
done
# The AARs' classes.jar hold no R classes, but their code uses them (android/support/v7/appcompat/R$styleable
# ...): generate, with the app's ids, an R class for each AAR package that some AAR class refers to.
R_PACKAGES=(${APKLIB_PACKAGES[@]+"${APKLIB_PACKAGES[@]}"})
for pkg in $(printf '%s\n' "${AAR_PACKAGES[@]}" | LC_ALL=C sort -u); do
  if LC_ALL=C grep -aqF "${pkg//.//}/R\$" "$CLASS_DUMP"; then R_PACKAGES+=("$pkg"); fi
done
rm -f "$CLASS_DUMP"
EXTRA_ARGS=()
if [ ${#R_PACKAGES[@]} -gt 0 ]; then
  EXTRA_ARGS=(--extra-packages "$(IFS=:; echo "${R_PACKAGES[*]}")")
fi

rm -rf "$GEN"
mkdir -p "$GEN" "$CONFIG_DIR"
echo "+ $AAPT package -f -m --auto-add-overlay -M $MANIFEST -I $FRAMEWORK_RES ${RES_ARGS[*]} ${ASSET_ARGS[*]} ${EXTRA_ARGS[*]} -J $GEN -F $APK"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" "${EXTRA_ARGS[@]}" \
  -J "$GEN" \
  -F "$APK"

# 4: tell Robolectric where the manifest and the resource APK are
cat > "$CONFIG_DIR/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PACKAGE
PROPS
