#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources).
# Maven copies the AARs into target/aars (and the test-only ones into target/test-aars); this
# unpacks their classes onto the class paths, compiles their resources and the app's with aapt2,
# and links them against Debian's framework-res.apk into target/resources.ap_, writing the R
# classes of the app and of every AAR package. Robolectric loads that APK through
# com/android/tools/test_config.properties. Beforehand it fetches the one source file the app
# takes from an npm package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-$PWD/target}
FW=/usr/share/android-framework-res/framework-res.apk
stamp=$T/android.stamp

# org.apache.cordova.camera.FileHelper (TranscodeListener's getMimeType) comes from Apache
# Cordova's camera plugin, served by the npm registry as cordova-plugin-camera.
camera=$T/generated-sources/camera/org/apache/cordova/camera
if [ ! -f $camera/FileHelper.java ]; then
  mkdir -p $T/npm $camera
  (cd $T/npm && npm pack --silent cordova-plugin-camera@6.0.0 >/dev/null && tar xzf cordova-plugin-camera-6.0.0.tgz package/src/android/FileHelper.java)
  mv $T/npm/package/src/android/FileHelper.java $camera/
fi

if [ -f $stamp ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml pom.xml $T/aars $T/test-aars build/android.sh -newer $stamp 2>/dev/null | head -n 1)" ]; then
  exit 0
fi
rm -rf $T/aar-x $T/flat $T/generated-sources/r
mkdir -p $T/aar-x $T/flat $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

unpack() { # aar, class folder
  local n d j
  n=$(basename "$1" .aar); d=$T/aar-x/$n
  unzip -qo "$1" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || unzip -qo "$j" -d "$2"; fi
  done
}

packages=()
resources=()
for aar in $T/aars/*.aar; do
  unpack "$aar" $T/classes
  n=$(basename "$aar" .aar); d=$T/aar-x/$n
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o $T/flat/$n.zip
    resources+=(-R $T/flat/$n.zip)
  fi
done
for aar in $T/test-aars/*.aar; do
  [ -f "$T/aars/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
done

aapt2 compile --dir src/main/res -o $T/flat/app.zip
aapt2 link -I $FW --manifest src/main/AndroidManifest.xml -A src/main/assets \
  --java $T/generated-sources/r --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  "${resources[@]}" -R $T/flat/app.zip -o $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.welvoro.remotesalestouch
PROPS
touch $stamp
