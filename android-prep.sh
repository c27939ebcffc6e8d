#!/usr/bin/env bash
# Run by Maven (initialize): android-deps.txt's AARs unpacked into target/(test-)classes, all resources
# through aapt into one APK and R classes, and Robolectric's test_config.properties.
set -euo pipefail
T=$PWD/target; A=$T/androidx; M=$PWD/src/main/AndroidManifest.xml
pkgof() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
rm -rf "$A"; mkdir -p "$A/r" "$A/x" "$T/classes" "$T/test-classes"
s=main; items=
while read -r l; do
  case $l in
    *:*) IFS=: read -r g a v t <<<"$l"
      items+="<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-aar}</type><outputDirectory>$A/$s</outputDirectory></artifactItem>" ;;
    ?*) s=$l ;;
  esac
done < android-deps.txt
echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration><artifactItems>$items</artifactItems></configuration></plugin></plugins></build></project>" > "$A/pom.xml"
mvn -q -B -f "$A/pom.xml" -Dmaven.repo.local="$1" dependency:copy
pkgs=(); res=()
for s in main test; do
  dest=$T/classes; [ $s = test ] && dest=$T/test-classes
  for f in "$A/$s"/*; do
    case $f in
      *.jar) unzip -qo "$f" -d "$dest" ;;
      *.aar)
        d=$A/x/${f##*/}; unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
          if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi
        done
        if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
          # aapt1 fixes: API-29 framework-res lacks android:lStar; aapt2's <id name="x"/> shorthand
          find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E -e '/android:lStar/d' \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
          res+=(-S "$d/res")
        fi
        if [ -s "$d/R.txt" ]; then pkgs+=("$(pkgof "$d/AndroidManifest.xml")"); fi ;;
    esac
  done
  # jar metadata that must not end up in a class directory
  rm -rf "$dest"/{module-info.class,META-INF/versions,META-INF/MANIFEST.MF,META-INF/*.SF,META-INF/*.RSA,META-INF/*.DSA}
done
aapt package -f -m --auto-add-overlay -M "$M" -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)" -J "$A/r" -F "$A/res.ap_"
javac --release 17 -nowarn -d "$T/classes" $(find "$A/r" -name '*.java')
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$M
android_resource_apk=$A/res.ap_
android_custom_package=$(pkgof "$M")
PROPS
