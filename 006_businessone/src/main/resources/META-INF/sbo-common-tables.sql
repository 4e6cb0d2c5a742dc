-- The common database of a database server (SBO-COMMON; SBOCOMMON on HANA) as the server reads it: no code
-- of this repository creates it (the database server's own set-up does), so these are just the tables and
-- columns the server reads and writes there (SQL Server dialect).
-- Version (Version: e.g. 930110; PatchLevel: e.g. 3, giving 930.110.3) and the shared folder of the server.
CREATE TABLE [SINF] ([Version] INT NOT NULL, [PatchLevel] INT, [ShrPath] NVARCHAR(254));
-- The company databases of the server (the company list, with each company's status) and the localizations.
CREATE TABLE [SRGC] ([dbName] NVARCHAR(100) NOT NULL PRIMARY KEY, [cmpName] NVARCHAR(100), [LOC] NVARCHAR(50),
  [versStr] NVARCHAR(20), [dbUser] NVARCHAR(128), [cmpStatus] NCHAR(1));
CREATE TABLE [SLSD] ([Code] NVARCHAR(20) NOT NULL PRIMARY KEY, [Name] NVARCHAR(100));
-- The charts of accounts of each localization (Type C).
CREATE TABLE [SLSC] ([Code] NVARCHAR(20) NOT NULL, [Name] NVARCHAR(100), [LocCode] NVARCHAR(20), [Type] NCHAR(1));
-- Components of the landscape and the events that tell the database server's services about changes.
CREATE TABLE [Component] ([CompID] NVARCHAR(100) NOT NULL PRIMARY KEY, [CompType] NVARCHAR(50),
  [CompIdent] NVARCHAR(254), [Timestamp] NVARCHAR(19));
CREATE TABLE [SEVT] ([SequenceID] INT IDENTITY NOT NULL PRIMARY KEY, [SourceDB] NVARCHAR(128), [Timestamp] NVARCHAR(19),
  [Status] NVARCHAR(20), [Retry] INT, [ObjectType] NVARCHAR(20), [TransType] NCHAR(1), [FieldsInKe] INT,
  [FieldNames] NVARCHAR(254), [FieldValue] NVARCHAR(254), [UserID] NVARCHAR(50), [USER_CODE] NVARCHAR(50));
-- The add-ons registered in the common database (ExtensionInfo), with their installer, uninstaller and upgrader files.
CREATE TABLE [SARI] ([AddOnId] INT NOT NULL, [NameSpace] NVARCHAR(100) NOT NULL, [AName] NVARCHAR(100) NOT NULL,
  [PName] NVARCHAR(100), [AddOnVer] NVARCHAR(50), [EName] NVARCHAR(254), [CData] NVARCHAR(254), [AddOnChk] NVARCHAR(254),
  [InstName] NVARCHAR(254), [InstChkSum] NVARCHAR(254), [ABinary] VARBINARY(MAX), [InstTime] INT, [UnInstName] NVARCHAR(254),
  [UnInstChk] NVARCHAR(254), [UnInstPar] NVARCHAR(254), [UnInstTime] INT, [ForceFlag] NCHAR(1), [InstIsUn] NCHAR(1),
  [AGroup] NVARCHAR(100), [IParams] NVARCHAR(254), [AutoAssign] NCHAR(1), [Visible] NCHAR(1), [SelfUpgrd] NCHAR(1),
  [InstSil] NVARCHAR(254), [UnInstSil] NVARCHAR(254), [UpgSil] NVARCHAR(254), [InstParF] VARBINARY(MAX),
  [UnInstParF] VARBINARY(MAX), [UpgParF] VARBINARY(MAX), [InstPFChk] NVARCHAR(254), [UninstPFCh] NVARCHAR(254),
  [UpgPFChk] NVARCHAR(254), [UpgName] NVARCHAR(254), [UpgTime] INT, [UpgParams] NVARCHAR(254), [AUpgrader] VARBINARY(MAX),
  [UpgChkSum] NVARCHAR(254), [AddPlat] NVARCHAR(20), PRIMARY KEY ([AddOnId], [NameSpace], [AName]));
-- The procedure that brings the company list up to date with the databases of the server (the server calls
-- it before it reads SRGC). Here the list is kept by whoever creates a company database, so it has nothing
-- to do; written as the database stand-in (H2) declares a procedure.
CREATE ALIAS [TmSp_RefreshCompList] AS $$ void refreshCompanyList() { } $$;
