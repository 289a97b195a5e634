-- The licence table that ch.dunes.model.license.jdbc.JdbcLicenseWarden reads and writes; the code
-- does not create it. Applied once to the server's database at setup.
CREATE TABLE VMO_LicenseItem( id VARCHAR(100) PRIMARY KEY, licenseTarget VARCHAR(255), licenseOwner VARCHAR(255), licenseString TEXT, licenseDescription TEXT )
