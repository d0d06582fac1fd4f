-- Data model version 3 for MySQL/MariaDB: the tables of the review process, its settings and integrations.
-- Users' display preferences: the order of a review's files (a VersionOrder name) and what the diff viewer's revision
-- captions show (the sum of DiffViewerCaptionItem bits); NULL: not chosen.
ALTER TABLE user ADD COLUMN user_versionorder VARCHAR(20);
ALTER TABLE user ADD COLUMN user_captionitems INT;
ALTER TABLE user ADD COLUMN user_preferredview VARCHAR(20);
-- Roles of participants in role templates (sets of a Moderator, Author, Reviewer and Observer role, created in that
-- order; defect privileges as Role.DefectPrivilege.getCode), review templates (their role template named by the
-- example role roleid), the automatic links templates disable, the templates offered to groups, subscriptions of
-- users or groups (to an author's reviews, files matching a pattern or a template's reviews). Group ids have no foreign
-- key: these tables are dropped after the groups (DatabaseEngineImplementation.TABLES).
CREATE TABLE role (
  role_id INT AUTO_INCREMENT PRIMARY KEY,
  role_template VARCHAR(255) NOT NULL,
  role_systemname VARCHAR(32) NOT NULL,
  role_displayname VARCHAR(255),
  role_description VARCHAR(1000),
  role_enabled CHAR(1) DEFAULT 'Y' NOT NULL,
  role_minrequired INT NOT NULL,
  role_maxallowed INT NOT NULL,
  role_minrequiredtofinish INT NOT NULL,
  role_canfinish CHAR(1) NOT NULL,
  role_requiredtofinish CHAR(1) NOT NULL,
  role_owndefects CHAR(1) NOT NULL,
  role_otherdefects CHAR(1) NOT NULL,
  role_readallcomments CHAR(1) NOT NULL,
  role_modifygeneralinfo CHAR(1) NOT NULL,
  role_modifychecklist CHAR(1) NOT NULL,
  role_modifyparticipants CHAR(1) NOT NULL,
  role_signature CHAR(1) NOT NULL,
  INDEX role_template_idx (role_template)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE reviewtemplate (
  reviewtemplate_id INT AUTO_INCREMENT PRIMARY KEY,
  reviewtemplate_name VARCHAR(255) NOT NULL,
  reviewtemplate_description VARCHAR(1000),
  reviewtemplate_active CHAR(1) DEFAULT 'Y' NOT NULL,
  reviewtemplate_roleid INT NOT NULL,
  reviewtemplate_rejectreason CHAR(1) DEFAULT 'N' NOT NULL,
  reviewtemplate_remotesystemlinks CHAR(1) DEFAULT 'Y' NOT NULL,
  reviewtemplate_commentsduringrework CHAR(1) DEFAULT 'Y' NOT NULL,
  reviewtemplate_commentsafterdeadline CHAR(1) DEFAULT 'Y' NOT NULL,
  FOREIGN KEY (reviewtemplate_roleid) REFERENCES role (role_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE externallink (
  externallink_id INT AUTO_INCREMENT PRIMARY KEY,
  externallink_title VARCHAR(255) NOT NULL,
  externallink_regex VARCHAR(1000) NOT NULL,
  externallink_casesensitive CHAR(1) DEFAULT 'N' NOT NULL,
  externallink_urlformat VARCHAR(1000) NOT NULL,
  externallink_tooltip VARCHAR(1000),
  externallink_remotesystemid INT DEFAULT 0 NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE reviewtemplatelinks (
  reviewtemplatelinks_templateid INT NOT NULL,
  reviewtemplatelinks_linkid INT NOT NULL,
  PRIMARY KEY (reviewtemplatelinks_templateid, reviewtemplatelinks_linkid),
  FOREIGN KEY (reviewtemplatelinks_templateid) REFERENCES reviewtemplate (reviewtemplate_id) ON DELETE CASCADE,
  FOREIGN KEY (reviewtemplatelinks_linkid) REFERENCES externallink (externallink_id) ON DELETE CASCADE
) ENGINE=InnoDB;
-- The remote systems whose links a review template disables (remotesystemid: a remotesystem_id, without foreign key
-- between the parts of the data model).
CREATE TABLE reviewtemplateremotesystems (
  reviewtemplateremotesystems_templateid INT NOT NULL,
  reviewtemplateremotesystems_remotesystemid INT NOT NULL,
  PRIMARY KEY (reviewtemplateremotesystems_templateid, reviewtemplateremotesystems_remotesystemid),
  FOREIGN KEY (reviewtemplateremotesystems_templateid) REFERENCES reviewtemplate (reviewtemplate_id) ON DELETE CASCADE
) ENGINE=InnoDB;
-- The custom fields a review template selects (kind: ReviewFields, ParticipantFields or DefectFields; fieldid: a
-- metadatadescription_id, without foreign key between the parts of the data model), in order of position.
CREATE TABLE reviewtemplatefields (
  reviewtemplatefields_templateid INT NOT NULL,
  reviewtemplatefields_kind VARCHAR(20) NOT NULL,
  reviewtemplatefields_fieldid INT NOT NULL,
  reviewtemplatefields_position INT NOT NULL,
  PRIMARY KEY (reviewtemplatefields_templateid, reviewtemplatefields_kind, reviewtemplatefields_fieldid),
  FOREIGN KEY (reviewtemplatefields_templateid) REFERENCES reviewtemplate (reviewtemplate_id) ON DELETE CASCADE
) ENGINE=InnoDB;
CREATE TABLE grouptemplates (
  grouptemplates_groupid INT NOT NULL,
  grouptemplates_templateid INT NOT NULL,
  PRIMARY KEY (grouptemplates_groupid, grouptemplates_templateid),
  INDEX grouptemplates_templateid_idx (grouptemplates_templateid),
  FOREIGN KEY (grouptemplates_templateid) REFERENCES reviewtemplate (reviewtemplate_id) ON DELETE CASCADE
) ENGINE=InnoDB;
CREATE TABLE subscription (
  subscription_id INT AUTO_INCREMENT PRIMARY KEY,
  subscription_userid INT NULL,
  subscription_groupid INT NULL,
  subscription_roleid INT NOT NULL,
  subscription_authorid INT NULL,
  subscription_filepattern VARCHAR(1000),
  subscription_templateid INT NULL,
  INDEX subscription_userid_idx (subscription_userid),
  INDEX subscription_groupid_idx (subscription_groupid),
  FOREIGN KEY (subscription_userid) REFERENCES user (user_id) ON DELETE CASCADE,
  FOREIGN KEY (subscription_roleid) REFERENCES role (role_id),
  FOREIGN KEY (subscription_authorid) REFERENCES user (user_id) ON DELETE CASCADE,
  FOREIGN KEY (subscription_templateid) REFERENCES reviewtemplate (reviewtemplate_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- The checklists review templates use (checklistid: a checklist_id).
CREATE TABLE reviewtemplatechecklists (
  reviewtemplatechecklists_id INT AUTO_INCREMENT PRIMARY KEY,
  reviewtemplatechecklists_templateid INT NOT NULL,
  reviewtemplatechecklists_checklistid INT NOT NULL,
  reviewtemplatechecklists_mandatory CHAR(1) DEFAULT 'N' NOT NULL,
  reviewtemplatechecklists_default CHAR(1) DEFAULT 'N' NOT NULL,
  INDEX reviewtemplatechecklists_templateid_idx (reviewtemplatechecklists_templateid),
  INDEX reviewtemplatechecklists_checklistid_idx (reviewtemplatechecklists_checklistid),
  FOREIGN KEY (reviewtemplatechecklists_templateid) REFERENCES reviewtemplate (reviewtemplate_id) ON DELETE CASCADE
) ENGINE=InnoDB;
-- Notification texts the administrator changed (type: a NotificationTemplate.TemplateType name).
CREATE TABLE notificationtemplate (
  notificationtemplate_id INT AUTO_INCREMENT PRIMARY KEY,
  notificationtemplate_type VARCHAR(40) NOT NULL,
  notificationtemplate_title VARCHAR(255) NOT NULL,
  notificationtemplate_message TEXT NOT NULL,
  notificationtemplate_suppressed CHAR(1) DEFAULT 'N' NOT NULL,
  UNIQUE INDEX notificationtemplate_type_idx (notificationtemplate_type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- The administrator's own fun facts of the home page, in the order they were entered.
CREATE TABLE funfact (
  funfact_id INT AUTO_INCREMENT PRIMARY KEY,
  funfact_text VARCHAR(1024) NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- The programs the server runs on its events (sequence: CollabTrigger.Event's number) and their arguments.
CREATE TABLE collabtrigger (
  collabtrigger_sequence INT PRIMARY KEY,
  collabtrigger_executable VARCHAR(1024),
  collabtrigger_arguments VARCHAR(2048)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Version control: the servers the administrator configured (scmsystem: the system's token; options:
-- ScmOptions as properties text; patterna-e map client-reported connection values to them), each
-- system's template, and the servers client tools reported (provider: the system's token).
CREATE TABLE scmconfig (
  scmconfig_id INT AUTO_INCREMENT PRIMARY KEY,
  scmconfig_title VARCHAR(255) NOT NULL,
  scmconfig_scmsystem VARCHAR(50) NOT NULL,
  scmconfig_options LONGTEXT,
  scmconfig_patterna VARCHAR(1000),
  scmconfig_patternb VARCHAR(1000),
  scmconfig_patternc VARCHAR(1000),
  scmconfig_patternd VARCHAR(1000),
  scmconfig_patterne VARCHAR(1000),
  scmconfig_allowattach CHAR(1) DEFAULT 'N' NOT NULL,
  scmconfig_enforceaccess CHAR(1) DEFAULT 'N' NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE scmconfigtemplate (
  scmconfigtemplate_id INT AUTO_INCREMENT PRIMARY KEY,
  scmconfigtemplate_scmsystem VARCHAR(50) NOT NULL,
  scmconfigtemplate_options LONGTEXT,
  scmconfigtemplate_enforceaccess CHAR(1) DEFAULT 'N' NOT NULL,
  UNIQUE INDEX scmconfigtemplate_scmsystem_idx (scmconfigtemplate_scmsystem)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE scm (
  scm_id INT AUTO_INCREMENT PRIMARY KEY,
  scm_provider VARCHAR(50) NOT NULL,
  scm_configa VARCHAR(1000),
  scm_configb VARCHAR(1000),
  scm_configc VARCHAR(1000),
  scm_configd VARCHAR(1000),
  scm_confige VARCHAR(1000),
  scm_scmconfigid INT NULL,
  INDEX scm_provider_idx (scm_provider),
  FOREIGN KEY (scm_scmconfigid) REFERENCES scmconfig (scmconfig_id) ON DELETE SET NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Remote systems (token and type: names of RemoteSystemToken and RemoteSystemType; config: settings as JSON), the
-- users' names on their servers, their links to templates (issue trackers) and to reviews (remote items). The group and
-- review ids have no foreign keys: these tables are dropped after the groups and reviews (see TABLES).
CREATE TABLE remotesystem (
  remotesystem_id INT AUTO_INCREMENT PRIMARY KEY,
  remotesystem_token VARCHAR(50) NOT NULL,
  remotesystem_type VARCHAR(20) NOT NULL,
  remotesystem_title VARCHAR(1000) NOT NULL,
  remotesystem_config LONGTEXT,
  remotesystem_repo VARCHAR(1000) DEFAULT '' NOT NULL,
  remotesystem_active CHAR(1) DEFAULT 'Y' NOT NULL,
  remotesystem_groupid INT NULL,
  remotesystem_webhookstatus VARCHAR(4000),
  INDEX remotesystem_token_idx (remotesystem_token),
  INDEX remotesystem_groupid_idx (remotesystem_groupid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE remoteusermapping (
  remoteusermapping_id INT AUTO_INCREMENT PRIMARY KEY,
  remoteusermapping_userid INT NOT NULL,
  remoteusermapping_server VARCHAR(1000) NOT NULL,
  remoteusermapping_remoteuser VARCHAR(255) NOT NULL,
  INDEX remoteusermapping_userid_idx (remoteusermapping_userid),
  INDEX remoteusermapping_server_idx (remoteusermapping_server(255)),
  FOREIGN KEY (remoteusermapping_userid) REFERENCES user (user_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE remotesystemreviewtemplaterelation (
  remotesystemreviewtemplaterelation_id INT AUTO_INCREMENT PRIMARY KEY,
  remotesystemreviewtemplaterelation_templateid INT NOT NULL,
  remotesystemreviewtemplaterelation_remotesystemid INT NOT NULL,
  remotesystemreviewtemplaterelation_autocreatedefect CHAR(1) DEFAULT 'N' NOT NULL,
  remotesystemreviewtemplaterelation_defaultproject VARCHAR(255),
  INDEX remotesystemreviewtemplaterelation_templateid_idx (remotesystemreviewtemplaterelation_templateid),
  FOREIGN KEY (remotesystemreviewtemplaterelation_remotesystemid) REFERENCES remotesystem (remotesystem_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE remotesystemreviewrelation (
  remotesystemreviewrelation_id INT AUTO_INCREMENT PRIMARY KEY,
  remotesystemreviewrelation_reviewid INT NOT NULL,
  remotesystemreviewrelation_remotesystemid INT NOT NULL,
  remotesystemreviewrelation_remoteid VARCHAR(255) NOT NULL,
  remotesystemreviewrelation_title VARCHAR(4000),
  remotesystemreviewrelation_url VARCHAR(1000),
  remotesystemreviewrelation_status VARCHAR(255),
  INDEX remotesystemreviewrelation_reviewid_idx (remotesystemreviewrelation_reviewid),
  INDEX remotesystemreviewrelation_remotesystemid_idx (remotesystemreviewrelation_remotesystemid),
  FOREIGN KEY (remotesystemreviewrelation_remotesystemid) REFERENCES remotesystem (remotesystem_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Syntax highlighting schemas (guid: the schema's key, which parentguid and innerguid name) and their lexeme
-- patterns (type: name of LexemeType; flags: the java.util.regex.Pattern flags the expression is compiled with).
CREATE TABLE highlightingschema (
  highlightingschema_id INT AUTO_INCREMENT PRIMARY KEY,
  highlightingschema_guid VARCHAR(64) NOT NULL,
  highlightingschema_title VARCHAR(255) NOT NULL,
  highlightingschema_description VARCHAR(255),
  highlightingschema_casesensitive CHAR(1) DEFAULT 'Y' NOT NULL,
  highlightingschema_extensions VARCHAR(1000),
  highlightingschema_keywords TEXT,
  highlightingschema_extrakeywordchars VARCHAR(64),
  highlightingschema_parentguid VARCHAR(64),
  highlightingschema_innerguid VARCHAR(64),
  highlightingschema_overridekeywords CHAR(1) DEFAULT 'N' NOT NULL,
  highlightingschema_overridecommentpatterns CHAR(1) DEFAULT 'N' NOT NULL,
  highlightingschema_overrideconstantpatterns CHAR(1) DEFAULT 'N' NOT NULL,
  highlightingschema_overridefunctionalpatterns CHAR(1) DEFAULT 'N' NOT NULL,
  highlightingschema_overrideinnerpatterns CHAR(1) DEFAULT 'N' NOT NULL,
  highlightingschema_overridekeywordpatterns CHAR(1) DEFAULT 'N' NOT NULL,
  highlightingschema_overridestringpatterns CHAR(1) DEFAULT 'N' NOT NULL,
  UNIQUE INDEX highlightingschema_guid_idx (highlightingschema_guid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE lexemepattern (
  lexemepattern_id INT AUTO_INCREMENT PRIMARY KEY,
  lexemepattern_schemaid INT NOT NULL,
  lexemepattern_type VARCHAR(20) NOT NULL,
  lexemepattern_title VARCHAR(255),
  lexemepattern_description VARCHAR(255),
  lexemepattern_regex VARCHAR(1023),
  lexemepattern_flags INT DEFAULT 0 NOT NULL,
  INDEX lexemepattern_schemaid_idx (lexemepattern_schemaid),
  FOREIGN KEY (lexemepattern_schemaid) REFERENCES highlightingschema (highlightingschema_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- The stored (list) reports: their designs, filters (classname: an IFilter of package report) and category
-- (name of ReportTemplate.Category); and the application state snapshots the usage charts read.
CREATE TABLE reporttemplate (
  reporttemplate_id INT AUTO_INCREMENT PRIMARY KEY,
  reporttemplate_title VARCHAR(255) NOT NULL,
  reporttemplate_description VARCHAR(1000),
  reporttemplate_category VARCHAR(50) NOT NULL,
  reporttemplate_filename VARCHAR(255) NOT NULL,
  reporttemplate_datefiltered CHAR(1) DEFAULT 'N' NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE reportfilter (
  reportfilter_id INT AUTO_INCREMENT PRIMARY KEY,
  reportfilter_templateid INT NOT NULL,
  reportfilter_title VARCHAR(255) NOT NULL,
  reportfilter_parametername VARCHAR(100) NOT NULL,
  reportfilter_classname VARCHAR(255) NOT NULL,
  reportfilter_defaultvalue VARCHAR(255),
  FOREIGN KEY (reportfilter_templateid) REFERENCES reporttemplate (reporttemplate_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE applicationstatelog (
  applicationstatelog_snapshotdate DATETIME NOT NULL,
  applicationstatelog_numusersloggedin INT NOT NULL,
  applicationstatelog_numusersactivepastmonth INT NOT NULL,
  INDEX applicationstatelog_snapshotdate_idx (applicationstatelog_snapshotdate)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
INSERT INTO reporttemplate (reporttemplate_id, reporttemplate_title, reporttemplate_description, reporttemplate_category, reporttemplate_filename, reporttemplate_datefiltered) VALUES (1, 'User List', 'The users with their login, name, e-mail address and last log-in.', 'USERS', 'userlist.rptdesign', 'N');
INSERT INTO reporttemplate (reporttemplate_id, reporttemplate_title, reporttemplate_description, reporttemplate_category, reporttemplate_filename, reporttemplate_datefiltered) VALUES (2, 'Changelists', 'The changelists of the period with the number of reviews each is in.', 'CHANGELISTS', 'changeslist.rptdesign', 'Y');
INSERT INTO reporttemplate (reporttemplate_id, reporttemplate_title, reporttemplate_description, reporttemplate_category, reporttemplate_filename, reporttemplate_datefiltered) VALUES (3, 'Reviews by Changelist', 'The reviews each changelist of the period is in.', 'CHANGELISTS', 'reviewsbychangelist.rptdesign', 'Y');
INSERT INTO reporttemplate (reporttemplate_id, reporttemplate_title, reporttemplate_description, reporttemplate_category, reporttemplate_filename, reporttemplate_datefiltered) VALUES (4, 'Unreviewed Changelists', 'The changelists of the period that are in no review.', 'CHANGELISTS', 'unreviewedchanges.rptdesign', 'Y');
INSERT INTO reportfilter (reportfilter_templateid, reportfilter_title, reportfilter_parametername, reportfilter_classname, reportfilter_defaultvalue) VALUES (1, 'Login contains', 'UserLogin', 'com.welvitro.ccollab.report.FilterLike', '');
INSERT INTO reportfilter (reportfilter_templateid, reportfilter_title, reportfilter_parametername, reportfilter_classname, reportfilter_defaultvalue) VALUES (1, 'Full name contains', 'UserFullname', 'com.welvitro.ccollab.report.FilterLike', '');
INSERT INTO reportfilter (reportfilter_templateid, reportfilter_title, reportfilter_parametername, reportfilter_classname, reportfilter_defaultvalue) VALUES (3, 'Changelist ID', 'ChangelistId', 'com.welvitro.ccollab.report.FilterString', '');
INSERT INTO reportfilter (reportfilter_templateid, reportfilter_title, reportfilter_parametername, reportfilter_classname, reportfilter_defaultvalue) VALUES (3, 'Author contains', 'ChangelistAuthor', 'com.welvitro.ccollab.report.FilterLike', '');
INSERT INTO reportfilter (reportfilter_templateid, reportfilter_title, reportfilter_parametername, reportfilter_classname, reportfilter_defaultvalue) VALUES (4, 'Changelist ID', 'ChangelistId', 'com.welvitro.ccollab.report.FilterString', '');
INSERT INTO reportfilter (reportfilter_templateid, reportfilter_title, reportfilter_parametername, reportfilter_classname, reportfilter_defaultvalue) VALUES (4, 'Author contains', 'ChangelistAuthor', 'com.welvitro.ccollab.report.FilterLike', '');
-- Groups of data model 2 get their ancestry: each group is its own, and each parent is its child's.
INSERT INTO groupancestry (groupancestry_ancestorid, groupancestry_descendantid) SELECT groupdescription_id, groupdescription_id FROM groupdescription;
INSERT INTO groupancestry (groupancestry_ancestorid, groupancestry_descendantid) SELECT groupgroups_parentid, groupgroups_childid FROM groupgroups WHERE groupgroups_parentid <> groupgroups_childid;
-- Review materials: changelists (scmid: the SCM connection, guid: set for local uploads) and their file
-- versions (changetype: ChangeType.getStringCode, filesource: FileSource name, md5: the content in the
-- content store, null until known; localtype: 'N', the reports leave out those of type 'U'); the changelists
-- added to each review (joinreviewchangelist).
CREATE TABLE changelist (
  changelist_id INT AUTO_INCREMENT PRIMARY KEY,
  changelist_scmid INT NOT NULL,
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
  version_scmversionname VARCHAR(255),
  version_changetype VARCHAR(10) NOT NULL,
  version_filesource VARCHAR(20) NOT NULL,
  version_md5 CHAR(32),
  version_localtype CHAR(1) DEFAULT 'N' NOT NULL,
  version_checkindate DATETIME NULL,
  version_uploadeddate DATETIME NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX version_changelistid_idx ON version (version_changelistid);
CREATE INDEX version_md5_idx ON version (version_md5);
CREATE TABLE joinreviewchangelist (
  joinreviewchangelist_reviewid INT NOT NULL,
  joinreviewchangelist_changelistid INT NOT NULL,
  PRIMARY KEY (joinreviewchangelist_reviewid, joinreviewchangelist_changelistid)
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
-- Comments and defects of a conversation, with its review (and for defects its version and location, as the conversation
-- stores it); comment type: CommentType name, publishstate: PublishState.getCode; defect state: DefectState.getCode.
CREATE TABLE comment (
  comment_id INT AUTO_INCREMENT PRIMARY KEY,
  comment_reviewid INT NOT NULL,
  comment_conversationid INT NOT NULL,
  comment_userid INT NOT NULL,
  comment_createdon DATETIME NOT NULL,
  comment_type VARCHAR(40) NOT NULL,
  comment_publishstate CHAR(1) DEFAULT 'S' NOT NULL,
  comment_text LONGTEXT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX comment_conversationid_idx ON comment (comment_conversationid);
CREATE INDEX comment_reviewid_idx ON comment (comment_reviewid);
CREATE TABLE defect (
  defect_id INT AUTO_INCREMENT PRIMARY KEY,
  defect_reviewid INT NOT NULL,
  defect_versionid INT,
  defect_conversationid INT NOT NULL,
  defect_locatortype CHAR(1) NOT NULL,
  defect_linenumber INT DEFAULT 0 NOT NULL,
  defect_userid INT NOT NULL,
  defect_createdon DATETIME NOT NULL,
  defect_state CHAR(1) DEFAULT 'O' NOT NULL,
  defect_text LONGTEXT NOT NULL,
  defect_externalname VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX defect_conversationid_idx ON defect (defect_conversationid);
CREATE INDEX defect_reviewid_idx ON defect (defect_reviewid);
-- Time users spent on reviews (code 'R'): from the start (seconds since 1970) on for durationsecs seconds, the last activity at lastdate.
CREATE TABLE activity (
  activity_id INT AUTO_INCREMENT PRIMARY KEY,
  activity_userid INT NOT NULL,
  activity_reviewid INT NOT NULL,
  activity_code CHAR(1) NOT NULL,
  activity_source VARCHAR(100),
  activity_startsecs BIGINT NOT NULL,
  activity_lastdate DATETIME NOT NULL,
  activity_durationsecs BIGINT DEFAULT 0 NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX activity_startsecs_idx ON activity (activity_startsecs);
CREATE INDEX activity_userid_idx ON activity (activity_userid);
-- Participants: a user in a role of a review (the role id modulo 4 tells the kind of role: 1 moderator, 2 author, 3 reviewer, 0 observer).
CREATE TABLE assignment (
  assignment_id INT AUTO_INCREMENT PRIMARY KEY,
  assignment_reviewid INT NOT NULL,
  assignment_userid INT NOT NULL,
  assignment_roleid INT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX assignment_reviewid_idx ON assignment (assignment_reviewid);
CREATE INDEX assignment_userid_idx ON assignment (assignment_userid);
-- The signature of a participant (SignatureStatus code), which the reports and review_signatures_view read.
ALTER TABLE assignment ADD COLUMN assignment_signaturestatus CHAR(1) DEFAULT 'U' NOT NULL;
-- The version a version is compared with (the file before the change), null for none.
ALTER TABLE version ADD COLUMN version_previousversionid INT;
-- Notifications as they were sent: to a user, a group's review pool (groupid) or the global list (neither);
-- calendar: 'Y' for a calendar invitation.
CREATE TABLE notification (
  notification_id INT AUTO_INCREMENT PRIMARY KEY,
  notification_creationdate DATETIME NOT NULL,
  notification_creatorid INT,
  notification_userid INT,
  notification_groupid INT,
  notification_reviewid INT,
  notification_title VARCHAR(1000),
  notification_bodyplaintext LONGTEXT,
  notification_bodyhtml LONGTEXT,
  notification_url VARCHAR(4000),
  notification_cclist VARCHAR(4000),
  notification_calendar CHAR(1) DEFAULT 'N' NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX notification_userid_idx ON notification (notification_userid);
-- What users did in reviews, recorded when it happened (eventtype: EventType name); for a defect's state change the defect
-- and its new state (DefectState.getCode).
CREATE TABLE reviewevent (
  reviewevent_id INT AUTO_INCREMENT PRIMARY KEY,
  reviewevent_eventtype VARCHAR(40) NOT NULL,
  reviewevent_reviewid INT NOT NULL,
  reviewevent_userid INT NOT NULL,
  reviewevent_defectid INT,
  reviewevent_defectstate CHAR(1),
  reviewevent_timestamp DATETIME NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX reviewevent_reviewid_idx ON reviewevent (reviewevent_reviewid);
-- Custom fields (category: the kind of objects they hold values of, e.g. AdminReviewFields; type: a name of
-- MetaDataDescription.Type; visiblephases/mandatoryphases: bits of phases, see VisiblePhaseItem and
-- MandatoryPhaseItem; modifyrole: a CustomFieldModifyRole number; ordering: a CustomFieldOrderingType name),
-- the items of selection fields, and the values by field, target object (0: the field's default) and user
-- (0: none): texts, long texts, and chosen item ids (one row per item of a multi-selection).
CREATE TABLE metadatadescription (
  metadatadescription_id INT AUTO_INCREMENT PRIMARY KEY,
  metadatadescription_category VARCHAR(100) NOT NULL,
  metadatadescription_title VARCHAR(255) NOT NULL,
  metadatadescription_description VARCHAR(1000),
  metadatadescription_type VARCHAR(20) NOT NULL,
  metadatadescription_minimum INT DEFAULT 0 NOT NULL,
  metadatadescription_maximum INT DEFAULT 0 NOT NULL,
  metadatadescription_validator VARCHAR(1000),
  metadatadescription_sequencenumber INT DEFAULT 0 NOT NULL,
  metadatadescription_active CHAR(1) DEFAULT 'Y' NOT NULL,
  metadatadescription_peruser CHAR(1) DEFAULT 'N' NOT NULL,
  metadatadescription_targettype VARCHAR(100),
  metadatadescription_visiblephases INT DEFAULT 127 NOT NULL,
  metadatadescription_visiblesubphases CHAR(1) DEFAULT 'Y' NOT NULL,
  metadatadescription_mandatoryphases INT DEFAULT 0 NOT NULL,
  metadatadescription_allowrework CHAR(1) DEFAULT 'N' NOT NULL,
  metadatadescription_modifyrole INT,
  metadatadescription_ordering VARCHAR(20) DEFAULT 'NONE' NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX metadatadescription_category_idx ON metadatadescription (metadatadescription_category);
CREATE TABLE metadataselectitem (
  metadataselectitem_id INT AUTO_INCREMENT PRIMARY KEY,
  metadataselectitem_fieldid INT NOT NULL,
  metadataselectitem_title VARCHAR(1024) NOT NULL,
  metadataselectitem_value VARCHAR(1000),
  metadataselectitem_sequencenumber INT DEFAULT 0 NOT NULL,
  metadataselectitem_active CHAR(1) DEFAULT 'Y' NOT NULL,
  FOREIGN KEY (metadataselectitem_fieldid) REFERENCES metadatadescription (metadatadescription_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX metadataselectitem_fieldid_idx ON metadataselectitem (metadataselectitem_fieldid);
CREATE TABLE metadatavaluestring (
  metadatavaluestring_fieldid INT NOT NULL,
  metadatavaluestring_targetid INT NOT NULL,
  metadatavaluestring_userid INT DEFAULT 0 NOT NULL,
  metadatavaluestring_value VARCHAR(1000) NOT NULL,
  FOREIGN KEY (metadatavaluestring_fieldid) REFERENCES metadatadescription (metadatadescription_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX metadatavaluestring_target_idx ON metadatavaluestring (metadatavaluestring_targetid, metadatavaluestring_fieldid);
CREATE TABLE metadatavaluestringbig (
  metadatavaluestringbig_fieldid INT NOT NULL,
  metadatavaluestringbig_targetid INT NOT NULL,
  metadatavaluestringbig_userid INT DEFAULT 0 NOT NULL,
  metadatavaluestringbig_value MEDIUMTEXT NOT NULL,
  FOREIGN KEY (metadatavaluestringbig_fieldid) REFERENCES metadatadescription (metadatadescription_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX metadatavaluestringbig_target_idx ON metadatavaluestringbig (metadatavaluestringbig_targetid, metadatavaluestringbig_fieldid);
CREATE TABLE metadatavalueinteger (
  metadatavalueinteger_fieldid INT NOT NULL,
  metadatavalueinteger_targetid INT NOT NULL,
  metadatavalueinteger_userid INT DEFAULT 0 NOT NULL,
  metadatavalueinteger_value INT NOT NULL,
  FOREIGN KEY (metadatavalueinteger_fieldid) REFERENCES metadatadescription (metadatadescription_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX metadatavalueinteger_target_idx ON metadatavalueinteger (metadatavalueinteger_targetid, metadatavalueinteger_fieldid);
-- Checklists (enabled: offered to review templates), their items in order, and their custom fields
-- (fieldid: a metadatadescription_id of category AdminChecklistFields).
CREATE TABLE checklist (
  checklist_id INT AUTO_INCREMENT PRIMARY KEY,
  checklist_title VARCHAR(255) NOT NULL,
  checklist_description VARCHAR(1000),
  checklist_enabled CHAR(1) DEFAULT 'Y' NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE checklistitem (
  checklistitem_id INT AUTO_INCREMENT PRIMARY KEY,
  checklistitem_checklistid INT NOT NULL,
  checklistitem_name VARCHAR(1024) NOT NULL,
  checklistitem_sequencenumber INT DEFAULT 0 NOT NULL,
  FOREIGN KEY (checklistitem_checklistid) REFERENCES checklist (checklist_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX checklistitem_checklistid_idx ON checklistitem (checklistitem_checklistid);
CREATE TABLE checklistfield (
  checklistfield_checklistid INT NOT NULL,
  checklistfield_fieldid INT NOT NULL,
  PRIMARY KEY (checklistfield_checklistid, checklistfield_fieldid),
  FOREIGN KEY (checklistfield_checklistid) REFERENCES checklist (checklist_id) ON DELETE CASCADE,
  FOREIGN KEY (checklistfield_fieldid) REFERENCES metadatadescription (metadatadescription_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- The log of changes a review's materials were uploaded from, as the clients reported it (position: 0 first).
CREATE TABLE reviewchangelistlog (
  reviewchangelistlog_reviewid INT NOT NULL,
  reviewchangelistlog_position INT NOT NULL,
  reviewchangelistlog_entry VARCHAR(255) NOT NULL,
  PRIMARY KEY (reviewchangelistlog_reviewid, reviewchangelistlog_position)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Review pools and where participants stand: a review pool assignment names the group whose members may take it
-- (poolgroupid) and has no user until one of them takes it; state: an AssignmentState name; waitfor: the ActivityType
-- name of what a participant who finished waits for. role_redact: the comments a role may redact (Role.RedactPrivilege).
ALTER TABLE assignment MODIFY assignment_userid INT NULL;
ALTER TABLE assignment ADD COLUMN assignment_poolgroupid INT;
ALTER TABLE assignment ADD COLUMN assignment_state VARCHAR(32) DEFAULT 'ACTIVE' NOT NULL;
ALTER TABLE assignment ADD COLUMN assignment_waitfor VARCHAR(16);
ALTER TABLE role ADD COLUMN role_redact CHAR(1) DEFAULT 'N' NOT NULL;
-- The checklists added to reviews, as a copy of each of their items in their order (checklistid: a checklist_id; title:
-- the checklist item's when the checklist was added): whether it is checked, and who checked or unchecked it last and
-- when (actorid: a user_id); and each check and uncheck of an item (checked: its state after).
CREATE TABLE reviewchecklistitem (
  reviewchecklistitem_id INT AUTO_INCREMENT PRIMARY KEY,
  reviewchecklistitem_reviewid INT NOT NULL,
  reviewchecklistitem_checklistid INT NOT NULL,
  reviewchecklistitem_title VARCHAR(1024) NOT NULL,
  reviewchecklistitem_checked CHAR(1) DEFAULT 'N' NOT NULL,
  reviewchecklistitem_actorid INT,
  reviewchecklistitem_datemodified DATETIME
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX reviewchecklistitem_reviewid_idx ON reviewchecklistitem (reviewchecklistitem_reviewid);
CREATE TABLE reviewchecklistevent (
  reviewchecklistevent_id INT AUTO_INCREMENT PRIMARY KEY,
  reviewchecklistevent_itemid INT NOT NULL,
  reviewchecklistevent_checked CHAR(1) NOT NULL,
  reviewchecklistevent_actorid INT NOT NULL,
  reviewchecklistevent_datemodified DATETIME NOT NULL,
  FOREIGN KEY (reviewchecklistevent_itemid) REFERENCES reviewchecklistitem (reviewchecklistitem_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX reviewchecklistevent_itemid_idx ON reviewchecklistevent (reviewchecklistevent_itemid);
-- What users are asked to do about reviews beyond the review process (action: a Todo.Action name, e.g. commit the
-- reviewed materials of a completed review; status: a Todo.Status name), with when it was opened and closed.
CREATE TABLE todo (
  todo_id INT AUTO_INCREMENT PRIMARY KEY,
  todo_userid INT NOT NULL,
  todo_reviewid INT,
  todo_action VARCHAR(40) NOT NULL,
  todo_status VARCHAR(20) NOT NULL,
  todo_creationdate DATETIME NOT NULL,
  todo_closeddate DATETIME
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX todo_userid_idx ON todo (todo_userid);
-- Which file versions users opened, and when (the file activity of the review and user detail reports).
CREATE TABLE userversionaction (
  userversionaction_id INT AUTO_INCREMENT PRIMARY KEY,
  userversionaction_userid INT NOT NULL,
  userversionaction_reviewid INT NOT NULL,
  userversionaction_versionid INT NOT NULL,
  userversionaction_actiondate DATETIME NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX userversionaction_versionid_idx ON userversionaction (userversionaction_versionid);
CREATE INDEX userversionaction_userid_idx ON userversionaction (userversionaction_userid);
-- The line counts of a text version (Version.getMetrics): its lines, and the lines added, changed and removed since
-- the previous version (delta: added less removed); the file columns of the review list report sum them.
CREATE TABLE filemetrics (
  filemetrics_versionid INT NOT NULL PRIMARY KEY,
  filemetrics_lines INT NOT NULL,
  filemetrics_linesadded INT NOT NULL,
  filemetrics_linesmodified INT NOT NULL,
  filemetrics_linesremoved INT NOT NULL,
  filemetrics_linesdelta INT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- The versions hidden in a review's materials (versionid: a version_id).
CREATE TABLE hiddenversion (
  hiddenversion_reviewid INT NOT NULL,
  hiddenversion_versionid INT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX hiddenversion_reviewid_idx ON hiddenversion (hiddenversion_reviewid);
-- A review's own upload restriction (Y/N; none: the system's setting reviewUploadRestricted).
ALTER TABLE review ADD COLUMN review_uploadrestricted CHAR(1);
