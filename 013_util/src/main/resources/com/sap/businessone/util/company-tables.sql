-- Company-database tables that B1PermissionCheck reads (SQL Server), with only the columns it reads.
-- Users and their permission string (one character per permission; its code is the PermType).
CREATE TABLE [OUSR] ([USERID] INT NOT NULL PRIMARY KEY, [ALLOWENCES] NVARCHAR(1000));
-- Query categories: PermMask has 'Y' at position i when query group i may see the category.
CREATE TABLE [OQCN] ([CategoryId] INT NOT NULL PRIMARY KEY, [CatName] NVARCHAR(100), [PermMask] NVARCHAR(20));
-- Saved queries.
CREATE TABLE [OUQR] ([IntrnalKey] INT NOT NULL PRIMARY KEY, [QCategory] INT, [QName] NVARCHAR(100));
-- Dashboards, their packages and the permission ids assigned to them.
CREATE TABLE [ODAB] ([AbsEntry] INT NOT NULL PRIMARY KEY, [PackEntry] INT, [DashbdCode] NVARCHAR(100), [Status] NCHAR(1));
CREATE TABLE [OWPK] ([AbsEntry] INT NOT NULL PRIMARY KEY, [PackagCode] NVARCHAR(100));
CREATE TABLE [CDPM] ([PermId] INT NOT NULL, [ObjectType] NVARCHAR(20), [ObjectKey] NVARCHAR(20));
-- Permissions granted to users (USR3) and to groups (UGR1), and group membership (USR7).
CREATE TABLE [USR3] ([PermId] NVARCHAR(20), [UserLink] INT, [Permission] NCHAR(1));
CREATE TABLE [UGR1] ([PermId] NVARCHAR(20), [GroupLink] INT, [Permission] NCHAR(1));
CREATE TABLE [USR7] ([UserId] INT, [GroupId] INT);
