# Options of the server's JVM (read by catalina.sh). The database stand-in keeps its databases
# beside the Tomcat folder; JDK 17 opens what the libraries of the server reach by reflection.
CATALINA_PID="$CATALINA_BASE/temp/catalina.pid"
CATALINA_OPTS="$CATALINA_OPTS -Dstandin.db.dir=$CATALINA_BASE/../db -Dfile.encoding=UTF-8"
# the CORBA ORB of the licence client fails on JDK 17 without this
CATALINA_OPTS="$CATALINA_OPTS -Dorg.glassfish.gmbal.no.multipleUpperBoundsException=true"
CATALINA_OPTS="$CATALINA_OPTS --add-exports=java.base/sun.security.x509=ALL-UNNAMED --add-exports=java.base/sun.security.util=ALL-UNNAMED --add-exports=java.base/sun.security.tools.keytool=ALL-UNNAMED --add-opens=java.base/java.lang=ALL-UNNAMED"
