-- Data model version 2 for MySQL and MariaDB: users' names, phone, department, time zone and notification preferences, rights and display preferences; the log-ins the licence refused; groups; reviews.
ALTER TABLE user ADD COLUMN user_firstname VARCHAR(255);
ALTER TABLE user ADD COLUMN user_lastname VARCHAR(255);
ALTER TABLE user ADD COLUMN user_phone VARCHAR(255);
ALTER TABLE user ADD COLUMN user_department VARCHAR(255);
ALTER TABLE user ADD COLUMN user_timezone VARCHAR(100);
ALTER TABLE user ADD COLUMN user_notificationlevel INT DEFAULT 1 NOT NULL;
ALTER TABLE user ADD COLUMN user_notificationwait INT DEFAULT 0 NOT NULL;
ALTER TABLE user ADD COLUMN user_notificationsendto INT DEFAULT 0 NOT NULL;
ALTER TABLE user ADD COLUMN user_copypreference INT;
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
ALTER TABLE user ADD COLUMN user_compactview VARCHAR(10);
CREATE TABLE licensedenial (
  licensedenial_userid INT NOT NULL,
  licensedenial_date DATETIME NOT NULL,
  INDEX licensedenial_date_idx (licensedenial_date),
  FOREIGN KEY (licensedenial_userid) REFERENCES user (user_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Groups of users (type and source: names of GroupDescription.GroupType and GroupSource), their members,
-- administrators, subgroups (groupgroups) and every ancestor of each group (groupancestry).
CREATE TABLE groupdescription (
  groupdescription_id INT AUTO_INCREMENT PRIMARY KEY,
  groupdescription_guid CHAR(32) NOT NULL,
  groupdescription_title VARCHAR(255) NOT NULL,
  groupdescription_description VARCHAR(4000),
  groupdescription_type VARCHAR(20) NOT NULL,
  groupdescription_source VARCHAR(20) DEFAULT 'NONE' NOT NULL,
  groupdescription_ldapdn VARCHAR(1000),
  groupdescription_active CHAR(1) DEFAULT 'Y' NOT NULL,
  groupdescription_reportingonly CHAR(1) DEFAULT 'N' NOT NULL,
  groupdescription_reviewpool CHAR(1) DEFAULT 'N' NOT NULL,
  groupdescription_alltemplates CHAR(1) DEFAULT 'Y' NOT NULL,
  groupdescription_defaulttemplateid INT NULL,
  UNIQUE INDEX groupdescription_guid_idx (groupdescription_guid),
  INDEX groupdescription_title_idx (groupdescription_title)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE groupusers (
  groupusers_groupid INT NOT NULL,
  groupusers_userid INT NOT NULL,
  PRIMARY KEY (groupusers_groupid, groupusers_userid),
  INDEX groupusers_userid_idx (groupusers_userid),
  FOREIGN KEY (groupusers_groupid) REFERENCES groupdescription (groupdescription_id) ON DELETE CASCADE,
  FOREIGN KEY (groupusers_userid) REFERENCES user (user_id) ON DELETE CASCADE
) ENGINE=InnoDB;
CREATE TABLE groupadmins (
  groupadmins_groupid INT NOT NULL,
  groupadmins_adminuserid INT NOT NULL,
  PRIMARY KEY (groupadmins_groupid, groupadmins_adminuserid),
  INDEX groupadmins_adminuserid_idx (groupadmins_adminuserid),
  FOREIGN KEY (groupadmins_groupid) REFERENCES groupdescription (groupdescription_id) ON DELETE CASCADE,
  FOREIGN KEY (groupadmins_adminuserid) REFERENCES user (user_id) ON DELETE CASCADE
) ENGINE=InnoDB;
CREATE TABLE groupgroups (
  groupgroups_parentid INT NOT NULL,
  groupgroups_childid INT NOT NULL,
  PRIMARY KEY (groupgroups_parentid, groupgroups_childid),
  INDEX groupgroups_childid_idx (groupgroups_childid),
  FOREIGN KEY (groupgroups_parentid) REFERENCES groupdescription (groupdescription_id) ON DELETE CASCADE,
  FOREIGN KEY (groupgroups_childid) REFERENCES groupdescription (groupdescription_id) ON DELETE CASCADE
) ENGINE=InnoDB;
CREATE TABLE groupancestry (
  groupancestry_ancestorid INT NOT NULL,
  groupancestry_descendantid INT NOT NULL,
  PRIMARY KEY (groupancestry_ancestorid, groupancestry_descendantid),
  INDEX groupancestry_descendantid_idx (groupancestry_descendantid),
  FOREIGN KEY (groupancestry_ancestorid) REFERENCES groupdescription (groupdescription_id) ON DELETE CASCADE,
  FOREIGN KEY (groupancestry_descendantid) REFERENCES groupdescription (groupdescription_id) ON DELETE CASCADE
) ENGINE=InnoDB;
-- Reviews: phase as Phase.getDbCode, access (privateview) as ReviewAccess.getCode, the review template
-- (customfieldtemplateid), the last phase change in seconds since 1970.
CREATE TABLE review (
  review_id INT AUTO_INCREMENT PRIMARY KEY,
  review_title VARCHAR(1000) NOT NULL,
  review_creationdate DATETIME NOT NULL,
  review_creatorid INT NOT NULL,
  review_deadline DATETIME NULL,
  review_groupid INT NULL,
  review_phaseid INT NOT NULL,
  review_privateview CHAR(1) NOT NULL,
  review_customfieldtemplateid INT NULL,
  review_lastphasechangedateinsecs BIGINT NULL,
  INDEX review_creatorid_idx (review_creatorid),
  INDEX review_groupid_idx (review_groupid),
  FOREIGN KEY (review_creatorid) REFERENCES user (user_id),
  FOREIGN KEY (review_groupid) REFERENCES groupdescription (groupdescription_id) ON DELETE SET NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
