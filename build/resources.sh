#!/usr/bin/env bash
# Run by Maven in generate-sources: installs Capacitor's native runtime from npm, unpacks the AARs'
# classes, packages the resources with Debian's aapt (v1) into target/app.apk for Robolectric, makes
# the libraries' R classes and merges the assets. The app's own R.java is left as it is.
set -euo pipefail
cd "$(dirname "$0")/.."
npm install --no-audit --no-fund --silent
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar-res $t/assets $t/generated-sources/r
mkdir -p $t/aar-res $t/classes $t/test-classes $t/generated-sources/r $t/assets
res=(-S src/main/res -S $cap/res)
pkgs=()
for aar in $t/aar/*.aar; do
    d=$t/aar-res/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    case $aar in */monitor-*|*/espresso-*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
    if [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
        res+=(-S "$d/res")
        pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
    fi
done
# aapt v1 predates API 31: it knows neither <id name=...> nor android:lStar, nor values-v31's attributes.
rm -rf $t/aar-res/*/res/values-v31 $t/aar-res/*/res/values-v3[2-9]
sed -i 's/<id name=\("[^"]*"\)[^>]*\/>/<item type="id" name=\1\/>/g' $t/aar-res/*/res/values/values.xml
sed -i 's/android:lStar="[^"]*"//; /<attr name="android:lStar"/d' $t/aar-res/*/res/color*/*.xml $t/aar-res/*/res/values/values.xml
cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/app.apk -J $t/generated-sources/r \
    --custom-package R
# One R class for every library package. core reads the framework's lStar under the name added here;
# it stands for core's own lStar attribute.
sed -i 's/\( *\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' $t/generated-sources/r/R.java
for p in com.getcapacitor.android "${pkgs[@]}"; do
    mkdir -p $t/generated-sources/r/${p//.//}
    sed "s/^package R;/package $p;/" $t/generated-sources/r/R.java > $t/generated-sources/r/${p//.//}/R.java
done
rm $t/generated-sources/r/R.java
