-- Data model version 3 for MySQL/MariaDB: the tables of the review process, its settings and integrations.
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
