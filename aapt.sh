#!/bin/bash
# Called by Maven (exec-maven-plugin, phase generate-sources): aapt.sh <basedir> <builddir>
# Input:  <builddir>/aars/*.aar  (copied there by maven-dependency-plugin:copy-dependencies)
# Output: library classes unpacked into <builddir>/classes (so javac + surefire see them),
#         <builddir>/generated-sources/r/**/R.java, <builddir>/resources.ap_,
#         <builddir>/test-classes/com/android/tools/test_config.properties (for Robolectric)
set -euo pipefail
B=$1 T=$2
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$B/src/main/AndroidManifest.xml
trap 'rm -rf "$T/aars"' EXIT   # consumed every build, so stale versions never linger
# R.java is regenerated every run, so javac recompiles everything anyway: start from empty dirs
rm -rf "$T/aar" "$T/generated-sources/r" "$T/classes"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

res=(-S "$B/src/main/res") assets=() pkgs=()
[ -d "$B/src/main/assets" ] && assets+=(-A "$B/src/main/assets")
for aar in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
  done
  if [ -d "$d/res" ]; then
    # aapt v10 knows neither the <id name=".."/> shorthand (lifecycle, savedstate, activity)
    # nor android:lStar (API 31, referenced by androidx.core >= 1.7 in declare-styleable ColorStateListItem).
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"[[:space:]]*/>|<attr name="android_lStar" format="float"/>|' {} +
    res+=(-S "$d/res")
  fi
  [ -d "$d/assets" ] && assets+=(-A "$d/assets")
  # libraries whose code uses an R class ship a non-empty R.txt
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
done

aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$MANIFEST" -I "$FW" "${res[@]}" "${assets[@]}" \
  -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_merged_resources=$B/src/main/res
android_merged_assets=$B/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)
EOF
