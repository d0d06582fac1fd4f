#!/usr/bin/env bash
# Starts the review server: Apache Tomcat 9 from Maven Central with the web application as its
# root context, on the embedded database (HSQLDB, a file under the Tomcat folder) unless told to
# use MariaDB. Stop it with bin/stop-server.sh.
#
# Settings (environment):
#   SERVER_HOME      work folder holding Tomcat, its data and logs (default: welvitro/target/server)
#   SERVER_PORT      HTTP port (default 8080); SERVER_SHUTDOWN_PORT Tomcat's shutdown port (default 8005)
#   SKIP_BUILD=1     use the war and jars already built instead of running Maven first
#   MVN_FLAGS        extra Maven options, e.g. -o to work offline
#   DB=mariadb       use MariaDB instead of the embedded database, with
#   DB_URL           e.g. jdbc:mariadb://localhost:3306/collab (default)
#   DB_USER, DB_PASSWORD   the database account (default collab / empty); the password may be
#                    written $1$<Base64> or in the data-source factory's $2$/$3$ forms
set -euo pipefail

MODULE="$(cd "$(dirname "$0")/.." && pwd)"
ROOT="$(cd "$MODULE/.." && pwd)"
SERVER_HOME="${SERVER_HOME:-$MODULE/target/server}"
SERVER_PORT="${SERVER_PORT:-8080}"
SERVER_SHUTDOWN_PORT="${SERVER_SHUTDOWN_PORT:-8005}"
CATALINA_HOME="$SERVER_HOME/tomcat"

# The versions pinned in the root pom.
pinned() {
    sed -n "s#.*<artifactId>$1</artifactId><version>\([^<]*\)</version>.*#\1#p" "$ROOT/pom.xml" | head -n 1
}
TOMCAT_VERSION="$(sed -n 's#.*<tomcat.version>\([^<]*\)</tomcat.version>.*#\1#p' "$ROOT/pom.xml")"

if [ "${SKIP_BUILD:-}" != "1" ]; then
    echo "Building the web application and the Tomcat jar..."
    (cd "$ROOT" && mvn -B -q -Dstyle.color=never ${MVN_FLAGS:-} -pl webclient,welvitro,auth -am package -DskipTests)
fi
WAR="$(ls "$MODULE"/target/welvitro-*.war)"

fetch() { # groupId:artifactId:version[:type] into $SERVER_HOME/download
    (cd "$ROOT" && mvn -B -q -Dstyle.color=never ${MVN_FLAGS:-} dependency:copy -Dartifact="$1" -DoutputDirectory="$SERVER_HOME/download" -Dmdep.overWriteIfNewer=true)
}

mkdir -p "$SERVER_HOME/download"
# auth's jar as built here, else as installed in the local Maven repository.
AUTH_JAR="$(ls "$ROOT"/auth/target/auth-*.jar 2>/dev/null | head -n 1 || true)"
if [ -z "$AUTH_JAR" ]; then
    PROJECT_VERSION="$(sed -n 's#^  <version>\([^<]*\)</version>#\1#p' "$ROOT/pom.xml" | head -n 1)"
    fetch "com.welvitro:auth:$PROJECT_VERSION"
    AUTH_JAR="$SERVER_HOME/download/auth-$PROJECT_VERSION.jar"
fi
if [ ! -x "$CATALINA_HOME/bin/catalina.sh" ]; then
    echo "Getting Apache Tomcat $TOMCAT_VERSION from Maven Central..."
    fetch "org.apache.tomcat:tomcat:$TOMCAT_VERSION:zip"
    rm -rf "$SERVER_HOME/apache-tomcat-$TOMCAT_VERSION"
    unzip -q "$SERVER_HOME/download/tomcat-$TOMCAT_VERSION.zip" -d "$SERVER_HOME"
    mv "$SERVER_HOME/apache-tomcat-$TOMCAT_VERSION" "$CATALINA_HOME"
    chmod +x "$CATALINA_HOME"/bin/*.sh
    # Only this application runs here.
    rm -rf "$CATALINA_HOME"/webapps/*
fi

# Tomcat's own lib: the valve and realm jar (auth) with commons-codec, and the JDBC drivers.
fetch "commons-codec:commons-codec:$(pinned commons-codec)"
fetch "org.hsqldb:hsqldb:$(pinned hsqldb)"
fetch "org.mariadb.jdbc:mariadb-java-client:$(pinned mariadb-java-client)"
cp "$AUTH_JAR" "$SERVER_HOME"/download/commons-codec-*.jar "$SERVER_HOME"/download/hsqldb-*.jar \
   "$SERVER_HOME"/download/mariadb-java-client-*.jar "$CATALINA_HOME/lib/"

sed -i -e "s#<Connector port=\"[0-9]*\" protocol=\"HTTP/1.1\"#<Connector port=\"$SERVER_PORT\" protocol=\"HTTP/1.1\"#" \
       -e "s#<Server port=\"[-0-9]*\" shutdown=#<Server port=\"$SERVER_SHUTDOWN_PORT\" shutdown=#" \
       "$CATALINA_HOME/conf/server.xml"

# The database and the realm. The war's META-INF/context.xml names the embedded database and the
# application's own users; a context file under conf/ takes its place, so for MariaDB or LDAP the
# same file is written there with the other data source or with the LDAP realm beside its own.
CONTEXT_FILE="$CATALINA_HOME/conf/Catalina/localhost/ROOT.xml"
rm -f "$CONTEXT_FILE"
# XML-escaped for an attribute, then escaped for sed's replacement text.
esc() { printf '%s' "$1" | sed -e 's/&/\&amp;/g' -e 's/"/\&quot;/g' -e 's/</\&lt;/g' | sed -e 's/[&#\\]/\\&/g'; }
EDITS=()
if [ "${DB:-}" = "mariadb" ]; then
    EDITS+=(-e "s#driverClassName=\"[^\"]*\"#driverClassName=\"org.mariadb.jdbc.Driver\"#"
        -e "s#url=\"[^\"]*\"#url=\"$(esc "${DB_URL:-jdbc:mariadb://localhost:3306/collab}")\"#"
        -e "s#username=\"[^\"]*\"#username=\"$(esc "${DB_USER:-collab}")\"#"
        -e "s#password=\"[^\"]*\"#password=\"$(esc "${DB_PASSWORD:-}")\"#"
        -e "s#validationQuery=\"[^\"]*\"#validationQuery=\"SELECT 1\"#")
    echo "Database: MariaDB at ${DB_URL:-jdbc:mariadb://localhost:3306/collab}"
else
    echo "Database: embedded (HSQLDB) in $CATALINA_HOME/data"
fi
if [ -n "${LDAP_URL:-}" ]; then
    # collaborator-authentication = false: logins go to a CombinedRealm of the users' table and the directory.
    LDAP_REALM="<Realm className=\"com.welvitro.ccollab.auth.CollaboratorJNDIRealm\" connectionURL=\"$(esc "$LDAP_URL")\""
    for attribute in userPattern=LDAP_USER_PATTERN userBase=LDAP_USER_BASE userSearch=LDAP_USER_SEARCH \
                     connectionName=LDAP_BIND_DN connectionPassword=LDAP_BIND_PASSWORD; do
        value="${attribute#*=}"
        if [ -n "${!value:-}" ]; then LDAP_REALM="$LDAP_REALM ${attribute%%=*}=\"$(esc "${!value}")\""; fi
    done
    EDITS+=(-e "s#<Context>#<Context>\n  <Parameter name=\"collaborator-authentication\" value=\"false\" override=\"false\"/>#"
        -e "s#<Realm className=\"org.apache.catalina.realm.DataSourceRealm\"#<Realm className=\"org.apache.catalina.realm.CombinedRealm\">\n  &#"
        -e "s#</Realm>#</Realm>\n  $LDAP_REALM/>\n  </Realm>#")
    echo "Logins: the users' table and the LDAP directory at $LDAP_URL"
fi
if [ ${#EDITS[@]} -gt 0 ]; then
    mkdir -p "$(dirname "$CONTEXT_FILE")"
    unzip -p "$WAR" META-INF/context.xml | sed "${EDITS[@]}" > "$CONTEXT_FILE"
fi

rm -rf "$CATALINA_HOME/webapps/ROOT" "$CATALINA_HOME/webapps/ROOT.war"
cp "$WAR" "$CATALINA_HOME/webapps/ROOT.war"

export CATALINA_HOME CATALINA_BASE="$CATALINA_HOME" CATALINA_PID="$SERVER_HOME/tomcat.pid"
export CATALINA_OPTS="${CATALINA_OPTS:-} -Djava.awt.headless=true -Dfile.encoding=UTF-8"
"$CATALINA_HOME/bin/catalina.sh" start > /dev/null

URL="http://localhost:$SERVER_PORT/"
echo "Starting..."
for _ in $(seq 1 120); do
    if curl -s -o /dev/null "$URL"; then
        echo "The server is running at $URL (logs: $CATALINA_HOME/logs; stop: $MODULE/bin/stop-server.sh)"
        exit 0
    fi
    sleep 1
done
echo "The server did not answer at $URL within 120 s; see $CATALINA_HOME/logs/catalina.out" >&2
exit 1
