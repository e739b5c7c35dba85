-- Per-contact digest store of the sync adapter (BeldenixSyncContentProvider): one row per lookup key.
-- BeldenixSqlHelper joins lines until one ends with ";": keep each statement on one line.
CREATE TABLE contacts (lookup TEXT NOT NULL PRIMARY KEY ON CONFLICT REPLACE, contact_status TEXT);
