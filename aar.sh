#!/bin/bash
# Run by Maven at generate-sources. Maven puts no AAR on a class path: unpack their classes into
# target/classes, then let Debian's aapt make R for the app and each AAR, and the resource apk
# (with the assets) that Robolectric reads through test_config.properties.
set -e
T=target
rm -rf $T/aar $T/gen
mkdir -p $T/aar $T/classes $T/gen $T/test-classes/com/android/tools
S=''
P=''
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename $a .aar)
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $T/classes; done
  [ ! -d $d/res ] || S="$S -S $d/res"
  P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/resources.ap_ --extra-packages ${P#:}
javac -nowarn -d $T/classes $(find $T/gen -name '*.java')
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.lorveto.furni\n' \
  $PWD/src/main/AndroidManifest.xml $PWD/$T/resources.ap_ > $T/test-classes/com/android/tools/test_config.properties
