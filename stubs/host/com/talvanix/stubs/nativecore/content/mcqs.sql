-- Sample content (stand-in for the content server's data) for the stand-in of the native core
-- library under Robolectric: mcqs.db, the multiple-choice questions of the modules in main.db.

CREATE TABLE question(
    id INTEGER PRIMARY KEY,
    module_id INTEGER NOT NULL,
    question_number INTEGER NOT NULL,
    ebook_page_number INTEGER,
    correct_option_index INTEGER NOT NULL,
    type TEXT NOT NULL,
    body TEXT NOT NULL,
    hint TEXT NOT NULL,
    preassessment_order INTEGER,
    cso TEXT,
    los TEXT,
    skill_level TEXT NOT NULL,
    options_header TEXT
);
INSERT INTO question VALUES (801, 111, 1, 2, 1, 'homework', '<p>Sample question 1: which option is marked correct?</p>', 'The second option.', 1, NULL, NULL, 'LEVEL_A', '');
INSERT INTO question VALUES (802, 211, 1, NULL, 3, 'practicetest', '<p>Sample question 2: which option is marked correct?</p>', 'The last option.', 0, NULL, NULL, 'LEVEL_B', 'Choose one.');

CREATE TABLE question_option(
    id INTEGER PRIMARY KEY,
    question_id INTEGER NOT NULL,
    option_index INTEGER NOT NULL,
    text TEXT NOT NULL,
    explanation TEXT
);
INSERT INTO question_option VALUES (8011, 801, 0, 'Option A', 'Not the option marked correct.');
INSERT INTO question_option VALUES (8012, 801, 1, 'Option B', 'The option marked correct.');
INSERT INTO question_option VALUES (8013, 801, 2, 'Option C', 'Not the option marked correct.');
INSERT INTO question_option VALUES (8014, 801, 3, 'Option D', NULL);
INSERT INTO question_option VALUES (8021, 802, 0, 'Option A', 'Not the option marked correct.');
INSERT INTO question_option VALUES (8022, 802, 1, 'Option B', 'Not the option marked correct.');
INSERT INTO question_option VALUES (8023, 802, 2, 'Option C', 'Not the option marked correct.');
INSERT INTO question_option VALUES (8024, 802, 3, 'Option D', 'The option marked correct.');
