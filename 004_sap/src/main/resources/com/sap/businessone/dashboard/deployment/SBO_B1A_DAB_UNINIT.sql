CREATE PROCEDURE SBO_B1A_DAB_UNINIT @PackEntry INT
AS
BEGIN
	DELETE FROM DAB1 WHERE DsbEntry IN (SELECT AbsEntry FROM ODAB WHERE PackEntry = @PackEntry)
	DELETE FROM OUQR WHERE QCategory IN (SELECT c.CategoryId FROM OQCN c INNER JOIN ODAB d ON c.CatName = (SELECT PackagCode FROM OWPK WHERE AbsEntry = @PackEntry) + '_' + d.DashbdCode + '_QUERY' WHERE d.PackEntry = @PackEntry)
	DELETE FROM OQCN WHERE CatName IN (SELECT w.PackagCode + '_' + d.DashbdCode + '_QUERY' FROM ODAB d INNER JOIN OWPK w ON w.AbsEntry = d.PackEntry WHERE d.PackEntry = @PackEntry)
	DELETE FROM CDPM WHERE ObjectType = N'1210000007' AND ObjectKey IN (SELECT CAST(AbsEntry AS NVARCHAR(50)) FROM ODAB WHERE PackEntry = @PackEntry)
	DELETE FROM ODAB WHERE PackEntry = @PackEntry
END
