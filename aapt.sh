#!/usr/bin/env bash
# Build step (Maven's generate-sources): unpacks the AARs in target/aar, puts their classes in
# target/classes and links the app's, Capacitor's and their resources with Debian's aapt into
# target/app.ap_, writing the libraries' R classes to target/r.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res=(-S ../src/main/res -S $cap/res) pkgs=
for a in aar/*.aar; do
  d=${a%.aar}
  rm -rf $d && unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d classes
  pkgs+=:$(grep -o 'package="[^"]*' $d/AndroidManifest.xml | cut -c10-)
  [ -d $d/res ] && res+=(-S $d/res)
done
sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/' aar/*/res/values/values.xml
mkdir -p r
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" -A ../src/main/assets -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk --custom-package com.getcapacitor.android --extra-packages ${pkgs#:} -m -J r -F app.ap_
