-- Data model version 3 for MySQL/MariaDB: the tables of the review process, its settings and integrations.
-- Review materials: changelists (scmid: the SCM connection, guid: set for local uploads) and their file
-- versions (changetype: ChangeType.getStringCode, filesource: FileSource name, md5: the content in the
-- content store, null until known); the changelists added to each review.
CREATE TABLE changelist (
  changelist_id INT AUTO_INCREMENT PRIMARY KEY,
  changelist_scmid INT,
  changelist_scmidentifier VARCHAR(255),
  changelist_guid CHAR(32),
  changelist_date DATETIME NOT NULL,
  changelist_author VARCHAR(255),
  changelist_comment LONGTEXT,
  changelist_hostguid VARCHAR(255),
  changelist_uploadeddate DATETIME NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE version (
  version_id INT AUTO_INCREMENT PRIMARY KEY,
  version_changelistid INT NOT NULL,
  version_fileid INT,
  version_filepath VARCHAR(4000) NOT NULL,
  version_localpath VARCHAR(4000),
  version_scmversion VARCHAR(255),
  version_changetype VARCHAR(10) NOT NULL,
  version_filesource VARCHAR(20) NOT NULL,
  version_md5 CHAR(32),
  version_checkindate DATETIME NULL,
  version_uploadeddate DATETIME NOT NULL,
  version_previousversionid INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX version_changelistid_idx ON version (version_changelistid);
CREATE INDEX version_md5_idx ON version (version_md5);
CREATE TABLE reviewchangelist (
  reviewchangelist_reviewid INT NOT NULL,
  reviewchangelist_changelistid INT NOT NULL,
  reviewchangelist_userid INT NOT NULL,
  reviewchangelist_postcommit CHAR(1) DEFAULT 'N' NOT NULL,
  reviewchangelist_date DATETIME NOT NULL,
  PRIMARY KEY (reviewchangelist_reviewid, reviewchangelist_changelistid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Conversations: one per review, version (null: the review overall) and location (locatortype:
-- LocatorType.getCode; line: the line number, or the pagecoordinate or spreadsheetcell id; label: a label's text).
CREATE TABLE conversation (
  conversation_id INT AUTO_INCREMENT PRIMARY KEY,
  conversation_reviewid INT NOT NULL,
  conversation_versionid INT,
  conversation_locatortype CHAR(1) NOT NULL,
  conversation_line INT DEFAULT 0 NOT NULL,
  conversation_label VARCHAR(1000)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX conversation_reviewid_idx ON conversation (conversation_reviewid);
CREATE TABLE pagecoordinate (
  pagecoordinate_id INT AUTO_INCREMENT PRIMARY KEY,
  pagecoordinate_versionid INT,
  pagecoordinate_page INT NOT NULL,
  pagecoordinate_x INT NOT NULL,
  pagecoordinate_y INT NOT NULL,
  pagecoordinate_pinnumber INT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE spreadsheetcell (
  spreadsheetcell_id INT AUTO_INCREMENT PRIMARY KEY,
  spreadsheetcell_sheet VARCHAR(255) NOT NULL,
  spreadsheetcell_row INT NOT NULL,
  spreadsheetcell_column INT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Comments and defects of a conversation (comment type: CommentType name; defect state: DefectState.getCode).
CREATE TABLE comment (
  comment_id INT AUTO_INCREMENT PRIMARY KEY,
  comment_conversationid INT NOT NULL,
  comment_creatorid INT NOT NULL,
  comment_creationdate DATETIME NOT NULL,
  comment_type VARCHAR(40) NOT NULL,
  comment_text LONGTEXT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX comment_conversationid_idx ON comment (comment_conversationid);
CREATE TABLE defect (
  defect_id INT AUTO_INCREMENT PRIMARY KEY,
  defect_conversationid INT NOT NULL,
  defect_creatorid INT NOT NULL,
  defect_creationdate DATETIME NOT NULL,
  defect_state CHAR(1) DEFAULT 'O' NOT NULL,
  defect_text LONGTEXT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX defect_conversationid_idx ON defect (defect_conversationid);
-- Time users spent (duration in seconds from the start date on), by type: 'R' on a review, 'O' elsewhere.
CREATE TABLE activity (
  activity_id INT AUTO_INCREMENT PRIMARY KEY,
  activity_userid INT NOT NULL,
  activity_reviewid INT,
  activity_type CHAR(1) NOT NULL,
  activity_source VARCHAR(100),
  activity_startdate DATETIME NOT NULL,
  activity_lastdate DATETIME NOT NULL,
  activity_duration BIGINT DEFAULT 0 NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX activity_startdate_idx ON activity (activity_startdate);
CREATE INDEX activity_userid_idx ON activity (activity_userid);
