#!/usr/bin/env bash
# Run by Maven in generate-sources (argument: the target folder). Unpacks the AARs that Maven copied
# (their classes onto the class path) and compiles the app's resources with Debian's aapt into one
# table, with R classes for the app and for every AAR package, and tells Robolectric where they are.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=(-S "$base/src/main/res")
packages=()
unpack() { # $1 = folder of AARs, $2 = folder their classes go to
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$2" = "$target/test-classes" ] && [ -e "$target/aar/$(basename "$aar")" ] && continue
    local x="$target/aar-unpacked/$(basename "$aar" .aar)"
    [ -d "$x" ] || { mkdir -p "$x"; unzip -qo "$aar" -d "$x"; }
    for jar in "$x/classes.jar" "$x"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    if [ "$2" = "$target/classes" ]; then
      [ -d "$x/res" ] && res+=(-S "$x/res")
      [ -s "$x/R.txt" ] && packages+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
  done
  return 0
}
unpack "$target/aar" "$target/classes"
unpack "$target/test-aar" "$target/test-classes"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" ${extra:+--extra-packages "$extra"}
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=de.welvavan.zeta2mobile
PROPS
