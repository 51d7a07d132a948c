#!/usr/bin/env bash
# Run by Maven in generate-sources: Maven puts no AAR on a class path, so this unpacks the classes of
# the AARs that maven-dependency-plugin copied (main ones into target/classes, test ones into
# target/test-classes), then makes R from the app's and the main AARs' resources with Debian's aapt.
set -eu
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/r
mkdir -p $t/aar $t/r $t/classes $t/test-classes
res=() pkgs=()
for aar in $t/main-aars/*.aar $t/test-aars/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    out=$t/classes
    case $aar in $t/test-aars/*) out=$t/test-classes ;; esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    if [ "$out" = $t/classes ] && [ -d "$dir/res" ]; then
        # aapt v1 wants <item type="id"> and no format on android: attrs of a declare-styleable.
        sed -i -E 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="android:#<attr name="android:#g' \
            $(find "$dir/res" -path '*/values*' -name '*.xml')
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/r -name R.java)
