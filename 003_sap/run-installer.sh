#!/bin/sh
# Runs a main class of part 003_sap as the installer's launcher starts the installer: the launcher's
# environment variables point at folders under one work folder, INSTALLER_WORK (default
# /tmp/installer-run). Its media/ and scripts/ folders stay empty: no installation media is here.
# Usage, from the repository root after "mvn -B install": 003_sap/run-installer.sh CLASS [ARGUMENT...]
set -e
cd "$(dirname "$0")"
work=${INSTALLER_WORK:-/tmp/installer-run}
mkdir -p "$work/media" "$work/scripts" "$work/install" "$work/temp" "$work/log"
[ -f target/classpath.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
export ORIG_PATH="$work/media" INSTALL_SCRIPT_TEMP_DIR="$work/scripts" INSTALL_TEMP_DIR="$work/temp" \
	TEMP_DIR="$work/temp" INSTALL_DIR="$work/install" DEFAULT_LOG_DIR="$work/log" LOG_FILE_NAME=install.log \
	DEFAULT_LOG_FILE="$work/log/install.log" JAVA_BIN="$(command -v java)"
exec java -Dlps.dir="$work/lps" -cp "target/classes:target/test-classes:$(cat target/classpath.txt)" "$@"
