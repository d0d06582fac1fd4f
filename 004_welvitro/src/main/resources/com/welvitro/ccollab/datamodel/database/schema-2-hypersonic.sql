-- Data model version 2 for the embedded database (HSQLDB): users' names, phone, department, time zone and notification preferences, rights and display preferences; the log-ins the licence refused.
ALTER TABLE user ADD COLUMN user_firstname VARCHAR(255);
ALTER TABLE user ADD COLUMN user_lastname VARCHAR(255);
ALTER TABLE user ADD COLUMN user_phone VARCHAR(255);
ALTER TABLE user ADD COLUMN user_department VARCHAR(255);
ALTER TABLE user ADD COLUMN user_timezone VARCHAR(100);
ALTER TABLE user ADD COLUMN user_notificationlevel INTEGER DEFAULT 1 NOT NULL;
ALTER TABLE user ADD COLUMN user_notificationwait INTEGER DEFAULT 0 NOT NULL;
ALTER TABLE user ADD COLUMN user_notificationsendto INTEGER DEFAULT 0 NOT NULL;
ALTER TABLE user ADD COLUMN user_copypreference INTEGER;
ALTER TABLE user ADD COLUMN user_canchildgroups CHAR(1) DEFAULT 'N' NOT NULL;
ALTER TABLE user ADD COLUMN user_canremotesystems CHAR(1) DEFAULT 'N' NOT NULL;
ALTER TABLE user ADD COLUMN user_caneditlinks CHAR(1) DEFAULT 'N' NOT NULL;
ALTER TABLE user ADD COLUMN user_caneditchecklists CHAR(1) DEFAULT 'N' NOT NULL;
ALTER TABLE user ADD COLUMN user_caneditcustomfields CHAR(1) DEFAULT 'N' NOT NULL;
ALTER TABLE user ADD COLUMN user_caneditroles CHAR(1) DEFAULT 'N' NOT NULL;
ALTER TABLE user ADD COLUMN user_canedittemplates CHAR(1) DEFAULT 'N' NOT NULL;
ALTER TABLE user ADD COLUMN user_tutorials CHAR(1) DEFAULT 'Y' NOT NULL;
ALTER TABLE user ADD COLUMN user_ignorewhitespace CHAR(1) DEFAULT 'N' NOT NULL;
ALTER TABLE user ADD COLUMN user_ignorecase CHAR(1) DEFAULT 'N' NOT NULL;
ALTER TABLE user ADD COLUMN user_ignoreseqnum CHAR(1) DEFAULT 'N' NOT NULL;
ALTER TABLE user ADD COLUMN user_nextpagescroll CHAR(1) DEFAULT 'N' NOT NULL;
ALTER TABLE user ADD COLUMN user_commentlocationlinks CHAR(1) DEFAULT 'N' NOT NULL;
ALTER TABLE user ADD COLUMN user_dateformat VARCHAR(100);
ALTER TABLE user ADD COLUMN user_timeformat VARCHAR(100);
ALTER TABLE user ADD COLUMN user_diffviewermode VARCHAR(50);
ALTER TABLE user ADD COLUMN user_diffviewerscale VARCHAR(50);
ALTER TABLE user ADD COLUMN user_scmconsolidation VARCHAR(50);
ALTER TABLE user ADD COLUMN user_themekey VARCHAR(100);
ALTER TABLE user ADD COLUMN user_jiraproject VARCHAR(255);
CREATE TABLE licensedenial (
  licensedenial_userid INTEGER NOT NULL REFERENCES user (user_id) ON DELETE CASCADE,
  licensedenial_date TIMESTAMP NOT NULL
);
CREATE INDEX licensedenial_date_idx ON licensedenial (licensedenial_date);
