#!/bin/bash
# Unpacks the support libraries' AARs (classes onto the class path, resources for aapt) and
# generates R and the resource package from src/main/res with Debian's aapt.
set -e
target=$1
unpack() { # folder of AARs, where their classes go
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    n=${a%.aar}
    rm -rf "$n" && mkdir "$n" && unzip -q -o "$a" -d "$n"
    if [ -f "$n/classes.jar" ]; then unzip -q -o "$n/classes.jar" -d "$2" -x 'META-INF/*'; fi
  done
}
unpack "$target/aar" "$target/classes"
unpack "$target/aar-test" "$target/test-classes"
res="-S src/main/res" pkgs=""
for n in appcompat-v7 support-compat recyclerview-v7 coordinatorlayout; do
  res="$res -S $target/aar/com.android.support.$n/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$target/aar/com.android.support.$n/AndroidManifest.xml")"
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -A src/main/assets \
  --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
