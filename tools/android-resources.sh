#!/usr/bin/env bash
# Run by Maven before compiling: unpacks each AAR dependency (its classes into target/classes, its
# res/ beside it), compiles the resources of Capacitor and the AARs with aapt into the R classes
# the libraries need and target/resources.ap_, and writes the test_config.properties by which
# Robolectric finds the app's manifest, resources and assets.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
capacitor=node_modules/@capacitor/android/capacitor/src/main
target=target
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res=(-S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt1 does not know the <id name="x"/> shorthand.
    find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done

# Test-only AARs (androidx.test's) bring classes alone.
for aar in "$target"/test-aars/*.aar; do
  unzip -p "$aar" classes.jar > "$target/test-aar.jar" && unzip -qo "$target/test-aar.jar" -d "$target/test-classes"
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_" -J "$target/generated-sources/r" -A "$capacitor/assets" \
  --extra-packages "$packages" "${res[@]}"
# The app keeps its own R.java in src/main/java.
rm -f "$target/generated-sources/r/com/alravel/notebook/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/$capacitor/assets
android_resource_apk=$base/$target/resources.ap_
android_custom_package=com.alravel.notebook
PROPERTIES
