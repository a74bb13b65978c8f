#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path,
# and runs Debian's aapt over the app's and the AARs' resources to write every R class and
# target/resources.ap_, then tells Robolectric where they are.
set -euo pipefail
base="$1"; target="$2"
framework=/usr/share/android-framework-res/framework-res.apk
unpacked="$target/aar-unpacked"
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
resArgs=(-S "$base/src/main/res")
packages="app.core:core:tw.com.solroro.FPCDynamicForm"
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$unpacked/$name"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unzip -qo "$lib" -d "$target/classes"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 knows no <id name="x"/> tag
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    resArgs+=(-S "$dir/res")
    pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages="$packages:$pkg"
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${resArgs[@]}" -I "$framework" \
  -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=tw.com.solroro.groupnet
PROPS
