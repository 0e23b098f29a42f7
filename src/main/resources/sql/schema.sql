-- Schema of the tables the engine's jobs use (MySQL / MariaDB). Loaded by scripts/mariadb.sh start;
-- every statement is CREATE TABLE IF NOT EXISTS, so loading it again is harmless.
-- Each area appends its tables in a block headed by a comment naming the area.

-- Datastore: extension classes read by util.ClassCache.ClassCacheJavaExtensions
CREATE TABLE IF NOT EXISTS BSS_UTIL_JAVAEXTENSION (
  JAVAEXTENSIONID BIGINT NOT NULL,
  EXT_TYPE VARCHAR(50) NOT NULL,
  EXT_CLASSNAME VARCHAR(255),
  PRIMARY KEY (JAVAEXTENSIONID, EXT_TYPE)
);

-- Datastore: the table the datastore tests write (rows named after each test, removed by it)
CREATE TABLE IF NOT EXISTS DS_TEST_ITEM (
  ITEMID BIGINT NOT NULL AUTO_INCREMENT,
  NAME VARCHAR(50) NOT NULL,
  NOTES TEXT,
  QTY INT,
  PRICE DECIMAL(10,2),
  ACTIVE BOOLEAN,
  CREATEDDATE DATETIME,
  DATA BLOB,
  PRIMARY KEY (ITEMID)
);
