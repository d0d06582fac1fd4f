-- Data model version 3 for MySQL/MariaDB: the tables of the review process, its settings and integrations.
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
