-- Sample content (stand-in for the content server's data) for the stand-in of the native core
-- library under Robolectric: essays.db, essays of modules in main.db (type: homework,
-- practicetest or simexam).

CREATE TABLE essay(
    id INTEGER PRIMARY KEY,
    module_id INTEGER NOT NULL,
    essay_number INTEGER NOT NULL,
    type TEXT NOT NULL
);
INSERT INTO essay VALUES (701, 211, 1, 'homework');
INSERT INTO essay VALUES (702, 221, 2, 'practicetest');
