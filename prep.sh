#!/bin/bash
# Puts the AndroidX AARs' classes into target/classes and builds target/app.apk + R classes with
# Debian's aapt. The list is flat and pinned: Maven cannot resolve AndroidX POMs transitively.
set -e; cd "$(dirname "$0")"; T=target; F=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $F ] || { apt-get update -qq; apt-get install -y -qq aapt android-framework-res; }
D=".activity 1.9.3 activity activity-compose
.annotation 1.8.1 annotation-jvm.jar
.annotation 1.4.1 annotation-experimental
.appcompat 1.7.0 appcompat appcompat-resources
.arch.core 2.2.0 core-common.jar core-runtime
.autofill 1.0.0 autofill
.collection 1.4.4 collection-jvm.jar
.compose.animation 1.7.6 animation-android animation-core-android
.compose.foundation 1.7.6 foundation-android foundation-layout-android
.compose.material 1.7.6 material-icons-core-android material-ripple-android
.compose.material3 1.3.1 material3-android
.compose.runtime 1.7.6 runtime-android runtime-saveable-android
.compose.ui 1.7.6 ui-android ui-geometry-android ui-graphics-android ui-text-android ui-tooling-preview-android ui-unit-android ui-util-android ui-test-android ui-test-junit4-android
.concurrent 1.2.0 concurrent-futures.jar
.core 1.13.1 core core-ktx
.cursoradapter 1.0.0 cursoradapter
.customview 1.0.0 customview customview-poolingcontainer
.drawerlayout 1.0.0 drawerlayout
.emoji2 1.3.0 emoji2 emoji2-views-helper
.fragment 1.5.4 fragment
.graphics 1.0.1 graphics-path
.interpolator 1.0.0 interpolator
.lifecycle 2.8.7 lifecycle-common-jvm.jar lifecycle-livedata lifecycle-livedata-core lifecycle-process lifecycle-runtime-android lifecycle-runtime-compose-android lifecycle-viewmodel-android lifecycle-viewmodel-savedstate
.loader 1.0.0 loader
.profileinstaller 1.3.1 profileinstaller
.recyclerview 1.3.2 recyclerview
.savedstate 1.2.1 savedstate savedstate-ktx
.startup 1.1.1 startup-runtime
.tracing 1.1.0 tracing
.vectordrawable 1.1.0 vectordrawable vectordrawable-animated
.versionedparcelable 1.1.1 versionedparcelable
.viewpager 1.0.0 viewpager
.test 1.7.0 core runner
.test 1.8.0 monitor
.test.ext 1.3.0 junit
.test.espresso 3.7.0 espresso-core espresso-idling-resource
.test.services 1.6.0 storage
com.google.guava 1.0 listenablefuture.jar
javax.inject 1 javax.inject.jar
org.hamcrest 1.3 hamcrest-library.jar
org.jetbrains.kotlinx 1.8.1 kotlinx-coroutines-test-jvm.jar"
if [ "$(cat $T/aar.ok 2>/dev/null)" != "$D" ]; then mkdir -p $T/classes
  echo "$D" | while read g v as; do for a in $as; do t=${a##*.}; [ $t = jar ] || t=aar
    echo "<dependency><groupId>${g/#./androidx.}</groupId><artifactId>${a%.jar}</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done; done | sed '1i<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>' | sed '$a</dependencies></project>' > $T/aar.xml
  mvn -q -B -f $T/aar.xml dependency:copy-dependencies -DoutputDirectory=aar
  for f in $T/aar/*.jar; do unzip -qo $f -d $T/classes; done
  for f in $T/aar/*.aar; do unzip -qo $f -d ${f%.aar}; unzip -qo ${f%.aar}/classes.jar -d $T/classes; done
  # aapt 1 lacks the <id> shorthand; framework-res (API 29) lacks android:lStar (API 31): keep the
  # R field core's ColorStateListInflaterCompat reads, backed by a local attr
  sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#; s#"android:lStar"/>#"android_lStar" format="float"/>#' $T/aar/*/res/values/values.xml
  echo "$D" > $T/aar.ok
fi
P=$(for d in $T/aar/*/; do grep -rqs name= $d/res && sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml; done | paste -sd:)
rm -rf $T/r; mkdir -p $T/r $T/classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $(ls -d $T/aar/*/res | sed 's/^/-S /') \
  -I $F -J $T/r -F $T/app.apk --extra-packages $P
javac --release 11 -d $T/classes $(find $T/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.renlaria\n' \
  $PWD/src/main/AndroidManifest.xml $PWD/$T/app.apk > $T/classes/com/android/tools/test_config.properties
