#!/usr/bin/env bash
# Run by Maven (generate-sources). Fetches the AARs and jars of android.lock, puts their classes on
# the compile and test class paths (target/classes, target/test-classes), links the resources with
# Debian's aapt into the apk Robolectric loads, generates R, and installs the stub relay's packages.
# Arguments: mvn=<maven binary> repo=<local repository> offline=<true|false>
set -euo pipefail
for kv in "$@"; do declare "${kv%%=*}=${kv#*=}"; done
cd "$(dirname "$0")/.."
T=target
mkdir -p $T

if [ ! -d $T/aar-files ] || [ android.lock -nt $T/aar-files ]; then
    rm -rf $T/aar-files
    awk 'BEGIN { print "<project xmlns=\"http://maven.apache.org/POM/4.0.0\"><modelVersion>4.0.0</modelVersion>"
                 print "<groupId>x</groupId><artifactId>aars</artifactId><version>1</version><dependencies>"; scope = "compile" }
         /^\[test\]/ { scope = "test"; next }
         /^#/ || NF == 0 { next }
         { split($0, p, ":"); printf "<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>%s</type><scope>%s</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n", p[1], p[2], p[3], p[4], scope }
         END { print "</dependencies></project>" }' android.lock > $T/aar-pom.xml
    off=""; [ "${offline:-false}" = true ] && off="-o"
    "$mvn" -q -B $off -Dmaven.repo.local="$repo" -f $T/aar-pom.xml \
        org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
        -DoutputDirectory="$PWD/$T/aar-files" -Dmdep.useSubDirectoryPerScope=true -Dmdep.prependGroupId=true
    rm -rf $T/aar $T/android
fi

if [ ! -d $T/aar ] || [ ! -f $T/classes/androidx/core/app/ComponentActivity.class ]; then
    rm -rf $T/aar; mkdir -p $T/aar $T/classes $T/test-classes
    for scope in compile test; do
        out=$T/classes; [ $scope = test ] && out=$T/test-classes
        for f in $T/aar-files/$scope/*; do
            case "$f" in
            *.jar) unzip -qo "$f" -d $out ;;
            *.aar)
                d=$T/aar/$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
                for j in "$d"/classes.jar "$d"/libs/*.jar; do
                    [ -f "$j" ] && unzip -qo "$j" -d $out
                done
                [ $scope = test ] && rm -rf "$d/res" ;;
            esac
        done
    done
    rm -rf $T/{classes,test-classes}/{module-info.class,META-INF/versions}
    # aapt v1 wants <item type="id"> and has no android:lStar (framework-res is API 29).
    find $T/aar -path '*/res/values*' -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
        -e '/<attr name="android:lStar"\/>/d' {} +
fi

if [ ! -f $T/android/resources.ap_ ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml -newer $T/android/resources.ap_ 2>/dev/null)" ]; then
    mkdir -p $T/android $T/generated-sources/r $T/assets
    res=() pkgs=()
    for d in $T/aar/*/; do
        [ -d "$d/assets" ] && cp -r "$d/assets/." $T/assets/
        [ -d "$d/res" ] || continue
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    done
    [ -d src/main/res ] && res=(-S src/main/res "${res[@]}")
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $T/assets \
        -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
        --custom-package com.dorvoza --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/android/resources.ap_
    # androidx.core's bytecode links R.styleable.*_android_lStar: alias it to the *_lStar index.
    find $T/generated-sources/r -name R.java -exec sed -i \
        's|^\(\s*\)public static \(final \)\?int \([A-Za-z_]*\)_lStar\s*=\s*\([0-9]*\);|&\n\1public static \2int \3_android_lStar = \4;|' {} +
fi

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=com.dorvoza
EOF

if [ ! -d stubs/node_modules ] || [ stubs/package-lock.json -nt stubs/node_modules ]; then
    (cd stubs && npm ci --silent --no-audit --no-fund && touch node_modules)
fi
