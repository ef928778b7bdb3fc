#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AndroidX AARs (their classes into target/classes,
# the test ones into target/test-classes), makes R for the app and each library with Debian's aapt,
# and writes the test_config.properties through which Robolectric finds the app and its resources.
set -euo pipefail
t=target
res=(-S src/main/res)
pkgs=()
unpack() { # $1: a folder of AARs, $2: where their classes go
    for aar in "$1"/*.aar; do
        d=$t/aar-x/$(basename "$aar" .aar)
        rm -rf "$d"
        unzip -qo "$aar" -d "$d"
        if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2"; fi
        if [ "$1" != $t/aar ]; then continue; fi
        if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
        if [ -s "$d/R.txt" ]; then
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi
    done
}
mkdir -p $t/aar-x $t/generated-sources/r $t/test-classes/com/android/tools
unpack $t/aar $t/classes
unpack $t/test-aar $t/test-classes
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -M src/main/AndroidManifest.xml "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
PROPS
