#!/usr/bin/env bash
# Run by Maven before compiling: puts the AARs' classes on the class paths and makes the R classes
# and the resource apk that Robolectric loads with Debian's aapt.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res=(-S ../src/main/res -S $cap/res)
packages=de.renvovan.geofencenotification:com.getcapacitor.android
for aar in aar/*/*.aar test-aar/*/*.aar; do
  dir=${aar%.aar}
  unzip -qo $aar -d $dir
  classes=classes; [[ $aar == test-* ]] && classes=test-classes
  for jar in $dir/classes.jar $dir/libs/*.jar; do
    if [ -f $jar ]; then unzip -qo $jar -d $classes; fi
  done
  if [ -d $dir/res ]; then
    # Debian's aapt does not read the <id name=".."/> shorthand.
    find $dir/res -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S $dir/res)
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
  fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A ../src/main/assets -A $cap/assets \
  --extra-packages $packages -J generated-sources/r -F resources.apk
