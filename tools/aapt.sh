#!/bin/bash
# Unpacks the AAR dependencies that Maven copied into $1/main and $1/test: their classes go to
# target/classes (or target/test-classes), their resources are linked with the app's by aapt,
# which writes the R classes into $2 and the resource table to target/resources.ap_.
set -eu
AAR_DIR=$1
GEN_DIR=$2
TARGET=$(dirname "$AAR_DIR")
BASE=$(dirname "$TARGET")
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$GEN_DIR" "$AAR_DIR/unpacked" "$TARGET/classes" "$TARGET/test-classes" "$TARGET/tmp"
RES_ARGS=()
PACKAGES=()
for scope in main test; do
  classes="$TARGET/classes"
  [ "$scope" = test ] && classes="$TARGET/test-classes"
  for aar in "$AAR_DIR/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$scope" = test ] && [ -e "$AAR_DIR/main/$(basename "$aar")" ] && continue
    out="$AAR_DIR/unpacked/$(basename "$aar" .aar)"
    rm -rf "$out"
    unzip -qo "$aar" -d "$out"
    for jar in "$out/classes.jar" "$out"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$classes"
    done
    [ "$scope" = main ] || continue
    if [ -d "$out/res" ]; then
      # aapt 1 reads none of these AAPT2-era forms.
      find "$out/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
        -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' {} +
      find "$out/res" -name '*.xml' -path '*/layout*' -exec sed -i -e 's#="@id/#="@+id/#g' {} +
      RES_ARGS+=(-S "$out/res")
    fi
    if [ -f "$out/R.txt" ]; then
      PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
    fi
  done
done
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" -J "$GEN_DIR" --extra-packages "$EXTRA" \
  -F "$TARGET/resources.ap_"
