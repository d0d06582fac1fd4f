-- Data model version 2 for MySQL and MariaDB: users' names, phone, department, time zone and notification preferences.
ALTER TABLE user ADD COLUMN user_firstname VARCHAR(255);
ALTER TABLE user ADD COLUMN user_lastname VARCHAR(255);
ALTER TABLE user ADD COLUMN user_phone VARCHAR(255);
ALTER TABLE user ADD COLUMN user_department VARCHAR(255);
ALTER TABLE user ADD COLUMN user_timezone VARCHAR(100);
ALTER TABLE user ADD COLUMN user_notificationlevel INT DEFAULT 1 NOT NULL;
ALTER TABLE user ADD COLUMN user_notificationwait INT DEFAULT 0 NOT NULL;
ALTER TABLE user ADD COLUMN user_notificationsendto INT DEFAULT 0 NOT NULL;
ALTER TABLE user ADD COLUMN user_copypreference INT;
