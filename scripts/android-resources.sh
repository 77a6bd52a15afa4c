#!/usr/bin/env bash
# Run by the pom at generate-sources, after the AARs are copied to target/aars:
# 1. unzips each AAR's classes.jar and libs/*.jar into target/classes, where kotlinc and surefire see them;
# 2. makes the resource apk and every R class with Debian's aapt (framework-res.apk as the platform);
# 3. fails when an id in the committed R.java differs from aapt's, then compiles the library R classes;
# 4. writes the test_config.properties through which Robolectric finds the manifest and resources.
set -euo pipefail
cd "$(dirname "$0")/.."
target="$PWD/target"
work="$target/aar-unpacked"
gen="$target/generated-sources/r"
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir="$work/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
        # Debian's aapt knows neither <id name=".."/> in values nor android:lStar (framework-res is API 29).
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\s*\/>/d' \
            -e 's#android:lStar="[^"]*"##g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

manifest="$PWD/src/main/AndroidManifest.xml"
apk="$target/resources.ap_"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay --no-version-vectors -M "$manifest" -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -m -J "$gen" -F "$apk"

# The committed R.java stays the app's R: every id it names must be the one aapt gave.
app_r="$gen/com/prirevik/ecobarrio/R.java"
python3 - "$PWD/src/main/java/com/prirevik/ecobarrio/R.java" "$app_r" <<'EOF'
import re, sys
def ids(path):
    found, kind = {}, None
    for line in open(path):
        m = re.search(r"class (\w+) \{", line)
        if m:
            kind = m.group(1)
        m = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);", line)
        if m and kind:
            found[kind + "." + m.group(1)] = int(m.group(2), 0)
    return found
committed, made = ids(sys.argv[1]), ids(sys.argv[2])
wrong = [f"{k}: R.java {v:#x}, aapt {made.get(k, 0):#x}" for k, v in committed.items() if made.get(k) != v]
if wrong:
    sys.exit("resource ids differ from the committed R.java:\n" + "\n".join(wrong))
EOF
rm "$app_r"
find "$gen" -name R.java -print0 | xargs -0 javac -nowarn -d "$target/classes"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$apk
android_custom_package=com.prirevik.ecobarrio
EOF
