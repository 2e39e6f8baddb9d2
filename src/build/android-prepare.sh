#!/usr/bin/env bash
# Run by maven-antrun-plugin (generate-sources) after the AARs were copied to target/aar-files:
# unpacks the AARs, puts their classes into target/(test-)classes, merges the library manifests
# (if MANIFEST_MERGER_CP is set) and links all resources with aapt v1 -> target/resources.ap_ + R.java.
# Usage: android-prepare.sh <build dir> <src/main dir>   Needs: unzip, java, aapt, android-framework-res
set -euo pipefail

BUILD_DIR=$1
MAIN_DIR=$2
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}

CLASSES=$BUILD_DIR/classes
TEST_CLASSES=$BUILD_DIR/test-classes
WORK=$BUILD_DIR/aar-res
GEN=$BUILD_DIR/generated-sources/r
APK=$BUILD_DIR/resources.ap_

# ---- 1 + 2: unpack AARs, extract their classes ------------------------------------------
unpack() { # <aar files dir> <unpack dir> <classes dir>
  local from=$1 to=$2 classes=$3 aar name
  rm -rf "$to"
  mkdir -p "$to" "$classes"
  [ -d "$from" ] || return 0
  for aar in "$from"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$to/$name"
    for jar in "$to/$name/classes.jar" "$to/$name"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
  done
}
unpack "$BUILD_DIR/aar-files/main" "$BUILD_DIR/aars/main" "$CLASSES"
unpack "$BUILD_DIR/aar-files/test" "$BUILD_DIR/aars/test" "$TEST_CLASSES"

# ---- 2b: merge the library manifests into the app's (what AGP's manifest merger does)
MANIFEST=$MAIN_DIR/AndroidManifest.xml
if [ -n "${MANIFEST_MERGER_CP:-}" ]; then
  libs=$(ls "$BUILD_DIR"/aars/main/*/AndroidManifest.xml | paste -sd: -)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n 1)
  java -cp "$MANIFEST_MERGER_CP" com.android.manifmerger.Merger \
    --main "$MANIFEST" --libs "$libs" --property PACKAGE="$pkg" --out "$BUILD_DIR/AndroidManifest.xml"
  MANIFEST=$BUILD_DIR/AndroidManifest.xml
fi

# ---- 3: aapt v1 link ---------------------------------------------------------------------
rm -rf "$WORK" "$GEN" "$APK"
mkdir -p "$WORK" "$GEN"
res_args=()
packages=()
for dir in "$BUILD_DIR"/aars/main/*/; do
  [ -d "$dir" ] || continue
  dir=${dir%/}
  name=$(basename "$dir")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # a library's code references its own R class whenever its R.txt is non-empty
  if [ -s "$dir/R.txt" ] && [ -n "$pkg" ]; then packages+=("$pkg"); fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$WORK/$name"
    # aapt2-only syntax that aapt v1 rejects:
    #  <id name="x"/>  ->  <item type="id" name="x"/>
    #  <attr format="float" name="android:alpha"/> inside a styleable ("already defined") -> drop format
    find "$WORK/$name" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    # aapt v1 cannot forward-reference @id/x that another file declares with @+id/x: declare them all
    ids=$(grep -rhoE '@id/[A-Za-z0-9_.]+' "$WORK/$name" | sed 's#@id/##' | sort -u || true)
    if [ -n "$ids" ]; then
      mkdir -p "$WORK/$name/values"
      {
        echo '<?xml version="1.0" encoding="utf-8"?>'
        echo '<resources>'
        for id in $ids; do echo "  <item type=\"id\" name=\"$id\"/>"; done
        echo '</resources>'
      } > "$WORK/$name/values/aapt1-ids.xml"
    fi
    res_args+=(-S "$WORK/$name")
  fi
done

asset_args=()
if [ -d "$MAIN_DIR/assets" ]; then asset_args=(-A "$MAIN_DIR/assets"); fi
extra=$(IFS=:; echo "${packages[*]}")

set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -S "$MAIN_DIR/res" "${res_args[@]}" \
  "${asset_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" \
  --extra-packages "$extra" \
  -F "$APK"
set +x
# aapt's R.java files are ~80% javadoc (tens of MB): strip it, javac then takes a few seconds instead of ~17
find "$GEN" -name R.java -exec sed -i -e '/^[[:space:]]*\/\*\*/,/\*\//d' {} +
