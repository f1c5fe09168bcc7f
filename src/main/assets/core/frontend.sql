-- Embedded web frontend database (database id 100): each file of the frontend by its path. The
-- stand-in for the native core library under Robolectric (stubs/host) builds it from this script
-- at start. This holds one plain start page, not the separate web frontend.
CREATE TABLE engine(path TEXT PRIMARY KEY, content BLOB);
INSERT INTO engine(path, content) VALUES ('/index.html', CAST('<!-- Stand-in for the separate web frontend, which is not part of this repository: one plain start page served from the embedded frontend database. -->
<!DOCTYPE html>
<html lang="en">
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>CMA Exam Review</title>
</head>
<body>
<h1>CMA Exam Review</h1>
<p>The web frontend is not installed in this build.</p>
</body>
</html>
' AS BLOB));
