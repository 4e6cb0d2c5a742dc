/*
 * Holds shared constants for the installer: option values for certificate, database,
 * authentication, license server, repository and backup choices, landscape server protocols and
 * types, default user, group and database names, fixed file paths and numeric codes. Several
 * groups reuse the same text, for example "none" and "create", so a value alone cannot tell which
 * group it came from. The private constructor throws, so the class cannot be instantiated, not
 * even through reflection.
 */
package com.sap.businessone.installer;

import java.util.Arrays;
import java.util.List;

public final class Constants {
    /**
     * Certificate choices; "undefined" is a separate value from "none".
     */
    public static final String CERTIFICATE_ACTION_UNDEFINED = "undefined";
    public static final String CERTIFICATE_ACTION_NONE = "none";
    public static final String CERTIFICATE_ACTION_P12 = "p12";
    public static final String CERTIFICATE_ACTION_PSE = "pse";
    public static final String CERTIFICATE_ACTION_SELF = "self";
    public static final String CERTIFICATE_ACTION_REUSE = "reuse";

    /**
     * Same texts as the SLD_INSTALLATION_* values, so a string comparison cannot tell the two
     * groups apart.
     */
    public static final String DATABASE_ACTION_CREATE = "create";
    public static final String DATABASE_ACTION_CONNECT = "connect";

    public static final String AUTHENTICATION_USE = "use";
    public static final String AUTHENTICATION_SKIP = "skip";

    public static final String SLD_DB_NAME_DEFAULT = "SLDData";

    public static final String SITE_USER_ID = "B1SiteUser";
    public static final String BINDING_ALL = "all";

    /**
     * Read once at class initialization, so later changes to the system property are not
     * reflected.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    // feature
    public static final String ROOT_FEATURE_NAME = "root";

    public static final String PROTOCOL_NONE = "none";
    public static final String PROTOCOL_HTTP = "http";
    public static final String PROTOCOL_HTTPS = "https";
    /**
     * Arrays.asList gives a fixed-size list, so add or remove calls throw
     * UnsupportedOperationException.
     */
    public static final List<String> LANDSCAPE_SERVER_PROTOCOLS = Arrays.asList(Constants.PROTOCOL_NONE,
            Constants.PROTOCOL_HTTP, Constants.PROTOCOL_HTTPS);

    /**
     * Shares the text "none" with PROTOCOL_NONE and other NONE values.
     */
    public static final String LANDSCAPE_SERVER_TYPE_NONE = PROTOCOL_NONE;
    public static final String LANDSCAPE_SERVER_TYPE_OP = "op";
    public static final String LANDSCAPE_SERVER_TYPE_OD = "od";
    /**
     * These two results are not in LANDSCAPE_SERVER_TYPES, so a contains check on that list
     * rejects them.
     */
    public static final String LANDSCAPE_SERVER_ERROR = "error";
    public static final String LANDSCAPE_SERVER_INVALID_CREDENTIALS = "invalid-credentials";
    public static final List<String> LANDSCAPE_SERVER_TYPES = Arrays.asList(Constants.LANDSCAPE_SERVER_TYPE_NONE,
            Constants.LANDSCAPE_SERVER_TYPE_OP, Constants.LANDSCAPE_SERVER_TYPE_OD);

    public static final long SPACE_BUFFER = 20971520L;

    public static final long SPACE_BACKUP_DEFAULT = 524288000L;

    public static final String SYS_LANGUAGE = "LANG";

    public static final String C_LOCALE = "C";

    public static final String LOCALHOST = "localhost";
    public static final String LOCALHOST_IP = "127.0.0.1";
    public static final String LOCAL = "local";
    public static final String REMOTE = "remote";
    /**
     * A fixed ten-character string of X's.
     */
    public static final String SENSITIVE_REPLACEMENT = "XXXXXXXXXX";
    public static final String SLD_CONFIG_XML = "/ServerTools/SLD/conf/sld.xml";
    public static final String TOMCAT_CONFIG_XML = "/Common/tomcat/conf/server.xml";

    // common error codes
    public static final int ERROR_TIMEOUT_EXCEEDED = -100;
    /**
     * Error codes are negative, so they cannot clash with GREP_NO_LINES_SELECTED.
     */
    public static final int ERROR_CONNECTION_FAILED = -101;
    /**
     * Matches grep's exit status 1, which means no lines were selected; this is not treated as a
     * failure.
     */
    public static final int GREP_NO_LINES_SELECTED = 1;

    /**
     * The trailing slash lets a file name be appended directly.
     */
    public static final String DEFAULT_CRON_DIR = "/var/spool/cron/";

    public static final String SAP_NOTE_URL = "http://support.example/support/notes/";

    /**
     * The default name is the base name with "0" appended; user and group share the same text.
     */
    public static final String B1_SERVICE_USER_DEFAULT = "b1service0";
    public static final String B1_SERVICE_GROUP_DEFAULT = "b1service0";
    public static final String B1_SERVICE_USER_BASE = "b1service";
    public static final String B1_SERVICE_GROUP_BASE = "b1service";

    public static final String B1OD_SERVICE_USER_DEFAULT = "b1odservice0";
    public static final String B1OD_SERVICE_GROUP_DEFAULT = "b1odservice0";

    /**
     * Standard Linux account and group databases.
     */
    public static final String LINUX_USERS_FILE = "/etc/passwd";
    public static final String LINUX_GROUP_FILE = "/etc/group";

    public static final String LICENSE_SERVER_ACTION_NONE = "none";
    public static final String LICENSE_SERVER_ACTION_REGISTER = "register";
    public static final String LICENSE_SERVER_ACTION_REGISTER_FORCED = "force-register";

    public static final String LICENSE_SERVER_NODE_STANDALONE = "standalone";

    public static final String LICENSE_SERVER_NODE_PRIMARY = "primary";
    public static final String LICENSE_SERVER_NODE_SECONDARY = "secondary";

    public static final String SLD_INSTALLATION_CREATE = "create";
    public static final String SLD_INSTALLATION_CONNECT = "connect";

    public static final String OD_SLDDB_PRODUCT_NAME = "SAP Business One OnDemand SLD";
    public static final String OP_SLDDB_PRODUCT_NAME = "SAP Business One OnPremise SLD";

    public static final String DEFAULT_WORKING_SHARE_DIR = "SCSWWorkingShare";
    public static final String DEFAULT_REPOSITORY_USER = "b1RepositoryUser";
    public static final String DEFAULT_CENTRALLOG_USER = "b1LogUser";
    public static final String REPOSITORY_ACTION_CREATE = "create";
    /**
     * Alias of LICENSE_SERVER_ACTION_NONE, so both compare equal to "none".
     */
    public static final String REPOSITORY_ACTION_NONE = LICENSE_SERVER_ACTION_NONE;

    public static final String BACKUP_OPTION_DEFAULT = "default";
    public static final String BACKUP_OPTION_FOLDER = "folder";
    public static final String BACKUP_OPTION_NETWORK = "network";

    public static final String DATABASE_LOCALE = "property-database-locale";

    private Constants() {
        throw new UnsupportedOperationException();
    }
}
