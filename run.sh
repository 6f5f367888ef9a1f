#!/usr/bin/env bash
# Builds the plug-in, assembles an Eclipse IDE workbench from Maven Central's bundles around it
# in target/eclipse and starts it on $DISPLAY. Closing the workbench ends the script.
set -e
T=$(cd "$(dirname "$0")" && pwd)/target
mvn -f "$T/../pom.xml" -B -q -Pworkbench package -DskipTests dependency:copy-dependencies -DoutputDirectory="$T/bundles" -DincludeScope=runtime
cd "$T"
B=$T/bundles
rm -rf eclipse batik && mkdir -p eclipse/configuration batik

# batik-css and its helpers have no OSGi headers: one bundle org.apache.batik.css exports them all
for j in $(cd $B && ls batik-*.jar xmlgraphics-commons-*.jar xml-apis-ext-*.jar commons-logging-*.jar); do
	(cd batik && jar xf $B/$j) && rm $B/$j
done
rm -f batik/META-INF/MANIFEST.MF
{
	printf 'Bundle-ManifestVersion: 2\nBundle-SymbolicName: org.apache.batik.css\nBundle-Version: 1.17.0\nExport-Package: '
	(cd batik && find . -name '*.class' -printf '%h\n') | sort -u | sed 's|^\./||; s|/|.|g; s|^org\.w3c\.css\.sac.*|&;version=1.3.0|; 2,$s/^/ /; $!s/$/,/'
} > batik.mf
jar cfm $B/org.apache.batik.css.jar batik.mf -C batik .

# commons-jxpath requires javax.servlet, org.jdom and commons-beanutils, which nothing here needs
(cd eclipse && jar xf $B/commons-jxpath-1.3.jar META-INF/MANIFEST.MF)
sed -z 's/\r\?\n //g' eclipse/META-INF/MANIFEST.MF | grep '^Import-Package' \
	| sed -E 's/(javax\.servlet[.a-z]*|org\.jdom[.a-z]*|org\.apache\.commons\.beanutils)(,|$)/\1;resolution:=optional\2/g' \
	| fold -w 70 | sed '2,$s/^/ /' > jxpath.mf
jar ufm $B/commons-jxpath-1.3.jar jxpath.mf 2> /dev/null

{
	printf 'osgi.bundles='
	for j in $B/*.jar $T/norridex.actions-*.jar; do
		case $j in
		*/org.eclipse.osgi-*|*/org.eclipse.equinox.launcher-*) continue ;;
		*/org.apache.felix.scr-*|*/org.eclipse.equinox.common-*|*/org.eclipse.equinox.event-*) start=@2:start ;;
		*/org.eclipse.core.runtime-*) start=@4:start ;;
		*) start= ;;
		esac
		printf 'reference:file:%s%s,' $j $start
	done
	printf '\nosgi.bundles.defaultStartLevel=4\nosgi.startLevel=6\neclipse.application=org.eclipse.ui.ide.workbench\n'
} > eclipse/configuration/config.ini

export GSETTINGS_BACKEND=memory NO_AT_BRIDGE=1
cd "$OLDPWD"
exec java -Dosgi.framework=file:$B/org.eclipse.osgi-3.19.0.jar -jar $B/org.eclipse.equinox.launcher-*.jar \
	-configuration $T/eclipse/configuration -data $T/workspace -consoleLog "$@"
