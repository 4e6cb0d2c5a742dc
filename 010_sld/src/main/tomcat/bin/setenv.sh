# Options of the server's JVM (read by catalina.sh). The database stand-in keeps its databases
# beside the Tomcat folder; JDK 17 opens what the libraries of the server reach by reflection.
CATALINA_PID="$CATALINA_BASE/temp/catalina.pid"
CATALINA_OPTS="$CATALINA_OPTS -Dstandin.db.dir=$CATALINA_BASE/../db -Dfile.encoding=UTF-8"
CATALINA_OPTS="$CATALINA_OPTS --add-exports=java.base/sun.security.x509=ALL-UNNAMED --add-exports=java.base/sun.security.util=ALL-UNNAMED"
