#!/bin/sh
# Run by Maven (exec-maven-plugin, phase generate-sources) in the project directory, after
# maven-dependency-plugin copied every AAR dependency to <build dir>/aar-files.
#  1. unpacks each AAR; its classes.jar (and libs/*.jar) go to <build dir>/classes, so they are on
#     the compile and test class paths; its assets/ go to <build dir>/assets
#  2. links app + AAR resources with Debian's aapt against Debian's framework-res.apk (API 29):
#     app-res.apk (resources.arsc + binary XML + assets) and R.java for the app package and for
#     every AAR's package (--extra-packages)
#  3. writes com/android/tools/test_config.properties, which tells Robolectric where they are
#  4. builds the stand-in native libraries of stubs/native with gcc where JNA looks for them
set -eu
B=$(pwd); T=${1:-$B/target}
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf "$T/aar" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/assets" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
S="-S $B/src/main/res"; PKGS=""          # first -S wins: app resources override the libraries'
for f in "$T"/aar-files/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"; mkdir -p "$d"; (cd "$d" && jar xf "$f")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then (cd "$T/classes" && jar xf "$j"); fi; done
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$T/assets/"; fi
  if [ -d "$d/res" ]; then
    # aapt2-only syntax that aapt v1 rejects: <id name=".."/>; android:lStar (API 31) is
    # unknown to the API 29 framework-res.apk (its R field is re-added below)
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"[ ]*/>|<item type="id" name="\1"/>|g' \
      -e '/<attr name="android:lStar"[ ]*\/>/d' {} +
    S="$S -S $d/res"
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then PKGS="$PKGS${PKGS:+:}$p"; fi
done
rm -rf "$T/aar-files" "$T/classes/META-INF/MANIFEST.MF"   # re-copied each build: no stale AARs
find "$T/classes" -name module-info.class -delete
if [ -d "$B/src/main/assets" ]; then cp -r "$B/src/main/assets/." "$T/assets/"; fi
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -I "$FW" $S \
  -A "$T/assets" -J "$T/generated-sources/r" --extra-packages "$PKGS" -F "$T/app-res.apk"
# androidx.core reads R.styleable.ColorStateListItem_android_lStar: alias it to app:lStar
find "$T/generated-sources/r" -name R.java -exec sed -i \
  's/^\(.*int ColorStateListItem_\)lStar\(.*\)$/&\n\1android_lStar\2/' {} +
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$B/src/main/AndroidManifest.xml" | head -1)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/app-res.apk
android_custom_package=$PKG
P
# 4. the libLic stand-in (stubs/native/lic.c), in the class path folder where JNA's Native.load("Lic")
#    looks, and the app's build time for the DateTimeProvider stand-in (in __DATE__ __TIME__ form)
case $(uname -m) in x86_64|amd64) ARCH=linux-x86-64;; aarch64|arm64) ARCH=linux-aarch64;; *) ARCH=linux-$(uname -m);; esac
mkdir -p "$T/classes/$ARCH" "$T/classes/de/melrobex/datetimeprovider"
gcc -shared -fPIC -O2 -fvisibility=hidden -o "$T/classes/$ARCH/libLic.so" "$B/stubs/native/lic.c" -lpthread
LC_ALL=C date '+%b %d %Y %H:%M:%S' > "$T/classes/de/melrobex/datetimeprovider/build-time"
