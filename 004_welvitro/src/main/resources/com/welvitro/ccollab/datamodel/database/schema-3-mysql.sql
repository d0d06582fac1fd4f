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
