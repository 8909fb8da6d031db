#!/bin/bash
# Run by Maven at generate-sources (see pom.xml). Unpacks the support library AARs that Maven copied
# to <build>/aars (their classes onto the class paths, their res/ into the aapt run), then runs
# Debian's aapt to make R and the resources file Robolectric loads.
set -e
BUILD="$1"
BASE="$(cd "$(dirname "$0")/.." && pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$BUILD/classes" "$BUILD/test-libs" "$BUILD/test-classes/com/android/tools" "$BUILD/tmp" "$BUILD/generated-sources/r"

RES_ARGS=()
PACKAGES=com.ax.albumxpresslib
for AAR in "$BUILD"/aars/*.aar; do
    NAME="$(basename "$AAR" .aar)"
    DIR="$BUILD/aars/unpacked/$NAME"
    if [ ! -d "$DIR" ]; then
        mkdir -p "$DIR"
        (cd "$DIR" && jar xf "$AAR")
    fi
    # Robolectric's own test-only AARs go onto the test class path alone.
    case "$NAME" in
        androidx.test*) OUT="$BUILD/test-libs" ;;
        *) OUT="$BUILD/classes" ;;
    esac
    if [ -f "$DIR/classes.jar" ] && [ ! -f "$DIR/.classes-done" ]; then
        (cd "$OUT" && jar xf "$DIR/classes.jar")
        touch "$DIR/.classes-done"
    fi
    if [ -d "$DIR/res" ] && [ "$OUT" = "$BUILD/classes" ]; then
        RES_ARGS+=(-S "$DIR/res")
    fi
    if [ -s "$DIR/R.txt" ] && [ "$OUT" = "$BUILD/classes" ]; then
        PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$DIR/AndroidManifest.xml" | head -1)"
    fi
done
rm -rf "$BUILD/classes/META-INF"

aapt package -f -m --auto-add-overlay \
    -M "$BASE/src/main/AndroidManifest.xml" \
    -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
    -A "$BASE/src/main/assets" \
    -I "$FRAMEWORK" \
    --extra-packages "$PACKAGES" \
    -J "$BUILD/generated-sources/r" \
    -F "$BUILD/resources.ap_"

# Robolectric finds the app through this class-path resource.
cat > "$BUILD/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$BUILD/resources.ap_
android_custom_package=com.elsadex.fp.SuperiaEAlbum
EOF
