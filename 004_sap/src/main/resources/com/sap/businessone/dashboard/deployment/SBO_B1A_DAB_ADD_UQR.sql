CREATE PROCEDURE SBO_B1A_DAB_ADD_UQR @CatName NVARCHAR(100), @QName NVARCHAR(100), @QString NTEXT, @CategoryId INT OUTPUT
AS
BEGIN
	SELECT @CategoryId = CategoryId FROM OQCN WHERE CatName = @CatName
	INSERT INTO OUQR (IntrnalKey, QCategory, QName, QString)
	SELECT ISNULL(MAX(IntrnalKey), 0) + 1, @CategoryId, @QName, @QString FROM OUQR
END
