-- Data model version 3 for MySQL/MariaDB: the tables of the review process, its settings and integrations.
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
