-- Sample content (stand-in for the content server's data) for the stand-in of the native core
-- library under Robolectric: main.db of the CMA product (application.id 120), with the tables and
-- columns the content DAOs read. Every id named here exists in this or another content file.

CREATE TABLE section(
    id INTEGER PRIMARY KEY,
    alt_id TEXT NOT NULL,
    title TEXT NOT NULL,
    menu_order INTEGER NOT NULL,
    variant_expiration_date TEXT,
    content_summary TEXT,
    abbrev TEXT NOT NULL,
    variant_name TEXT,
    aicpa_ebook_id INTEGER
);
INSERT INTO section VALUES (1, 'P1', 'Part 1 (sample)', 1, NULL, 'Sample content of Part 1: two units.', 'P1', '', NULL);
INSERT INTO section VALUES (2, 'P2', 'Part 2 (sample)', 2, NULL, 'Sample content of Part 2: two units.', 'P2', '', NULL);

CREATE TABLE unit(
    id INTEGER PRIMARY KEY,
    section_id INTEGER NOT NULL,
    alt_id TEXT NOT NULL,
    display_name TEXT NOT NULL,
    title TEXT NOT NULL,
    is_final_review INTEGER NOT NULL,
    weight INTEGER NOT NULL,
    united_ebook_id INTEGER,
    outlines_ebook_id INTEGER,
    tax_forms_ebook_id INTEGER,
    tax_forms_panopto_folder_id TEXT,
    menu_order INTEGER NOT NULL,
    digital_textbook_pdf_id INTEGER,
    teaching_slides_pdf_id INTEGER,
    printable_flashcards_pdf_id INTEGER
);
INSERT INTO unit VALUES (11, 1, 'P1-1', 'P1 1', 'Part 1, unit 1 (sample)', 0, 50, 101, NULL, NULL, NULL, 1, 501, 502, NULL);
INSERT INTO unit VALUES (12, 1, 'P1-2', 'P1 2', 'Part 1, unit 2 (sample)', 0, 50, 102, NULL, NULL, NULL, 2, 503, 504, NULL);
INSERT INTO unit VALUES (21, 2, 'P2-1', 'P2 1', 'Part 2, unit 1 (sample)', 0, 50, 103, NULL, NULL, NULL, 1, 505, 506, NULL);
INSERT INTO unit VALUES (22, 2, 'P2-2', 'P2 2', 'Part 2, unit 2 (sample)', 0, 50, 104, NULL, NULL, NULL, 2, 507, 508, NULL);

CREATE TABLE module(
    id INTEGER PRIMARY KEY,
    unit_id INTEGER NOT NULL,
    alt_id TEXT NOT NULL,
    title TEXT NOT NULL,
    display_name TEXT NOT NULL,
    lecture_ebook_id INTEGER,
    menu_order INTEGER NOT NULL
);
INSERT INTO module VALUES (111, 11, 'P1-1-1', 'Part 1, module 1.1 (sample)', 'P1 1.1', 201, 1);
INSERT INTO module VALUES (112, 11, 'P1-1-2', 'Part 1, module 1.2 (sample)', 'P1 1.2', NULL, 2);
INSERT INTO module VALUES (121, 12, 'P1-2-1', 'Part 1, module 2.1 (sample)', 'P1 2.1', NULL, 1);
INSERT INTO module VALUES (211, 21, 'P2-1-1', 'Part 2, module 1.1 (sample)', 'P2 1.1', 202, 1);
INSERT INTO module VALUES (221, 22, 'P2-2-1', 'Part 2, module 2.1 (sample)', 'P2 2.1', NULL, 1);

CREATE TABLE video(
    id INTEGER PRIMARY KEY,
    video_number INTEGER NOT NULL,
    jwt TEXT NOT NULL,
    title TEXT NOT NULL,
    duration_secs REAL NOT NULL
);
INSERT INTO video VALUES (301, 1, 'sample-video-301', 'Lecture P1 1.1 (sample)', 600.0);
INSERT INTO video VALUES (302, 2, 'sample-video-302', 'Lecture P2 1.1 (sample)', 480.5);

CREATE TABLE module_video(
    module_id INTEGER NOT NULL,
    video_id INTEGER NOT NULL,
    description TEXT,
    menu_order INTEGER NOT NULL
);
INSERT INTO module_video VALUES (111, 301, 'Lecture of module P1 1.1', 1);
INSERT INTO module_video VALUES (211, 302, 'Lecture of module P2 1.1', 1);

-- Homework simulation tasks of modules (the tasks are in sims.db).
CREATE TABLE module_sim_task(
    module_id INTEGER NOT NULL,
    simulation_task_id INTEGER NOT NULL,
    menu_order INTEGER NOT NULL
);
INSERT INTO module_sim_task VALUES (112, 401, 1);

CREATE TABLE simexam(
    id INTEGER PRIMARY KEY,
    section_id INTEGER NOT NULL,
    is_final_review INTEGER NOT NULL,
    after_unit_id INTEGER,
    menu_order INTEGER NOT NULL
);
INSERT INTO simexam VALUES (601, 1, 0, NULL, 1);

CREATE TABLE simexam_testlet(
    id INTEGER PRIMARY KEY,
    simexam_id INTEGER NOT NULL,
    menu_order INTEGER NOT NULL
);
INSERT INTO simexam_testlet VALUES (611, 601, 1);

CREATE TABLE testlet_sim_task(
    simexam_testlet_id INTEGER NOT NULL,
    simulation_task_id INTEGER NOT NULL,
    module_id INTEGER NOT NULL,
    menu_order INTEGER NOT NULL
);
INSERT INTO testlet_sim_task VALUES (611, 402, 121, 1);

-- The units' PDFs (by their pdf ids) and the product's own PDFs (by type); no file is served.
CREATE TABLE product_pdf(
    pdf_id INTEGER PRIMARY KEY,
    type TEXT NOT NULL,
    file_url TEXT
);
INSERT INTO product_pdf VALUES (501, 'digTxtbks', 'http://127.0.0.1/content/pdf/P1-1-digital-textbook.pdf');
INSERT INTO product_pdf VALUES (502, 'techSlids', 'http://127.0.0.1/content/pdf/P1-1-teaching-slides.pdf');
INSERT INTO product_pdf VALUES (503, 'digTxtbks', 'http://127.0.0.1/content/pdf/P1-2-digital-textbook.pdf');
INSERT INTO product_pdf VALUES (504, 'techSlids', 'http://127.0.0.1/content/pdf/P1-2-teaching-slides.pdf');
INSERT INTO product_pdf VALUES (505, 'digTxtbks', 'http://127.0.0.1/content/pdf/P2-1-digital-textbook.pdf');
INSERT INTO product_pdf VALUES (506, 'techSlids', 'http://127.0.0.1/content/pdf/P2-1-teaching-slides.pdf');
INSERT INTO product_pdf VALUES (507, 'digTxtbks', 'http://127.0.0.1/content/pdf/P2-2-digital-textbook.pdf');
INSERT INTO product_pdf VALUES (508, 'techSlids', 'http://127.0.0.1/content/pdf/P2-2-teaching-slides.pdf');
INSERT INTO product_pdf VALUES (520, 'studyPlan', 'http://127.0.0.1/content/pdf/study-plan.pdf');
