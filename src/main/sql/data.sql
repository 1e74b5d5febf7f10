-- The rows that let the system database find itself, and the system catalogs and languages.
INSERT INTO RESOURCE_DECOMPOSING (CODE, CONNECTION_ID) VALUES ('DCP0001', 'compass');
INSERT INTO RESOURCE_CONNECTION (CODE, CONNECTION_ID, DECOMPOSING_CODE, DRIVER, HOST, PORT, INSTANCE, SCHEMA_PATTERN, ACCOUNT,
  ACCOUNT_PASSWORD, TEMPLATE) VALUES ('CON0001', 'compass', 'DCP0001', 'org.mariadb.jdbc.Driver', '127.0.0.1', '3306', 'compass', '',
  'compass', 'compass', 'jdbc:mariadb://HOST:PORT/INSTANCE?nullDatabaseMeansCurrent=true');
INSERT INTO RESOURCE_DEFINITION (CODE, CONNECTION_ID, RESOURCE_NAME, INDEX_FIELD, SORT_POSITION, IS_LOAD) VALUES
  ('RDF0001', 'compass', 'CATALOG', 'BUDDLE_ID,CATALOG_ID', '', 'true'),
  ('RDF0002', 'compass', 'LANGUAGE', 'LANGUAGE_TAG', '', 'true'),
  ('RDF0003', 'compass', 'CATALOG_DATA', 'BUDDLE_ID,CATALOG_ID', '13', 'true'),
  ('RDF0004', 'compass', 'DATA_QUOTE', 'DATA_CODE', '', 'true');
INSERT INTO LANGUAGE (CODE, LANGUAGE_TAG, ENCODING, LANGUAGE) VALUES
  ('LAN0001', 'en', 'UTF-8', 'en'),
  ('LAN0002', 'en-us', 'UTF-8', 'en'),
  ('LAN0003', 'zh-cn', 'GBK', 'zh'),
  ('LAN0004', 'zh', 'GBK', 'zh');
INSERT INTO CATALOG (CODE, BUDDLE_ID, CATALOG_ID, CATALOG_NAME, IS_ENTRY) VALUES
  ('CAT0001', 'hinge', 'index.search.view', 'Entry', 'true');
