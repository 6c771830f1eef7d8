#!/usr/bin/env bash
# Build step run by the pom at generate-sources (Maven puts no AAR on a class path and has no aapt):
# explodes the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the
# main or test class path, runs Debian's aapt over the manifest and the AARs' res/ to make
# target/resources.ap_ and the R classes, and tells Robolectric where they are.
set -euo pipefail
base=$1
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] ||
    { echo "needs Debian's aapt and android-framework-res (apt-get install -y aapt android-framework-res)" >&2; exit 1; }

explode() { # explode AAR into directory, put its classes (and libs/) under classes directory
    local aar=$1 dir=$2 classes=$3
    rm -rf "$dir" && mkdir -p "$dir" "$classes"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$classes" && jar xf "$jar" && rm -rf META-INF)
    done
    return 0
}

resources=() packages=()
for aar in "$target"/aars/main/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    explode "$aar" "$dir" "$target/classes"
    if [ -d "$dir/res" ]; then
        # Debian's aapt (v1) rejects <id name="x"/> in values files
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        resources+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] ||
        explode "$aar" "$target/aar/$(basename "$aar" .aar)" "$target/test-classes"
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" "${resources[@]}" -I "$framework" \
    -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.sellaren.lockkeeper
PROPERTIES
