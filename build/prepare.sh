#!/usr/bin/env bash
# generate-sources step of pom.xml: R by Debian's aapt, the AAR and apklib contents, the JNI mp3 libraries.
# Arguments: the local Maven repository, the JDK's home (for jni.h), the build directory.
set -euo pipefail
repo=$1
jdk=$2
out=$3
gen=$out/generated-sources
mkdir -p "$gen/r" "$out/classes/com/android/tools" "$out/aar" "$out/native"

# PullToRefresh 2.1.1 comes as an apklib: its sources join the build, its res join aapt's call
ptr=$repo/com/github/chrisbanes/pulltorefresh/library/2.1.1/library-2.1.1.apklib
if [ ! -d "$gen/pulltorefresh" ]; then
  unzip -qo "$ptr" -d $out/ptr
  cp -r $out/ptr/src "$gen/pulltorefresh"
fi

aapt package -f -m --auto-add-overlay \
  --extra-packages com.handmark.pulltorefresh.library \
  -J "$gen/r" -M src/main/AndroidManifest.xml -S src/main/res -S $out/ptr/res \
  -I /usr/share/android-framework-res/framework-res.apk -F $out/app.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.dalrotia.xiaobao\n' \
  "$out/app.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > $out/classes/com/android/tools/test_config.properties

# easing 1.0.1 and PhotoView 1.2.4 are AARs: their classes.jar goes into $out/classes
for aar in com/daimajia/easing/library/1.0.1/library-1.0.1.aar \
           com/github/chrisbanes/photoview/library/1.2.4/library-1.2.4.aar; do
  name=$(basename "$aar" .aar)-$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")
  unzip -qo "$repo/$aar" classes.jar -d "$out/aar/$name"
  unzip -qo "$out/aar/$name/classes.jar" -d $out/classes -x 'META-INF/*'
done

# the native mp3 libraries that com.norvivex.mp3 loads, on LAME and mpg123
if [ -d stubs/native ]; then
  inc="-I$jdk/include -I$jdk/include/linux"
  gcc -shared -fPIC -O2 $inc -o $out/native/libxbMp3encode.so stubs/native/encode.c -lmp3lame
  gcc -shared -fPIC -O2 $inc -o $out/native/libxbMp3Decode.so stubs/native/decode.c -lmpg123
fi
