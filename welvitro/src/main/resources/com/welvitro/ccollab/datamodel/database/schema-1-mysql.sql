-- Data model version 1 for MySQL and MariaDB. Statements end with ";" at the end of a line.
CREATE TABLE schemaversion (
  schemaversion_version INT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE user (
  user_id INT AUTO_INCREMENT PRIMARY KEY,
  user_login VARCHAR(255) NOT NULL,
  user_name VARCHAR(255),
  user_email VARCHAR(255),
  user_guid VARCHAR(36) NOT NULL,
  user_passwordhash VARCHAR(255),
  user_active CHAR(1) DEFAULT 'Y' NOT NULL,
  user_admin CHAR(1) DEFAULT 'N' NOT NULL,
  user_creationdate DATETIME NOT NULL,
  user_lastlogin DATETIME NULL,
  user_lastlogout DATETIME NULL,
  user_lastactivity DATETIME NULL,
  UNIQUE INDEX user_login_idx (user_login),
  UNIQUE INDEX user_guid_idx (user_guid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;
CREATE TABLE loginticket (
  loginticket_id INT AUTO_INCREMENT PRIMARY KEY,
  loginticket_uid CHAR(32) NOT NULL,
  loginticket_userid INT NOT NULL,
  loginticket_creationdate DATETIME NOT NULL,
  loginticket_ttlsecs BIGINT NOT NULL,
  UNIQUE INDEX loginticket_uid_idx (loginticket_uid),
  INDEX loginticket_userid_idx (loginticket_userid),
  FOREIGN KEY (loginticket_userid) REFERENCES user (user_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE systemglobals (
  systemglobals_key VARCHAR(100) PRIMARY KEY,
  systemglobals_value LONGTEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;
