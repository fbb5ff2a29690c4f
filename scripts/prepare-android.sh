#!/usr/bin/env bash
# Does for the Android parts what Maven does not: unpacks each AAR's classes onto the class paths
# (target/classes for the app's AARs, target/test-classes for test-only ones), compiles the app's
# and the AARs' resources with Debian's aapt into target/pricechecker.ap_ and generates R, and
# writes the test_config.properties through which Robolectric finds the manifest, resources and
# assets. Maven runs it in generate-sources, after dependency:build-classpath has listed the AARs.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# Framework attributes newer than framework-res (API 29) that some AARs name; they are dropped
# from the AARs' resources, and R gets an alias for each styleable entry that code still reads.
DROPPED_ATTRS="lStar"

mkdir -p "$T/classes" "$T/test-classes" "$T/aar" "$T/generated-sources/r"
main_list=$(tr ':' '\n' < "$T/aars-main.txt" | sed '/^$/d')
test_list=$(tr ':' '\n' < "$T/aars-test.txt" | sed '/^$/d')

res_args=()
packages=()
for aar in $test_list; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    if grep -qxF "$aar" <<< "$main_list"; then out="$T/classes"; else out="$T/test-classes"; fi
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        if [ -d "$dir/res" ]; then
            # aapt v1 knows no <id name="x"/> shorthand and no attributes newer than API 29.
            find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
                -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
                -e "s#\s*<attr name=\"android:($(tr ' ' '|' <<< "$DROPPED_ATTRS"))\"\s*/>##g" \
                -e "s#\s*android:($(tr ' ' '|' <<< "$DROPPED_ATTRS"))=\"[^\"]*\"##g"
        fi
        touch "$dir/.done"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/pricechecker.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
for attr in $DROPPED_ATTRS; do
    grep -rl "_${attr} = " "$T/generated-sources/r" | xargs -r sed -i -E \
        "s#(public static final int (\w+)_${attr} = ([0-9]+);)#\1 public static final int \2_android_${attr} = \3;#"
done

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/pricechecker.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.evvedex.pricechecker
PROPS
