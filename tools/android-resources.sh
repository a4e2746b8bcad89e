#!/bin/bash
# Unpacks the AAR libraries, puts their classes beside the app's, and builds R and the resource
# table with aapt (Debian's aapt and android-framework-res). Run by Maven in generate-sources.
set -e
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=
for f in $t/aars/*.aar; do
  d=$t/aar/$(basename $f .aar)
  unzip -qo $f -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
  [ -d $d/res ] && res="$res -S $d/res"
done
aapt package -f -m --auto-add-overlay --non-constant-id -J $t/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res $res $( [ -d src/main/assets ] && echo -A src/main/assets) \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ --extra-packages "$1"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=tek.games.net.jigsawpuzzle\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
