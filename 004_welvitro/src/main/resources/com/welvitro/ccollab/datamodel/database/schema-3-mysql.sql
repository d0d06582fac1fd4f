-- Data model version 3 for MySQL/MariaDB: the tables of the review process, its settings and integrations.
-- The administrator's own fun facts of the home page, in the order they were entered.
CREATE TABLE funfact (
  funfact_id INT AUTO_INCREMENT PRIMARY KEY,
  funfact_text VARCHAR(1024) NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
