-- COMMON.CLEAN_SEMANTIC_LAYER(root package): removes every repository object of a company's root package and its sub packages
CREATE PROCEDURE "COMMON"."CLEAN_SEMANTIC_LAYER" (IN root_package NVARCHAR(256))
LANGUAGE SQLSCRIPT SQL SECURITY DEFINER AS
BEGIN
	DELETE FROM "_SYS_REPO"."ACTIVE_OBJECT" WHERE "PACKAGE_ID" = :root_package OR "PACKAGE_ID" LIKE :root_package || '.%';
	DELETE FROM "_SYS_REPO"."INACTIVE_OBJECT" WHERE "PACKAGE_ID" = :root_package OR "PACKAGE_ID" LIKE :root_package || '.%';
END;\\
