#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars,
# puts their classes on the class path (target/classes, test-only ones in target/test-classes),
# generates R with Debian's aapt, packs the resources for Robolectric and builds the GStreamer
# stand-in's JNI libraries.
set -euo pipefail
T=$1
ROOT=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/native"

res_args=()
packages=()
for f in "$T"/aars/*.aar; do
  name=$(basename "$f" .aar)
  dir="$T/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$f" -d "$dir"
    if [ -d "$dir/res" ]; then
      # aapt (API 29) rejects resources of newer platforms and a few newer notations.
      for v in "$dir"/res/*-v[0-9]*; do
        [ -d "$v" ] || continue
        n=$(echo "$v" | sed -E 's/.*-v([0-9]+)$/\1/')
        [ "$n" -gt 29 ] && rm -rf "$v"
      done
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
        -e 's#[[:space:]]android:lStar="[^"]*"##g' \
        -e 's#<item name="android:lStar">[^<]*</item>##g' \
        -e 's#<attr name="android:lStar"[^>]*/>##g' {} +
    fi
  fi
  dest="$T/classes"
  case "$name" in monitor-*|espresso-*) dest="$T/test-classes" ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest" -x "META-INF/*" 2>/dev/null || true
  case "$name" in monitor-*|espresso-*) continue ;; esac
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -J "$T/generated-sources/r" \
  -M "$ROOT/src/main/AndroidManifest.xml" \
  -S "$ROOT/src/main/res" "${res_args[@]}" \
  -A "$ROOT/src/main/assets" \
  --extra-packages "$extra" \
  -I "$FRAMEWORK" \
  -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/src/main/assets
android_custom_package=si.ralvelix.hhone
PROPS

# GStreamer stand-in: the two libraries that GStreamerManagement loads.
JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" \
  -o "$T/native/libgstreamer_code.so" "$ROOT/stubs/gstreamer/native/gstreamer_code.c" -lpthread
gcc -shared -fPIC -o "$T/native/libgstreamer_android.so" "$ROOT/stubs/gstreamer/native/gstreamer_android.c"
