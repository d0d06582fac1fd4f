-- Data model version 3 for the embedded database (HSQLDB): the tables of the review process, its settings and integrations.
-- The reviews each user worked on lately (User.getRecentReviewIds), with the time of the last work.
CREATE TABLE userrecentreview (
  userrecentreview_userid INTEGER NOT NULL REFERENCES user (user_id) ON DELETE CASCADE,
  userrecentreview_reviewid INTEGER NOT NULL REFERENCES review (review_id) ON DELETE CASCADE,
  userrecentreview_date TIMESTAMP NOT NULL,
  PRIMARY KEY (userrecentreview_userid, userrecentreview_reviewid)
);
CREATE INDEX userrecentreview_reviewid_idx ON userrecentreview (userrecentreview_reviewid);
