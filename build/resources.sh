#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the androidx AARs' classes on the class paths, compiles
# the resources with Debian's aapt, checks that each one has the id the committed R.java gives it,
# points Robolectric at the compiled table, and makes the server stand-in's certificate.
set -euo pipefail
out=target
rm -rf "$out/aar-x" "$out/generated-sources/r"
mkdir -p "$out/aar-x" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

res=(-S src/main/res)
packages=()
for scope in main test; do
    classes="$out/classes"
    [ "$scope" = test ] && classes="$out/test-classes"
    for aar in "$out/aar/$scope"/*.aar; do
        dir="$out/aar-x/$(basename "$aar" .aar)"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        if [ "$scope" = main ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            res+=(-S "$dir/res")
        fi
        if [ "$scope" = main ] && [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
        fi
    done
done

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" --output-text-symbols "$out" -F "$out/resources.ap_"
# The committed R.java stays the app's R.
rm "$out/generated-sources/r/app/chatted/mobile/R.java"

declare -A committed
while read -r type name value; do
    committed["$type $name"]=$value
done < <(awk '/static final class/ { type = $5 } /public static int/ { name = $4; getline; gsub(/[ ;]/, ""); print type, name, $0 }' \
    src/main/java/app/chatted/mobile/R.java)
while read -r kind type name value; do
    expected=${committed["$type $name"]:-}
    if [ "$kind" = int ] && [ -n "$expected" ] && [ "$((value))" != "$expected" ]; then
        echo "resource $type/$name has id $value, R.java says $expected" >&2
        exit 1
    fi
done < "$out/R.txt"

printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=app.chatted.mobile\n' \
    "$PWD/$out/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
    > "$out/test-classes/com/android/tools/test_config.properties"

if [ ! -f "$out/stub-trust.p12" ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$out/stub-keystore.p12" \
        -storepass changeit -keypass changeit
    keytool -exportcert -alias stub -keystore "$out/stub-keystore.p12" -storepass changeit -file "$out/stub.cer"
    keytool -importcert -noprompt -alias stub -file "$out/stub.cer" -storetype PKCS12 \
        -keystore "$out/stub-trust.p12" -storepass changeit
fi
