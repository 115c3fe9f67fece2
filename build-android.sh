#!/usr/bin/env bash
# Unpacks the AARs, merges the manifests and runs Debian's aapt to make R and the resource APK that Robolectric reads.
set -euo pipefail
T=target; X=$T/aar-x; FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf $X $T/generated-sources/r $T/merged-assets; mkdir -p $X $T/classes $T/generated-sources/r $T/merged-assets
RES=(); PKGS=()
for aar in $T/aar/*.aar; do
  n=$(basename "$aar" .aar); d=$X/$n
  unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d $T/classes -x 'META-INF/*' 'module-info.class' 2>/dev/null || true
  done
  [ -d "$d/assets" ] && cp -r "$d/assets/." $T/merged-assets/
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # AAPT2-era values for aapt 1: <id name=x/>, format= on android: attrs, android:lStar
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#<attr name="android:lStar"\s*/>##g' {} +
    # aapt 1 does not resolve a forward @id/x inside one layout
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
[ -d src/main/assets ] && cp -r src/main/assets/. $T/merged-assets/
java tools/MergeManifest.java $T/AndroidManifest.xml src/main/AndroidManifest.xml $X/*/AndroidManifest.xml
EXTRA=$(IFS=:; echo "com.NEWmobiAudit:${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M $T/AndroidManifest.xml -S src/main/res "${RES[@]}" -A $T/merged-assets \
  -I $FW --extra-packages "$EXTRA" -J $T/generated-sources/r --output-text-symbols $T \
  -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_merged_assets=$PWD/$T/merged-assets
android_resource_apk=$PWD/$T/resources.ap_
P
