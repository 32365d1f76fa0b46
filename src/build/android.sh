#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project root. Maven puts no AAR on a class path, so this
# unpacks the AARs' classes (the app's into target/classes, the tests' into target/test-classes),
# then Debian's aapt makes R.java (the app's and each AAR's) and the resource apk from the app's res
# and the AARs' res.
set -e
T=target
rm -rf $T/aar
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
unpack() {
  d=$T/aar/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  unzip -qo "$d/classes.jar" -d "$2"
}
for f in $T/aar-test/*.aar; do unpack "$f" $T/test-classes; done
res=()
pkgs=()
for f in $T/aar-main/*.aar; do
  unpack "$f" $T/classes
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.apk
