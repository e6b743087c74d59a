#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml): fetches the two npm packages the app compiles with,
# unpacks the AARs that copy-dependencies put in target/aar, and has Debian's aapt make R and
# the resources apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/npm $T/classes $T/test-classes $T/aapt $T/generated-sources/r

# npm packages: cordova-android's framework sources, and what cordova-plugin-wechat's install writes.
for pkg in cordova-android@10.1.2 cordova-plugin-wechat@2.9.0; do
  name=${pkg%@*}
  if [ ! -d $T/npm/$name ]; then
    (cd $T/npm && npm pack --silent "$pkg" >/dev/null && mkdir -p "$name" && tar xzf "$name"-*.tgz -C "$name" --strip-components 1)
  fi
done
P=$T/generated-sources/plugins
mkdir -p $P/xu/li/cordova/wechat $P/com/ixmetro/salestob/app/wxapi
cp $T/npm/cordova-plugin-wechat/src/android/{Wechat,Util}.java $P/xu/li/cordova/wechat/
sed 's/^package __PACKAGE_NAME__;/package com.ixmetro.salestob.app.wxapi;/' \
  $T/npm/cordova-plugin-wechat/src/android/EntryActivity.java > $P/com/ixmetro/salestob/app/wxapi/EntryActivity.java

# AARs: classes to the class path (test AARs to the tests'), main AARs' res to aapt.
res_args=() packages=com.sytenix.janussdk
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=$T/aar/$scope-x/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d $out >/dev/null
      done
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
    fi
    if [ $scope = main ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
      res_args+=(-S "$dir/res")
      packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
  done
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/aapt/resources.ap_ --extra-packages "$packages"
