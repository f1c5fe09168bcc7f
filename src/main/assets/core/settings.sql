-- Settings database of the native core (database id 1). The stand-in for the native core library
-- under Robolectric (stubs/host) builds it from this script at start.
CREATE TABLE setting(key TEXT PRIMARY KEY, value TEXT NOT NULL);
INSERT INTO setting(key, value) VALUES ('application.id', '120');
INSERT INTO setting(key, value) VALUES ('environment', 'prod');
