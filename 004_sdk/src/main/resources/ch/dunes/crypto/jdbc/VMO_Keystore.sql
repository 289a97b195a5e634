-- The keystore table that ch.dunes.crypto.jdbc.JdbcKeystore reads and writes; the code does not
-- create it. Applied once to the server's database at setup.
CREATE TABLE VMO_Keystore( id VARCHAR(255) PRIMARY KEY, name VARCHAR(255), content BYTEA )
