-- QA settings (not shipped): the settings database's script for the start and the tests, in place
-- of src/main/assets/core/settings.sql (prod). Environment qa; the outside servers are named by
-- their stand-ins in stubs/host on 127.0.0.1, whose ports are chosen at run time: each {name} is
-- replaced by its value when AppTest.startAppWithQaSettings puts this script in place.
CREATE TABLE setting(key TEXT PRIMARY KEY, value TEXT NOT NULL);
INSERT INTO setting(key, value) VALUES ('application.id', '120');
INSERT INTO setting(key, value) VALUES ('environment', 'qa');
INSERT INTO setting(key, value) VALUES ('application.components.frontend_updater.url.check_version', 'http://127.0.0.1:{frontendServerPort}/branches/$branch');
INSERT INTO setting(key, value) VALUES ('application.components.frontend_updater.url.download', 'http://127.0.0.1:{frontendServerPort}/commits/$commit');
INSERT INTO setting(key, value) VALUES ('application.components.frontend_updater.headers.authorization', 'Bearer qa-frontend-server');
INSERT INTO setting(key, value) VALUES ('application.components.session_logger.url.track_hits', 'http://127.0.0.1:{sessionLogServerPort}/trackHits');
