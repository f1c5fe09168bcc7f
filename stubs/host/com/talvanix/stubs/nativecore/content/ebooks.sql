-- Sample content (stand-in for the content server's data) for the stand-in of the native core
-- library under Robolectric: ebooks.db, the ebooks that units (101-104) and modules (201, 202) of
-- main.db name, with the interactive parts of two of them.

CREATE TABLE ebook(
    id INTEGER PRIMARY KEY,
    ebook_number INTEGER
);
INSERT INTO ebook VALUES (101, 1101);
INSERT INTO ebook VALUES (102, 1102);
INSERT INTO ebook VALUES (103, 1103);
INSERT INTO ebook VALUES (104, 1104);
INSERT INTO ebook VALUES (201, 2101);
INSERT INTO ebook VALUES (202, 2102);

CREATE TABLE ebook_formcontrol(
    id INTEGER PRIMARY KEY,
    ebook_id INTEGER NOT NULL,
    control_name TEXT NOT NULL,
    start_correct INTEGER
);
INSERT INTO ebook_formcontrol VALUES (1, 201, 'checkbox_1', 0);

CREATE TABLE ebook_pagelecture(
    id INTEGER PRIMARY KEY,
    ebook_id INTEGER NOT NULL,
    page_idx INTEGER NOT NULL,
    duration REAL NOT NULL
);
INSERT INTO ebook_pagelecture VALUES (1, 201, 0, 95.0);
INSERT INTO ebook_pagelecture VALUES (2, 201, 1, 120.0);

CREATE TABLE ebook_question(
    id INTEGER PRIMARY KEY,
    ebook_id INTEGER NOT NULL,
    question_name TEXT NOT NULL,
    correct_option_index INTEGER NOT NULL
);
INSERT INTO ebook_question VALUES (1, 201, 'question_1', 2);

CREATE TABLE ebook_questionlecture(
    id INTEGER PRIMARY KEY,
    ebook_id INTEGER NOT NULL,
    control_name TEXT NOT NULL,
    duration REAL NOT NULL
);
INSERT INTO ebook_questionlecture VALUES (1, 201, 'question_1_lecture', 45.0);

CREATE TABLE ebook_video(
    id INTEGER PRIMARY KEY,
    ebook_id INTEGER NOT NULL,
    control_name TEXT NOT NULL,
    duration REAL NOT NULL
);
INSERT INTO ebook_video VALUES (1, 202, 'video_1', 300.0);
