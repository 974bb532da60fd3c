#!/bin/bash
# Run by the build: links res/ and the AARs' with aapt, compiles R, unpacks classes.
set -e
t=target
mkdir -p $t/classes $t/r
res=(-S src/main/res)
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  packages+=$(sed -n 's/.*package="\([^"]*\)".*/:\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -d "$d/res" ] || continue
  # aapt 1 reads neither <id name=…/> nor a format on a re-declared android: attr.
  find "$d/res" -name 'values*.xml' -exec sed -i -E -e 's/<id name=/<item type="id" name=/' \
    -e '/<attr [^>]*name="android:/ s/ format="[^"]*"//' {} +
  res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -J $t/r \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ --extra-packages "${packages#:}"
javac -nowarn -d $t/classes $(find $t/r -name '*.java')
