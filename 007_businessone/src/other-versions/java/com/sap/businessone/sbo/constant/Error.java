/*
 * Groups integer status codes into nested classes by area: core, DBM, license and authentication.
 * NoErr is zero; Core and DBM codes are negative, while License and Authentication codes are
 * positive. DBM and License mark their ends with FirstError or LastError constants, which range
 * checks can use. Nothing here maps a code back to a name, so a lookup has to compare against
 * these fields one by one.
 */
package com.sap.businessone.sbo.constant;

public class Error {
  /**
   * The only zero in the class; all other shown codes are nonzero, so a comparison with NoErr
   * separates it from every code below.
   */
  public static final int NoErr = 0;

  /**
   * Values run downward from -39 to -223, with one value, LanguageInitErr, set far below the rest.
   */
  public static class Core {
    public final static int EndOfFile = -39;
    public final static int FileNotFound = -43;
    public final static int FileBusy = -47; // File is locked
    public final static int FileNotOpened = -50;
    public final static int FileCorrupted = -51;
    public final static int FileCanNotWriteTo = -55; // cannot modify or write data into a file
    public final static int DivisionByZero = -99;
    public final static int OutOfMemory = -100;
    public final static int PrinterError = -101;
    public final static int PrintCanceled = -103;
    public final static int MoneyOverflow = -104; // result of money overflow range
    public final static int WatchdogTimeout = -105;
    public final static int InvalidPointer = -111; // invalid pointer to another address
    /**
     * Inside Core, a plain expression Error names this int field, not the outer class, because a
     * variable hides a type of the same simple name in expression context.
     */
    public final static int Error = -199;
    public final static int BadDirectory = -213;
    public final static int FileExists = -214;
    public final static int InvalidFilePermission = -216;
    public final static int InvalidPath = -217;
    public final static int BadPassword = -218;
    public final static int BadUser = -219;
    public final static int UpgradePerformed = -221; // Company upgrade was performed
    public final static int NoCurrPeriodErr = -222;
    public final static int InvalidSecurityContext = -223; // Unable to create SecurityContext Object
    /**
     * At -8020 this lies below DBM.LastError (-2999), so it falls outside the DBM bracket and will
     * not be mistaken for a DBM code by a range check.
     */
    public final static int LanguageInitErr = -8020; // cannot initialize Document Settings with selected language
  }

  /**
   * FirstError (-1000) and LastError (-2999) bracket the group; every other DBM value shown lies
   * between them, down to -2120.
   */
  public static class DBM {
    /**
     * This is a value in its own right and sits at the top end of the DBM range, so an inclusive
     * check from -1000 down to -2999 counts it.
     */
    public final static int FirstError = -1000;
    public final static int BadColumnType = -1001;
    public final static int NotSupported = -1002;
    public final static int AliasNotFound = -1003;
    public final static int ValueNotFound = -1004;
    public final static int BadDate = -1005;
    public final static int NoDefaultColumn = -1012;
    public final static int ZeroOrBlankValue = -1013;
    public final static int IntegerTooLarge = -1015;
    public final static int BadValue = -1016;
    public final static int OtherFileNotRelated = -1022;
    public final static int OtherKeyNotInMainKey = -1023;
    public final static int ArrayRecordNotFound = -1025;
    public final static int MustBePositive = -1027;
    public final static int MustBeNegative = -1028;
    public final static int ColumnNotUpdatable = -1029; // Column is not updatable
    public final static int BadNumValue = -1030;
    public final static int BadTimeValue = -1031;
    public final static int BadMoneyValue = -1032;
    public final static int NotUserDataSource = -1033; // Specified data source is not a user data source (xi_objects)
    public final static int NoCurrency = -1034;
    public final static int CannotAllocEnv = -1100;
    public final static int BadConnection = -1101;
    public final static int ConnectionNotOpen = -1102;
    public final static int DatabaseExists = -1103;
    public final static int CannotCreateDatabase = -1104;
    public final static int TNSPRetunedError = -1105;
    public final static int InternalError = -1200;
    /**
     * The numbering jumps here from the -1000s to the -2000s; the values between -1200 and -2001
     * are not used by any field shown.
     */
    public final static int BadParameters = -2001;
    public final static int TooManyTables = -2003;
    public final static int TableNotFound = -2004;
    public final static int BadDefinition = -2006; // DAG_Assign: several main keys in DAG
    public final static int BadDAG = -2007;
    public final static int BadRecordOffset = -2010;
    public final static int NoColumns = -2013;
    public final static int BadColumnIndex = -2014;
    public final static int BadIndexNumber = -2015;
    public final static int BadAlias = -2017;
    public final static int AliasAlreadyExists = -2018;
    public final static int BadColumnSize = -2020;
    public final static int BadColumLevel = -2022;
    public final static int DAGsNoMatch = -2024;
    public final static int NoKeys = -2025;
    public final static int PartialDataFound = -2027;
    public final static int NoDataFound = -2028;
    public final static int ColumnsNoMatch = -2029;
    public final static int DuplicateKey = -2035;
    public final static int RecordLocked = -2038;
    public final static int DataWasChanged = -2039;
    public final static int EndOfSort = -2045;
    public final static int NotOpenForWrite = -2049;
    public final static int NoMatchWithDAG = -2056;
    public final static int BadContainerOffset = -2062;


    /**
     * From here the codes run from -2100 to -2120, but they are not declared in numeric order,
     * because the DB2 codes below fill -2101 to -2104.
     */
    public final static  int LoadExtLibFailed = -2100; 	// Loading external library failed.
    public final static  int RowSizeTooLong = -2110;	// This error should be called, if table's row size is too long to be executed in selected database type
    public final static  int TransAlreadyOpen = -2111;	// This error is called if trying to set up transaction on already opened transaction
    public final static  int WrongODBCDriver = -2112;	// Try to bind data source that does not match database type
    public final static  int CacheNotIvalidate = -2113;
    public final static  int TransAlreadyClose = -2114;
    public final static int TransCloseError	= -2115;
    public final static int TransInvalidConnection	= -2116;
    public final static  int TransIsolationLevelError = -2117; // Unable to set transaction isolation level
    public final static  int TransAutoRollback = -2118; 	//There was internal auto rollback in this transaction, commit is impossible
    public final static  int CacheDisabled = -2119;	// Cache disabled
    public final static  int AlreadyConnected = -2120;

    // DB2
    public final static  int db2AttachFailed = -2101;
    /**
     * Together with db2AttachFailed, the DB2 codes use -2101 to -2104, which falls between
     * LoadExtLibFailed and RowSizeTooLong.
     */
    public final static  int db2CreateDBFailed = -2102;
    public final static  int db2DeAttachFailed = -2103;
    public final static  int db2BackupFailed = -2104;

    /**
     * No shown DBM code is lower than -2120, so the values down to this bound are unused room in
     * the range.
     */
    public final static int LastError = -2999;
  }

  /**
   * Codes start at 100000000 and rise by one per field up to 100000059, with no gaps, and they
   * cannot clash with the negative groups.
   */
  public static class License {
    public final static int GEN_ERROR = 100000000;
    public final static int SERVER_NOT_EVAILABLE_ERROR = 100000001;
    public final static int SERVER_TIMEOUT_ERROR = 100000002;
    public final static int NO_USER = 100000003;
    public final static int NO_SESSION = 100000004;
    public final static int TYPE_MISMATCH = 100000005;
    public final static int NO_LICENSE = 100000006;
    public final static int FULUSE = 100000007;
    public final static int MODULE_NOT_EXIST = 100000008;
    public final static int SESSION_NOT_VALID = 100000009;
    public final static int IMP_LICENSE = 100000010;
    public final static int CON_TO_COMP = 100000011;
    public final static int HK_NO_MATCH = 100000012;
    public final static int USER_NOT_LIC = 100000013;
    public final static int SERVER_LOCKED = 100000014;
    public final static int HK_NOT_SAME_IN_ALMODULES = 100000015;
    public final static int LF_LOAD_FAILED = 100000016;
    public final static int SESSION_INFO = 100000017;
    public final static int XMTAG_NOT_IN_PLACE = 100000018;
    public final static int FAILED_TO_LOAD_XMFROM_STRING = 100000019;
    public final static int FAILED_TO_LOAD_XMFROM_FILE = 100000020;
    public final static int FAILED_TO_SAVE_XMTO_FILE = 100000021;
    public final static int UPF_OVERFLOW = 100000022;
    public final static int UPF_NOT_EXIST =100000023;
    public final static int LIC_EXPIRED = 100000024;
    public final static int NO_CONTRACTID = 100000025;
    public final static int FAILED_TO_LOAD_LIC_FILE = 100000026;
    public final static int NOT_AUTHENTICATED = 100000027;
    public final static int DATA_NOT_UPDATED = 100000028;
    public final static int START_UP = 100000029;
    public final static int INVALID_IDENTIFIER = 100000030;
    public final static int LF_BACKUP_FAIL = 100000031;
    public final static int LIC_SETTINGS_FILE_DOES_NOT_EXIST = 100000032;
    public final static int FAILED_TO_READ_SETTINGS_FILE = 100000033;
    public final static int INVALID_MODULE = 100000034;
    public final static int FAILED_TO_START_LOG = 100000035;
    public final static int USER_CONNECTED = 100000036;
    /**
     * Despite its name, this is 100000037 and not NoErr, so a test against NoErr does not treat it
     * as success.
     */
    public final static int LIKEY_OK = 100000037;
    public final static int LIKEY_ERROR = 100000038;
    public final static int LIKEY_ERROR_OPEN_LICENSE_FILE = 100000039;
    public final static int LIKEY_FILE_IS_EMPTY = 100000040;
    public final static int LIKEY_FILE_IS_CORRUPTED = 100000041;
    public final static int LIKEY_ERROR_OPEN_PSE_FILE = 100000042;
    public final static int LIKEY_DIG_SIG_NOT_VERIFY = 100000043;
    public final static int BIGS_EXISTS = 100000044;
    public final static int INVALID_SOLUTION_NAME = 100000045;
    public final static int USERS_CONNECTED = 100000046;
    public final static int FAILED_TO_LOAD_NAMESVCDLL = 100000047;
    public final static int NO_SAP_LICENSE = 100000048;
    public final static int LIKEY_FILE_IS_OLD = 100000049;
    public final static int LOCALIZATION_NOT_MATCH = 100000050;
    public final static int VERSION_NOT_MATCH = 100000051;
    public final static int LOCAALG_NOT_SUPPORT = 100000052;
    public final static int INVALID_COMPANY_LIST = 100000053;
    public final static int TAO_NT_NAMING_SERVICE_STOPPED = 100000054;
    public final static int AUTHENTICATE_USER_LOCKED = 100000055;
    public final static int CANNOT_FIND_COMMON_DB = 100000056;
    public final static int CANNOT_MIX_B1STARTER = 100000057;
    public final static int INTERCOMPANY_LESS = 100000058;
    public final static int SLD_CERT_INVALID = 100000059;
    /**
     * This aliases SLD_CERT_INVALID, so it names the highest License code only while that constant
     * stays last; a new code added above it would fall outside this bound.
     */
    public final static int LastError = SLD_CERT_INVALID;
  }

  /**
   * These are small positive values (3, 20, 93) that are neither contiguous nor ordered by value.
   * None of them equals NoErr or any code in the other groups shown here.
   */
  public static class Authentication {
    public final static int ILLEGAL_USER = 93;
    public final static int USER_LOCKED = 20;
    public final static int PWD_EXPIRED = 3;
  }
}
