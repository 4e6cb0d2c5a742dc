-- Objects that SLDNodeOperations calls, in the schema given with -db. The two procedures are
-- written as the database stand-in (H2) takes them: Java functions.
CREATE SCHEMA "<SLDDATA>";
CREATE TABLE "<SLDDATA>"."CLUSTERNODE" ("ID" NVARCHAR(36) PRIMARY KEY, "URL" NVARCHAR(256));
CREATE ALIAS "<SLDDATA>"."INSERTCLUSTERNODE" AS $$ void insertClusterNode(java.sql.Connection c, String id, String url) throws java.sql.SQLException { java.sql.PreparedStatement p = c.prepareStatement("INSERT INTO CLUSTERNODE VALUES (?, ?)"); p.setString(1, id); p.setString(2, url); p.executeUpdate(); } $$;
CREATE ALIAS "<SLDDATA>"."REMOVECLUSTERNODE" AS $$ String removeClusterNode(java.sql.Connection c, String id) throws java.sql.SQLException { java.sql.PreparedStatement p = c.prepareStatement("DELETE FROM CLUSTERNODE WHERE ID = ?"); p.setString(1, id); return p.executeUpdate() > 0 ? id : null; } $$;
