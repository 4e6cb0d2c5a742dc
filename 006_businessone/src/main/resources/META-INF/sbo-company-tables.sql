-- A company database (listed in the common database's SRGC) as the server reads it: no code of this
-- repository creates one (the database server's own set-up does), so these are just the tables and columns
-- the server reads and writes there (SQL Server dialect).
-- Company information: version, localization laws, status, trial days, creation stamp, name, installation number.
CREATE TABLE [CINF] ([Version] INT, [LawsSet] NVARCHAR(20), [CompanySta] NCHAR(1), [TrailDays] INT,
  [AliasUpd] NVARCHAR(254), [CompnyName] NVARCHAR(100), [InstallNo] NVARCHAR(32));
CREATE TABLE [OADM] ([CompnyName] NVARCHAR(100));
-- The company's users: permission flags (ALLOWENCES, one character each) and the domain account bound to each.
CREATE TABLE [OUSR] ([USERID] INT NOT NULL PRIMARY KEY, [USER_CODE] NVARCHAR(25) NOT NULL, [U_NAME] NVARCHAR(155),
  [SUPERUSER] NCHAR(1), [ALLOWENCES] NVARCHAR(2000), [PASSWORD] NVARCHAR(254), [STData] NVARCHAR(254), [GROUPS] INT,
  [DomainUser] NVARCHAR(254));
