#!/usr/bin/env bash
# Does what Android's build does for the served libraries (media3, AndroidX, Capacitor), which
# Maven can't: unpacks their classes into the app's classes, and in one aapt run packages the app's
# resources with theirs (and Capacitor's assets) into resources.ap_, making each library's R class.
# args: <dir of .aar and .jar files> <classes dir> <R sources dir> <resources.ap_> <manifest>
#       <app res> <framework-res.apk> <Capacitor's src/main>
set -euo pipefail
libs=$1 classes=$2 rdir=$3 apk=$4 manifest=$5 appres=$6 framework=$7 capacitor=$8
mkdir -p "$classes" "$(dirname "$apk")"
res=() pkgs=(com.getcapacitor.android)
# Capacitor's res is copied first, so the fixes below never edit node_modules.
rm -rf "$libs/capacitor" && mkdir -p "$libs/capacitor" && cp -r "$capacitor/res" "$libs/capacitor/res"
res+=(-S "$libs/capacitor/res")
for jar in "$libs"/*.jar; do
  (cd "$classes" && "$JAVA_HOME/bin/jar" xf "$jar")
done
for aar in "$libs"/*.aar; do
  d="${aar%.aar}/"
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && "$JAVA_HOME/bin/jar" xf "$aar")
  for jar in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$jar" ] && (cd "$classes" && "$JAVA_HOME/bin/jar" xf "$jar")
  done
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
    res+=(-S "$d"res)
  fi
  pkg=$(grep -o 'package="[^"]*"' "$d"AndroidManifest.xml | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
rm -rf "$classes/META-INF/MANIFEST.MF" "$classes/module-info.class"
# aapt (v1) knows <item type="id">, not the newer <id> tag; android:lStar (API 31) is newer than
# Debian's framework-res.apk (API 29)
find "$libs" -path '*/res/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
rm -rf "$rdir" && mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay -M "$manifest" -S "$appres" "${res[@]}" -A "$capacitor/assets" \
  -I "$framework" -F "$apk" -J "$rdir" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -f "$rdir"/com/evridex/app/R.java   # the app's R.java is committed; public.xml keeps its ids
