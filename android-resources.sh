#!/usr/bin/env bash
# Unpacks each AAR that Maven copied (Maven puts none on a class path), puts its jars' classes on the
# class path, and has Debian's aapt make R for the app and each library, and the resources apk.
# Usage: android-resources.sh AAR_DIR CLASSES_DIR R_SOURCES_DIR RESOURCES_APK
set -euo pipefail
shopt -s nullglob
aars=$1 classes=$2 sources=$3 apk=$4
res=() packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
mkdir -p "$sources"
# The app's own res comes first: the first -S wins.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$sources" -F "$apk"
