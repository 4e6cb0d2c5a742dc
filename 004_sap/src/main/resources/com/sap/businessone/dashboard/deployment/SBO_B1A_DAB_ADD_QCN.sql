CREATE PROCEDURE SBO_B1A_DAB_ADD_QCN @CatName NVARCHAR(100), @PermMask NVARCHAR(20), @Source CHAR(1), @UserSign INT
AS
BEGIN
	IF NOT EXISTS (SELECT 1 FROM OQCN WHERE CatName = @CatName)
		INSERT INTO OQCN (CategoryId, CatName, PermMask, Source, UserSign)
		SELECT ISNULL(MAX(CategoryId), 0) + 1, @CatName, @PermMask, @Source, @UserSign FROM OQCN
END
