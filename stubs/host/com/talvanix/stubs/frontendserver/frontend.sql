-- The frontend server's stand-in (FrontendServer beside this script) builds the frontend database
-- it serves for its commit from this script: each file of the frontend by its path, as in the
-- embedded frontend (src/main/assets/core/frontend.sql). One plain start page, newer than the
-- embedded one, not the separate web frontend.
CREATE TABLE engine(path TEXT PRIMARY KEY, content BLOB);
INSERT INTO engine(path, content) VALUES ('/index.html', CAST('<!-- Stand-in for the separate web frontend, served by the frontend server''s stand-in as a frontend update. -->
<!DOCTYPE html>
<html lang="en">
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>CMA Exam Review</title>
</head>
<body>
<h1>CMA Exam Review</h1>
<p>Frontend update 0ddba11 from the frontend server.</p>
</body>
</html>
' AS BLOB));
