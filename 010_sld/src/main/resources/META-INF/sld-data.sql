-- Rows of the server database that the code looks up but never writes: the roles and the built-in
-- user groups. Run by EclipseLink after it has made the tables (javax.persistence.sql-load-script-source),
-- on every start, so each statement leaves existing rows alone.
INSERT INTO Roles (ID, NAME) SELECT 1, 'Cloud Operator' WHERE NOT EXISTS (SELECT 1 FROM Roles WHERE ID = 1)
INSERT INTO Roles (ID, NAME) SELECT 2, 'SAP Business One User' WHERE NOT EXISTS (SELECT 1 FROM Roles WHERE ID = 2)
INSERT INTO Roles (ID, NAME) SELECT 3, 'Anonymous User' WHERE NOT EXISTS (SELECT 1 FROM Roles WHERE ID = 3)
INSERT INTO Roles (ID, NAME) SELECT 4, 'SAP Business One Service User' WHERE NOT EXISTS (SELECT 1 FROM Roles WHERE ID = 4)
INSERT INTO Roles (ID, NAME) SELECT 5, 'Reseller' WHERE NOT EXISTS (SELECT 1 FROM Roles WHERE ID = 5)
INSERT INTO Grps (ID, NAME) SELECT 1, 'Cloud Operator' WHERE NOT EXISTS (SELECT 1 FROM Grps WHERE ID = 1)
INSERT INTO Grps (ID, NAME) SELECT 2, 'SAP Business One User' WHERE NOT EXISTS (SELECT 1 FROM Grps WHERE ID = 2)
INSERT INTO Grps (ID, NAME) SELECT 3, 'Anonymous Users' WHERE NOT EXISTS (SELECT 1 FROM Grps WHERE ID = 3)
INSERT INTO Grps (ID, NAME) SELECT 4, 'SAP Business One Service User' WHERE NOT EXISTS (SELECT 1 FROM Grps WHERE ID = 4)
INSERT INTO GrpRoles (Grp_Id, Role_Id) SELECT 1, 1 WHERE NOT EXISTS (SELECT 1 FROM GrpRoles WHERE Grp_Id = 1)
INSERT INTO GrpRoles (Grp_Id, Role_Id) SELECT 2, 2 WHERE NOT EXISTS (SELECT 1 FROM GrpRoles WHERE Grp_Id = 2)
INSERT INTO GrpRoles (Grp_Id, Role_Id) SELECT 3, 3 WHERE NOT EXISTS (SELECT 1 FROM GrpRoles WHERE Grp_Id = 3)
INSERT INTO GrpRoles (Grp_Id, Role_Id) SELECT 4, 4 WHERE NOT EXISTS (SELECT 1 FROM GrpRoles WHERE Grp_Id = 4)
