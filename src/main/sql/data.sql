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
-- the catalogs peers call on buddle hinge, each run by its CatalogProcessor
INSERT INTO CATALOG (CODE, BUDDLE_ID, CATALOG_ID, CATALOG_NAME) VALUES
  ('CAT0002', 'hinge', 'synergy.synchronize.process', 'Synergy synchronize'),
  ('CAT0003', 'hinge', 'synergy.clean.rule.process', 'Synergy clean rule'),
  ('CAT0004', 'hinge', 'resource.sequence.rule.process', 'Resource sequence rule'),
  ('CAT0005', 'hinge', 'resource.synchronize.process', 'Resource synchronize'),
  ('CAT0006', 'hinge', 'resource.equilibrate.call.process', 'Resource equilibrate call'),
  ('CAT0007', 'hinge', 'resource.equilibrate.rule.process', 'Resource equilibrate rule'),
  ('CAT0008', 'hinge', 'registry.synchronize.process', 'Registry synchronize');
INSERT INTO CATALOG_DATA (CODE, BUDDLE_ID, CATALOG_ID, DATA_TYPE, RESOURCE) VALUES
  ('CDT0002', 'hinge', 'synergy.synchronize.process', 'CLASS', 'com.norvono.compass.processor.catalog.SynergySynchronize'),
  ('CDT0003', 'hinge', 'synergy.clean.rule.process', 'CLASS', 'com.norvono.compass.processor.catalog.SynergyCleanRule'),
  ('CDT0004', 'hinge', 'resource.sequence.rule.process', 'CLASS', 'com.norvono.compass.processor.catalog.ResourceSequenceRule'),
  ('CDT0005', 'hinge', 'resource.synchronize.process', 'CLASS', 'com.norvono.compass.processor.catalog.ResourceSynchronize'),
  ('CDT0006', 'hinge', 'resource.equilibrate.call.process', 'CLASS', 'com.norvono.compass.processor.catalog.ResourceEquilibrateCall'),
  ('CDT0007', 'hinge', 'resource.equilibrate.rule.process', 'CLASS', 'com.norvono.compass.processor.catalog.ResourceEquilibrateRule'),
  ('CDT0008', 'hinge', 'registry.synchronize.process', 'CLASS', 'com.norvono.compass.processor.catalog.RegistrySynchronize');
-- the background work that Inspector fires on every pass (minute NA)
INSERT INTO CATALOG (CODE, BUDDLE_ID, CATALOG_ID, CATALOG_NAME, IS_RUNNING, THREAD_PROCESS_CLASS, RUN_MINUTE) VALUES
  ('CAT0009', 'hinge', 'distribution.basis.synchronize.process', 'Basis synchronizer', 'true',
   'com.norvono.compass.processor.thread.DistributionBaisisSynchronizer', 'NA'),
  ('CAT0010', 'hinge', 'distribution.synergy.synchronize.process', 'Synergy synchronizer', 'true',
   'com.norvono.compass.processor.thread.DistributionSynergySynchronizer', 'NA'),
  ('CAT0011', 'hinge', 'distribution.resource.synchronize.process', 'Resource synchronizer', 'true',
   'com.norvono.compass.processor.thread.DistributionResourceSynchronizer', 'NA');
