#!/usr/bin/env bash
# Stand-in for the Android SDK platform, which no registry here serves. Assembles an SDK folder in
# stubs/android-sdk from Debian's android-sdk build-tools, the API 16 stubs of
# com.google.android:android:4.1.1.4 and the JDK's Java 7 API signatures (ct.sym), and points
# example/local.properties at it.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
sdk=$root/stubs/android-sdk
deb=/usr/lib/android-sdk
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
platform=$sdk/platforms/android-16
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT

rm -rf "$sdk"
mkdir -p "$sdk/build-tools/29.0.3" "$platform" "$work/classes" "$work/ct"
ln -s "$deb/platform-tools" "$sdk/platform-tools"
ln -s "$deb/tools" "$sdk/tools"
ln -s "$deb"/build-tools/debian/* "$sdk/build-tools/29.0.3/"

# android.jar: the API 16 classes, plus java.* as of Java 7, which that jar lacks.
mvn -B -q dependency:copy -Dartifact=com.google.android:android:4.1.1.4 -DoutputDirectory="$work"
(cd "$work/classes" && jar xf ../android-4.1.1.4.jar && rm -rf META-INF)
(cd "$work/ct" && jar xf "$jdk/lib/ct.sym")
for module in java.base java.logging java.xml java.sql; do
    for dir in "$work"/ct/*7*/"$module"; do
        cp -r "$dir"/. "$work/classes/"
    done
done
rm -f "$work/classes/module-info.sig"
find "$work/classes" -name '*.sig' -exec sh -c 'for f; do mv "$f" "${f%.sig}.class"; done' sh {} +
(cd "$work/classes" && jar cf "$platform/android.jar" .)

touch "$platform/framework.aidl"
printf 'ro.build.version.sdk=16\nro.build.version.codename=REL\nro.build.version.release=4.1.1\n' > "$platform/build.prop"
printf 'Pkg.Revision=5\nAndroidVersion.ApiLevel=16\nPlatform.Version=4.1.1\nLayoutlib.Api=15\nLayoutlib.Revision=1\nPlatform.MinToolsRev=21\n' \
    > "$platform/source.properties"
cat > "$platform/package.xml" <<'XML'
<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
<ns2:repository xmlns:ns2="http://schemas.android.com/repository/android/common/01" xmlns:ns3="http://schemas.android.com/sdk/android/repo/repository2/01" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
<localPackage path="platforms;android-16" obsolete="false">
<type-details xsi:type="ns3:platformDetailsType"><api-level>16</api-level><layoutlib api="15"/></type-details>
<revision><major>5</major></revision>
<display-name>Android SDK Platform 16</display-name>
</localPackage>
</ns2:repository>
XML

echo "sdk.dir=$sdk" > "$root/example/local.properties"
echo "Android SDK stand-in ready: $sdk"
