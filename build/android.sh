#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for, run in generate-sources:
# the AARs' classes go onto the class paths, aapt makes R.java and the resource apk that
# Robolectric loads, and gcc builds the native library.
# Arguments: the work folder, the main class folder, the test class folder.
set -euo pipefail
out=$1 classes=$2 test_classes=$3
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aar"
mkdir -p "$out/aar" "$out/gen" "$out/apklib-src" "$out/native" "$classes" "$test_classes/com/android/tools"

res_args=()
packages=(com.norbedor.iaparentapplib)

# Unpacks one library; its classes go to $2, its resources (if any) into the aapt step.
unpack() {
  local name dir
  name=$(basename "$1")
  dir=$out/aar/${name%.*}
  rm -rf "$dir"
  unzip -q -o "$1" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$2"
  fi
  if [ -d "$dir/src" ]; then
    cp -r "$dir/src/." "$out/apklib-src/"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
}

for lib in "$out"/libs/main/*; do
  unpack "$lib" "$classes"
done
for lib in "$out"/libs/test/*; do
  [ -e "$out/libs/main/$(basename "$lib")" ] || unpack "$lib" "$test_classes"
done
# Maven copies the libraries afresh on each build, so none that the pom dropped stays.
rm -rf "$out/libs"

app_res=()
[ -d "$root/src/main/res" ] && app_res+=(-S "$root/src/main/res")
[ -d "$root/src/main/assets" ] && app_res+=(-A "$root/src/main/assets")
# The native core's bundled store, R.raw.lib_ia_database, made from its schema and catalogue rows.
mkdir -p "$out/res-gen/raw"
rm -f "$out/res-gen/raw/lib_ia_database.db"
sqlite3 "$out/res-gen/raw/lib_ia_database.db" < "$root/src/main/sql/lib_ia_database.sql"
app_res+=(-S "$out/res-gen")

aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" \
  "${app_res[@]}" "${res_args[@]}" \
  -I "$framework" \
  -J "$out/gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$out/resources.ap_"

cat > "$test_classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.pelvaza.mickeysmathgalaxy
EOF

if compgen -G "$root/src/main/c/*.c" > /dev/null; then
  java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
  gcc -shared -fPIC -O2 -Wall \
    -I"$java_home/include" -I"$java_home/include/linux" \
    "$root"/src/main/c/*.c -lsqlite3 \
    -o "$out/native/libIAParentAppAndroid.so"
fi
