#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars, puts their classes on the class path
# (target/classes), and compiles the app's resources with theirs: R for the app, its core package
# and every library with resources, plus the resources APK (with assets) that Robolectric loads.
set -euo pipefail
target="$1"
aapt_dir="$target/aar"
rm -rf "$aapt_dir" "$target/generated-sources/r"
mkdir -p "$aapt_dir" "$target/classes" "$target/generated-sources/r"

unpack_jar() {  # jar, destination; unzip exits 11 when nothing matched the META-INF exclusion
    unzip -qo "$1" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]
}

res_args=()
packages="com.pelvevan.linc.core"
for aar in "$target"/aars/*.aar; do
    dir="$aapt_dir/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unpack_jar "$dir/classes.jar" "$target/classes"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unpack_jar "$jar" "$target/classes"
    done
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages="$packages:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
    fi
done

for aar in "$target"/test-aars/*.aar; do
    dir="$aapt_dir/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    cp "$dir/classes.jar" "$target/test-aars/$(basename "$aar" .aar | sed 's/.*\.//')-classes.jar"
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$packages" \
    -F "$target/resources.apk"
