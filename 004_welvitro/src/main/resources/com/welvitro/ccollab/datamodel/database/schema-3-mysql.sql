-- Data model version 3 for MySQL/MariaDB: the tables of the review process, its settings and integrations.
-- Users' display preferences: the order of a review's files (a VersionOrder name) and what the diff viewer's revision
-- captions show (the sum of DiffViewerCaptionItem bits); NULL: not chosen.
ALTER TABLE user ADD COLUMN user_versionorder VARCHAR(20);
ALTER TABLE user ADD COLUMN user_captionitems INT;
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
