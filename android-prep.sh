#!/bin/sh
# Called by exec-maven-plugin in generate-sources, from the project base dir.
#  target/aar/*      (main AARs + jars) -> classes unpacked into target/classes
#  target/aar-test/* (test AARs + jars) -> classes unpacked into target/test-classes
#  src/main/AndroidManifest.xml + src/main/res + every AAR's res/ -> aapt -> target/app.apk,
#  plus an R class for every AAR package -> javac -> target/classes
#  target/test-classes/com/android/tools/test_config.properties points Robolectric at manifest + apk.
set -e
T=target; X=$T/aarx
rm -rf $X $T/r; mkdir -p $T/classes $T/test-classes/com/android/tools $X $T/r
unpack() { # $1 = dir with the copied artifacts, $2 = class output dir
  for f in "$1"/*; do
    case "$f" in
      *.jar) unzip -qo "$f" -d "$2" ;;
      *.aar) d=$X/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
             for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d "$2"; done ;;
    esac
  done
  rm -f "$2"/META-INF/MANIFEST.MF "$2"/module-info.class
}
unpack $T/aar $T/classes
unpack $T/aar-test $T/test-classes
# Debian's aapt is aapt1 from Android 10: it rejects the <id name=".."/> shorthand, and its API-29
# framework-res lacks android:lStar (API 31; androidx.core's ColorStateListItem styleable uses it).
# Renaming that attr keeps the field R.styleable.ColorStateListItem_android_lStar that core reads.
find $X -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's#<id name="\([^"]*\)"[ ]*/>#<item name="\1" type="id"/>#g' \
  -e 's#<attr name="android:lStar"[ ]*/>#<attr name="android_lStar" format="float"/>#g' {} +
pkg() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$@"; }
# The app's R (src/main/java/com/example/R.java, ids kept by res/values/public.xml) is the given one:
# the copy aapt writes is dropped. Each AAR package gets a full R of its own via --extra-packages.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  $(for r in $X/*/res; do printf -- '-S %s ' "$r"; done) \
  --extra-packages "$(pkg $X/*/AndroidManifest.xml | sort -u | paste -sd:)" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/r -F $T/app.apk
rm -f $T/r/$(pkg src/main/AndroidManifest.xml | tr . /)/R.java
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/app.apk" \
  > $T/test-classes/com/android/tools/test_config.properties
