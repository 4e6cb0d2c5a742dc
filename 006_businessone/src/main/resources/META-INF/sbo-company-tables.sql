-- A company database (listed in the common database's SRGC) as the server reads it: no code of this
-- repository creates one (the database server's own set-up does), so these are just the tables and columns
-- the server reads and writes there (SQL Server dialect).
-- Company information: version, localization laws, status, trial days, creation stamp, name, installation number.
CREATE TABLE [CINF] ([Version] INT, [LawsSet] NVARCHAR(20), [CompanySta] NCHAR(1), [TrailDays] INT,
  [AliasUpd] NVARCHAR(254), [CompnyName] NVARCHAR(100), [InstallNo] NVARCHAR(32));
CREATE TABLE [OADM] ([CompnyName] NVARCHAR(100));
-- The company's users: permission flags (ALLOWENCES, one character each) and the domain account bound to each;
-- PASSWORD is the hash of the password (dType S: SHA-256, else SHA-1; salted with STData when it has one).
CREATE TABLE [OUSR] ([USERID] INT NOT NULL PRIMARY KEY, [USER_CODE] NVARCHAR(25) NOT NULL, [U_NAME] NVARCHAR(155),
  [SUPERUSER] NCHAR(1), [ALLOWENCES] NVARCHAR(2000), [PASSWORD] NVARCHAR(254), [STData] NVARCHAR(254), [GROUPS] INT,
  [DomainUser] NVARCHAR(254), [dType] NCHAR(1), [INTERNAL_K] INT, [DISCOUNT] NUMERIC(19, 6), [SalesDisc] NUMERIC(19, 6),
  [PurchDisc] NUMERIC(19, 6), [Locked] NCHAR(1), [OneLogPwd] NCHAR(1), [PwdNeverEx] NCHAR(1), [LastPwds] NVARCHAR(254),
  [LastPwds2] NVARCHAR(254), [SupportUsr] NCHAR(1), [PrsWkCntEb] NCHAR(1));
-- The users' log-ons (Action I: logged on, with the minutes the client stays alive) and failed log-ons (F).
CREATE TABLE [USR5] ([UserCode] NVARCHAR(25), [Action] NCHAR(1), [ActionBy] NVARCHAR(25), [ClientIP] NVARCHAR(50),
  [ClientName] NVARCHAR(100), [ProcessID] INT, [Date] DATETIME, [Time] INT, [SessionID] INT, [WinUsrName] NVARCHAR(100),
  [AliveDurtn] INT, [LogoutTime] INT);
-- Permission ids (the company's own and the add-ons'), each user's permissions, the next user key (object 12).
CREATE TABLE [CDPM] ([PermId] INT NOT NULL PRIMARY KEY);
CREATE TABLE [OUPT] ([AbsId] NVARCHAR(20) NOT NULL PRIMARY KEY);
CREATE TABLE [USR3] ([UserLink] INT NOT NULL, [PermId] NVARCHAR(20) NOT NULL, [Permission] NCHAR(1));
CREATE TABLE [ONNM] ([ObjectCode] NVARCHAR(20) NOT NULL PRIMARY KEY, [AutoKey] INT);
-- The company's folders.
CREATE TABLE [OADP] ([WordPath] NVARCHAR(254), [BitmapPath] NVARCHAR(254), [AttachPath] NVARCHAR(254),
  [GBIPath] NVARCHAR(254), [ExtPath] NVARCHAR(254), [PreAttach] NVARCHAR(254));
-- Pre-upgrade checks: each run (end time as yyyyMMdd hh:mm:ssAM/PM) and its tests (Result E: error, W: warning).
CREATE TABLE [PUTR] ([SerialNum] INT NOT NULL PRIMARY KEY, [CompanyVer] INT, [TargetVer] INT, [EndTime] NVARCHAR(20));
CREATE TABLE [PUTR1] ([SerialNum] INT NOT NULL, [TestID] INT NOT NULL, [TestDesc] NVARCHAR(254), [Result] NCHAR(1),
  [SAPNote] NVARCHAR(254));
