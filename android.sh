#!/usr/bin/env bash
# Build glue, run by Maven before compiling: puts the classes of every AAR in target/aar on the class
# path (target/classes), makes the libraries' R classes and packages the app's manifest and res with
# Debian's aapt into the resource apk that Robolectric reads through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-x" "$t/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/r" "$t/test-classes/com/android/tools"
res=() packages=()
for aar in "$t"/aar/*.aar; do
    dir=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$t/classes"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    if [ -d "$dir/res" ]; then
        # aapt v1 reads <id name=.../> only as <item type="id" .../>, and API 29 has no android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/android:lStar/d' {} +
        res+=(-S "$dir/res")
    fi
done
# aapt's copy of the manifest only: API 29's framework has no android:dataExtractionRules.
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"
package() {
    aapt package -f --auto-add-overlay -M "$t/AndroidManifest.xml" -S src/main/res "${res[@]}" -I "$framework" "$@"
}
package -F "$t/resources.ap_"
# Debian's aapt writes every --extra-packages R.java to one file, so each library package gets its own run.
for name in $(printf '%s\n' "${packages[@]}" | sort -u); do
    package -m -J "$t/r" --custom-package "$name"
done
# The app's own R.java is in src/main/java, with the ids that public.xml pins.
rm -rf "$t/r/com/obravel"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.obravel.hallwayhoofers
EOF
