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
