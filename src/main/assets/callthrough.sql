-- Call-through access numbers (DTMF) by mobile network: mnc holds an MCC+MNC code or an MCC alone.
-- BeldenixSqlHelper joins lines until one ends with ";": keep each statement on one line.
CREATE TABLE did_dtmf (did TEXT NOT NULL, mnc TEXT NOT NULL, prio INTEGER NOT NULL DEFAULT 0);
INSERT INTO did_dtmf (did, mnc, prio) VALUES ('+12025550111', '310', 1);
INSERT INTO did_dtmf (did, mnc, prio) VALUES ('+12025550112', '310260', 0);
INSERT INTO did_dtmf (did, mnc, prio) VALUES ('+74955550113', '250', 1);
