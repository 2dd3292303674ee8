#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied into
# target/aar-files, puts their classes on the class path (target/classes), makes R (the app's and every
# library package's) and the resource apk with Debian's aapt, builds libNativeLib with gcc, and writes
# the test_config.properties through which Robolectric finds the app.
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK_RES=${1:-/usr/share/android-framework-res/framework-res.apk}
T=$PWD/target
mkdir -p "$T/aar" "$T/aar-classes" "$T/classes" "$T/generated-sources/r" "$T/native" "$T/test-classes/com/android/tools"

# 1. AARs: classes (and bundled jars) into target/aar-classes, res folders kept for aapt.
if [ ! -f "$T/aar-classes/.done" ] || [ -n "$(find "$T/aar-files" -newer "$T/aar-classes/.done" -name '*.aar')" ]; then
  for f in "$T"/aar-files/*.aar; do
    d="$T/aar/$(basename "$f" .aar)"
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$T/aar-classes"
    done
  done
  touch "$T/aar-classes/.done"
fi
cp -a "$T/aar-classes/." "$T/classes/"

# 2. R classes and the resource apk. Library R classes are not in the AARs: --extra-packages makes them.
res_args=(-S src/main/res)
packages=()
for d in "$T"/aar/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    packages+=("$pkg")
    # androidx.core's res clashes with support-compat's (the same attributes): only its R is made.
    [ "$pkg" = androidx.core ] || res_args+=(-S "$d/res")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets -I "$FRAMEWORK_RES" \
  --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"

# 3. libNativeLib (JNI) from src/main/jni.
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o "$T/native/libNativeLib.so" src/main/jni/*.c

# 4. Robolectric finds the manifest, resources and assets through this file on the test class path.
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.dalsabex.skinseedmessenger
PROPS

# Class path for compiling single files by hand.
echo "$(cat "$T/dependency-classpath.txt"):$T/aar-classes" > "$T/classpath.txt"
