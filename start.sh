#!/usr/bin/env bash
# Starts the program: builds it when needed, lays out its bundles, writes config.ini and starts
# Equinox on the user's display. Preferences, secure storage and its master password stay in one
# folder of the user's, ${XDG_DATA_HOME:-~/.local/share}/gpro-ftp, from one start to the next.
set -euo pipefail
cd "$(dirname "$0")"
app=com.calvetro.ftp.rcp.ui/target/com.calvetro.ftp.rcp.ui-1.0.0.jar
if [ ! -f "$app" ] || [ -n "$(find pom.xml */pom.xml */META-INF */src -newer "$app" -print -quit)" ]; then
	mvn -q -B install -DskipTests
fi
home="${XDG_DATA_HOME:-$HOME/.local/share}/gpro-ftp"
mkdir -p -m 700 "$home" && mkdir -p "$home/configuration"
if [ ! -f "$home/password" ]; then
	(umask 077 && head -c 32 /dev/urandom | base64 > "$home/password")
fi
bundles=""
for jar in "$PWD"/com.calvetro.ftp.rcp.ui/target/plugins/*.jar "$PWD/$app"; do
	name=$(unzip -p "$jar" META-INF/MANIFEST.MF | tr -d '\r' | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p')
	case "$name" in
	"" | org.eclipse.osgi | org.eclipse.equinox.launcher | osgi.annotation) ;;
	org.apache.felix.scr) bundles="$bundles,reference:file:$jar@start" ;;
	*) bundles="$bundles,reference:file:$jar" ;;
	esac
done
cat > "$home/configuration/config.ini" <<INI
osgi.bundles=${bundles#,}
osgi.bundles.defaultStartLevel=4
eclipse.product=com.calvetro.ftp.rcp.ui.product
INI
exec java -Dosgi.framework="file:$(ls "$PWD"/com.calvetro.ftp.rcp.ui/target/plugins/org.eclipse.osgi-*.jar)" \
	-jar "$(ls "$PWD"/com.calvetro.ftp.rcp.ui/target/plugins/org.eclipse.equinox.launcher-*.jar)" \
	-configuration "$home/configuration" -data "$home/workspace" \
	-eclipse.keyring "$home/keyring" -eclipse.password "$home/password" -clean -consoleLog "$@"
