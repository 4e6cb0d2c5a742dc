-- Tables of the server database that must exist before EclipseLink makes the others from the entities
-- (JPA schema generation "script-then-metadata"). CompanyDBCredentialDAOImpl writes COMPANYDBCREDENTIALS
-- with a positional INSERT, so its columns stand in this order.
CREATE TABLE COMPANYDBCREDENTIALS (ID INTEGER NOT NULL, COMPANYDB_ID INTEGER NOT NULL, USERNAME VARCHAR(250), PASSWORD VARCHAR(250), LASTUPDATE TIMESTAMP, READONLY BOOLEAN, PRIMARY KEY (ID));
