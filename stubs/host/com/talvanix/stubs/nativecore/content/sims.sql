-- Sample content (stand-in for the content server's data) for the stand-in of the native core
-- library under Robolectric: sims.db, the simulation tasks that main.db names, with their exhibits.

CREATE TABLE simulation_task(
    id INTEGER PRIMARY KEY,
    task_number INTEGER NOT NULL
);
INSERT INTO simulation_task VALUES (401, 1);
INSERT INTO simulation_task VALUES (402, 2);

CREATE TABLE simulation_task_exhibit(
    id INTEGER PRIMARY KEY,
    simulation_task_id INTEGER NOT NULL,
    tab_index INTEGER NOT NULL,
    name TEXT NOT NULL
);
INSERT INTO simulation_task_exhibit VALUES (4011, 401, 0, 'Exhibit 1');
INSERT INTO simulation_task_exhibit VALUES (4012, 401, 1, 'Exhibit 2');
INSERT INTO simulation_task_exhibit VALUES (4021, 402, 0, 'Exhibit 1');
