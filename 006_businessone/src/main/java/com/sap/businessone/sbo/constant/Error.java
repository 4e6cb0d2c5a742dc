/*
 * Holds the program's integer error codes as constants, grouped into nested classes by area (Core,
 * DBM, License, Authentication) next to a shared NoErr of zero. There are no methods or state;
 * callers compare returned codes against these fields. Core codes and most DBM codes are negative,
 * License codes form one run upward from 100000000, and Authentication codes are small positives,
 * so the groups occupy separate numeric ranges. Because every field is a static final int set from
 * a literal, Java inlines the values into the classes that use them, so changing a value needs
 * those classes recompiled.
 */
package com.sap.businessone.sbo.constant;

/**
 * Inside this package, and wherever this class is imported, the simple name Error means this class
 * rather than java.lang.Error, so code needing the JDK type must write it fully qualified.
 */
public class Error {
	/**
	 * Zero is the success value; no code in the nested groups reuses it.
	 */
	public static final int NoErr = 0;
	
	/**
	 * Core values run in descending order from -39 to -223 with many unused gaps (for example -40
	 * to -42), then jump to LanguageInitErr at -8020, below every other group.
	 */
	public static class Core {
		public static final int EndOfFile            = -39;
		public static final int FileNotFound         = -43;
		public static final int FileBusy             = -47;
		public static final int FileNotOpened	     = -50;
		public static final int FileCorrupted    	 = -51;
		public static final int FileCanNotWriteTo    = -55;
		public static final int DivisionByZero       = -99;
		public static final int OutOfMemory          = -100;
		public static final int PrinterError         = -101;
		public static final int PrintCanceled		 = -103;
		public static final int MoneyOverflow        = -104;
		public static final int WatchdogTimeout      = -105;
		public static final int InvalidPointer       = -111;  
		/**
		 * This field shares the outer class's name and is reached as Error.Core.Error, -199.
		 */
		public static final int Error                = -199;
		public static final int BadDirectory		 = -213;
		public static final int FileExists		 	 = -214;
		public static final int InvalidFilePermission= -216;
		public static final int InvalidPath			 = -217;
		/**
		 * These values differ from the Authentication codes, so a Core code never equals an
		 * Authentication constant.
		 */
		public static final int BadPassword			 = -218;
		public static final int BadUser			     = -219;
		public static final int UpgradePerformed	 = -221;
		public static final int NoCurrPeriodErr		 = -222;
		public static final int InvalidSecurityContext = -223;
		
		public static final int LanguageInitErr      = -8020;		
	}
    
	
	/**
	 * DBM codes mostly fall between FirstError (-1000) and LastError (-2999) but are declared out
	 * of numeric order, so a new value must be checked against the whole group for clashes, not
	 * just the neighbouring lines.
	 */
	public static class DBM {
		/* ********************************************************************** */
		/*                         First Error Number								*/
		/* ********************************************************************** */
		public static final int FirstError = -1000;
		
		/**
		 * The run from -1001 to -1034 has gaps, for example -1006 through -1011 are unassigned.
		 */
		public  static final int BadColumnType    = -1001;
		
			  /* Functionality is not supported */
		public  static final int NotSupported     = -1002;
		
		public  static final int AliasNotFound    = -1003;
		
		public  static final int ValueNotFound    = -1004;  
			  
		public  static final int BadDate          = -1005 ;
		
		public  static final int NoDefaultColumn   = -1012;

		public  static final int ZeroOrBlankValue  = -1013;         
		
		public  static final int IntegerTooLarge   =-1015;
		
		public  static final int BadValue          = -1016;
		public  static final int OtherFileNotRelated   = -1022;
		
		public  static final int OtherKeyNotInMainKey  = -1023;
		
		public  static final int ArrayRecordNotFound   = -1025; 
		
		public  static final int MustBePositive        = -1027;
		public  static final int MustBeNegative        = -1028 ;
		public  static final int ColumnNotUpdatable    = -1029 ;
		public  static final int BadNumValue           = -1030 ;
		public  static final int BadTimeValue          = -1031;
		public  static final int BadMoneyValue         = -1032;
		public  static final int NotUserDataSource     = -1033;
		
		/**
		 * The -1100 to -1105 block is contiguous and separate from the -1001 run.
		 */
		public  static final int CannotAllocEnv        = -1100 ;
		
		public  static final int BadConnection         = -1101 ;
		
		public  static final int ConnectionNotOpen     = -1102 ;
		
		public  static final int DatabaseExists        = -1103 ;
		
		public  static final int CannotCreateDatabase  = -1104 ;

		public  static final int TNSPRetunedError      = -1105 ;


		/**
		 * NoCurrency at -1034 is declared after the -1100 block but numerically continues the
		 * -1001 to -1033 run.
		 */
		public  static final int NoCurrency        = -1034;
		
		
		public  static final int InternalError         = -1200 ;
		
		
		/**
		 * The -2001 to -2056 run skips many values, such as -2002, -2005 and -2008.
		 */
		public  static final int BadParameters    = -2001 ;
		
		
		public  static final int TooManyTables    = -2003 ;  
			  
		public  static final int TableNotFound    = -2004 ;  
			  
		public  static final int BadDefinition    = -2006;
		
		public  static final int BadDAG           = -2007;   
		
		public  static final int BadRecordOffset  = -2010 ;   

		public  static final int NoColumns        = -2013;
		
		public  static final int BadColumnIndex   = -2014 ;        
			  
		public  static final int BadIndexNumber = -2015 ;     
				
		public  static final int BadAlias         = -2017 ;   
			  
		public  static final int AliasAlreadyExists = -2018 ;  
			  
		public  static final int BadColumnSize    = -2020 ;   
			  
		public  static final int BadColumLevel    = -2022 ;    
			  
		public  static final int DAGsNoMatch      = -2024 ;    
		
		public  static final int NoKeys           = -2025 ;        
			  
		public  static final int PartialDataFound = -2027  ;    
		
		public  static final int NoDataFound      = -2028 ;       
			  
		public  static final int ColumnsNoMatch   = -2029;
		
		public  static final int DuplicateKey     = -2035 ;     
			  
		public  static final int RecordLocked     = -2038 ;  
		
		public  static final int DataWasChanged   = -2039  ;  
		
		public  static final int EndOfSort        = -2045 ;
		
		public  static final int NotOpenForWrite  = -2049 ;  
			  
		public  static final int NoMatchWithDAG   = -2056 ;    
			  
		public  static final int BadContainerOffset = -2062 ;

		/**
		 * The -2100 to -2120 block is filled from several places: LoadExtLibFailed, the db2 codes
		 * -2101 to -2104, -2110 to -2113 here, -2114 to -2118 after LastError, then -2119 and
		 * -2120.
		 */
		public  static final int LoadExtLibFailed   = -2100 ;

		public  static final int RowSizeTooLong     = -2110;
		
		public  static final int TransAlreadyOpen   = -2111;
		public  static final int WrongODBCDriver    = -2112;

		public  static final int CacheNotIvalidate  = -2113;		
		public  static final int CacheDisabled      = -2119;
		public  static final int AlreadyConnected   = -2120;
			
		/**
		 * LastError is declared before TransAlreadyClose and the db2 codes, yet those values still
		 * lie inside the -1000 to -2999 span.
		 */
		public  static final int LastError          = -2999;
		
		/**
		 * These five fill exactly -2114 to -2118, the gap between CacheNotIvalidate (-2113) and
		 * CacheDisabled (-2119).
		 */
		public static final int TransAlreadyClose   = -2114;
		public static final int TransCloseError     = -2115;
		public static final int TransInvalidConnection           = -2116;
		public static final int TransIsolationLevelError         = -2117;
		public static final int TransAutoRollback   = -2118;
		
		// db2
		public static final int db2AttachFailed    = -2101;
		public static final int db2CreateDBFailed  = -2102;
		public static final int db2DeAttachFailed  = -2103;
		public static final int db2BackupFailed    = -2104;
		
		/**
		 * These codes are positive, 3000 to 3008, and lie outside the FirstError to LastError
		 * span; although named after JDK exception types, they are int fields, and Java keeps
		 * field names apart from type names, so no clash with those classes arises.
		 */
		public static final int ODataServiceException    = 3000;
		public static final int IllegalAccessException   = 3001;
		public static final int InvocationTargetException = 3002;
		public static final int NoSuchMethodException = 3003;
		public static final int NoSuchAlgorithmException = 3004;
		public static final int PersistenceException = 3005;
		public static final int IllegalArgumentException = 3006;
		public static final int SQLException = 3007;
		public static final int RuntimeException = 3008;
	}
	
	/**
	 * License codes run without gaps from GEN_ERROR (100000000) to SLD_CERT_INVALID (100000059),
	 * sixty values each one above the previous.
	 */
	public static class License{
		 public static final int GEN_ERROR                   =100000000;	
		 public static final int SERVER_NOT_EVAILABLE_ERROR  =100000001;
		 public static final int SERVER_TIMEOUT_ERROR        =100000002;
		 public static final int NO_USER                     =100000003;
		 public static final int NO_SESSION                  =100000004;
		 public static final int TYPE_MISMATCH               =100000005;
		 public static final int NO_LICENSE                  =100000006;
		 public static final int FULUSE                      =100000007;
		 public static final int MODULE_NOT_EXIST            =100000008;
		 public static final int SESSION_NOT_VALID           =100000009;
		 public static final int IMP_LICENSE                 =100000010;
		 public static final int CON_TO_COMP                 =100000011;
		 public static final int HK_NO_MATCH                 =100000012;
		 public static final int USER_NOT_LIC                =100000013;
		 public static final int SERVER_LOCKED               =100000014;
		 public static final int HK_NOT_SAME_IN_ALMODULES    =100000015;
		 public static final int LF_LOAD_FAILED              =100000016;
		 public static final int SESSION_INFO                =100000017;
		 public static final int XMTAG_NOT_IN_PLACE          =100000018;
		 public static final int FAILED_TO_LOAD_XMFROM_STRING=100000019;
		 public static final int FAILED_TO_LOAD_XMFROM_FILE  =100000020;
		 public static final int FAILED_TO_SAVE_XMTO_FILE    =100000021;
		 public static final int UPF_OVERFLOW                =100000022;
		 public static final int UPF_NOT_EXIST               =100000023;
		 public static final int LIC_EXPIRED                 =100000024;
		 public static final int NO_CONTRACTID               =100000025;
		 public static final int FAILED_TO_LOAD_LIC_FILE     =100000026;
		 public static final int NOT_AUTHENTICATED           =100000027;
		 public static final int DATA_NOT_UPDATED            =100000028;
		 public static final int START_UP                    =100000029;
		 public static final int INVALID_IDENTIFIER          =100000030;
		 public static final int LF_BACKUP_FAIL              =100000031;
		 public static final int LIC_SETTINGS_FILE_DOES_NOT_EXIST      =100000032;
		 public static final int FAILED_TO_READ_SETTINGS_FILE          =100000033;
		 public static final int INVALID_MODULE              =100000034;
		 public static final int FAILED_TO_START_LOG         =100000035;
		 public static final int USER_CONNECTED              =100000036;
		 /**
		  * LIKEY_OK is a License code like the rest and is not NoErr, so a success check against
		  * NoErr sees it as nonzero.
		  */
		 public static final int LIKEY_OK                    =100000037;
		 public static final int LIKEY_ERROR                 =100000038;
		 public static final int LIKEY_ERROR_OPEN_LICENSE_FILE =100000039;
		 public static final int LIKEY_FILE_IS_EMPTY         =100000040;
		 public static final int LIKEY_FILE_IS_CORRUPTED     =100000041;
		 public static final int LIKEY_ERROR_OPEN_PSE_FILE   =100000042;
		 public static final int LIKEY_DIG_SIG_NOT_VERIFY    =100000043;
		 public static final int BIGS_EXISTS                 =100000044;
		 public static final int INVALID_SOLUTION_NAME		 =100000045;
		 public static final int USERS_CONNECTED			 =100000046;
		 public static final int FAILED_TO_LOAD_NAMESVCDLL   =100000047;
		 public static final int NO_SAP_LICENSE              =100000048;
		 public static final int LIKEY_FILE_IS_OLD           =100000049;
		 public static final int LOCALIZATION_NOT_MATCH      =100000050;
		 public static final int VERSION_NOT_MATCH           =100000051;
		 public static final int LOCAALG_NOT_SUPPORT         =100000052;
		 public static final int INVALID_COMPANY_LIST        =100000053;
		 public static final int TAO_NT_NAMING_SERVICE_STOPPED = 100000054;
		 public static final int AUTHENTICATE_USER_LOCKED      = 100000055;
		 public static final int CANNOT_FIND_COMMON_DB         = 100000056;
		 public static final int CANNOT_MIX_B1STARTER          = 100000057;
		 public static final int INTERCOMPANY_LESS             = 100000058;
		 /**
		  * SLD_CERT_INVALID is the highest License code and shares its value with LastError.
		  */
		 public static final int SLD_CERT_INVALID             = 100000059;
		 
		 
         /**
          * LastError is a literal equal to the highest code rather than one past it, and it does
          * not move by itself when a code is added above it.
          */
         public static final int LastError                         =100000059;	        
	}
	
	/**
	 * Authentication codes are small positives (93, 20, 3), not in order, and overlap no other
	 * group's values.
	 */
	public static class Authentication {
        public static final int ILLEGAL_USER                       = 93;
        public static final int USER_LOCKED                        = 20;
        public static final int PWD_EXPIRED                        = 3;		    
	}
	
}
