-- Data model version 3 for MySQL/MariaDB: the tables of the review process, its settings and integrations.
-- The reviews each user worked on lately (User.getRecentReviewIds), with the time of the last work.
CREATE TABLE userrecentreview (
  userrecentreview_userid INT NOT NULL,
  userrecentreview_reviewid INT NOT NULL,
  userrecentreview_date DATETIME NOT NULL,
  PRIMARY KEY (userrecentreview_userid, userrecentreview_reviewid),
  INDEX userrecentreview_reviewid_idx (userrecentreview_reviewid),
  FOREIGN KEY (userrecentreview_userid) REFERENCES user (user_id) ON DELETE CASCADE,
  FOREIGN KEY (userrecentreview_reviewid) REFERENCES review (review_id) ON DELETE CASCADE
) ENGINE=InnoDB;
