CREATE PROCEDURE SBO_B1A_DAB_ADD_DAB @PackEntry INT, @DashbdCode NVARCHAR(50), @DashbdName NVARCHAR(100), @Note NVARCHAR(254), @Status CHAR(1), @AbsEntry INT OUTPUT
AS
BEGIN
	SELECT @AbsEntry = ISNULL(MAX(AbsEntry), 0) + 1 FROM ODAB
	INSERT INTO ODAB (AbsEntry, PackEntry, DashbdCode, DashbdName, DashbdPath, Note, Status)
	SELECT @AbsEntry, @PackEntry, @DashbdCode, @DashbdName, PackagCode + '/' + @DashbdCode, @Note, @Status FROM OWPK WHERE AbsEntry = @PackEntry
END
