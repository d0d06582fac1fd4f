-- Data model version 3 for MySQL/MariaDB: the tables of the review process, its settings and integrations.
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
