/*
 * Builds notification emails, either plain text with a link or an iCalendar invite, and delivers
 * them through Mailer, either at once or through an in-memory FIFO queue that one background
 * thread drains. sendNotification calls createMessage to resolve recipients, sender, copies and
 * body, then either sends on the caller's thread or calls enqueueMessage. run loops on
 * dequeueMessage and retries a message while the mail server times out or refuses connections. The
 * queue object is the lock for the queue, the thread reference and the backlog counters, while the
 * running flag uses the instance monitor. Queued messages are only sent after start, and shutdown
 * stops the loop by clearing the flag and interrupting the thread.
 */
package com.welvitro.notification;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.welvitro.ccollab.EmailBean;
import com.welvitro.ccollab.Mailer;
import com.welvitro.ccollab.datamodel.INotifier;
import com.welvitro.ccollab.datamodel.IReviewSettings;
import com.welvitro.ccollab.datamodel.Notification;
import com.welvitro.ccollab.datamodel.NotificationICal;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.util.NumberUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Method;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;
import net.fortuna.ical4j.util.CompatibilityHints;
import net.fortuna.ical4j.util.UidGenerator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a singleton that works in conjunction with the Mailer to provide a queue of notifications
 * to be sent via email and a thread to process that queue.
 */
public final class EmailNotifier implements INotifier, Runnable {
    private static final Log LOG = LogFactory.getLog(EmailNotifier.class);
    /**
     * Eagerly created single instance; the package-private constructor keeps other code outside
     * the package on this one queue and thread.
     */
    private static final EmailNotifier INSTANCE = new EmailNotifier();

    /**
     * Total time, measured from the first failed send, that one message may keep being retried
     * before the whole queue is dropped. Read from a system property, with 3600000 ms (one hour)
     * passed to the parser as the fallback.
     */
    static final long MAX_RETRY_TIMEOUT_MILLIS =
            NumberUtils.parseLong(System.getProperty("com.welvitro.ccollab.notification." +
                                                             "max.retry.timeout"), 3600000L);
    /**
     * Pause between retries of one message, from the property ending in "max.retry.interval", with
     * 300000 ms (five minutes) as the fallback.
     */
    static final long RETRY_INTERVAL_MILLIS =
            NumberUtils.parseLong(System.getProperty("com.welvitro.ccollab.notification." +
                                                             "max.retry.interval"), 300000L);

    /**
     * Together with the next two constants this drives checkQueueSize: warnings start at 200
     * queued messages, repeat at multiples of 25, and 0 means no backlog is being tracked.
     */
    static final int EMAIL_BACKLOG_WARNING_THRESHOLD = 200;
    static final int EMAIL_BACKLOG_THRESHOLD_INTERVAL = 25;
    static final int EMAIL_BACKLOG_SAFE_INDICATOR = 0;

    /**
     * Serves both as the message store and as the monitor for wait/notifyAll. Every read or change
     * of it, and of the backlog counters below, happens while holding its lock.
     */
    LinkedList<EmailBean> queue = new LinkedList<EmailBean>();
    private Thread processingThread;
    /**
     * Guarded by the instance monitor through isRunning/setRunning, not by the queue lock, so the
     * worker thread can read it without holding the queue.
     */
    private boolean running = false;

    /**
     * Size reported by the last backlog log line, or EMAIL_BACKLOG_SAFE_INDICATOR once the backlog
     * has fallen back below the warning zone.
     */
    int lastLoggedBacklog = EMAIL_BACKLOG_SAFE_INDICATOR;
    /**
     * Counts every message ever enqueued and is never decremented, so log lines show cumulative
     * traffic rather than what is currently queued.
     */
    int totalQueuedMessages = 0;
    int backlogIncreasingWarnings = 0;

    EmailNotifier() {
    }

    public static EmailNotifier getInstance() {
        return INSTANCE;
    }

    /**
     * Starts a new worker only if none exists or the previous one has died, so repeated calls do
     * not create a second consumer. Locking on queue keeps two concurrent callers from both
     * starting a thread.
     */
    public void start() {
        synchronized (queue) {
            if (processingThread == null || !processingThread.isAlive()) {
                setRunning(true);
                processingThread = new Thread(this, "Notification-Processor");
                processingThread.start();
            }
        }
    }

    /**
     * Clearing the flag first makes the worker's loop condition false. The interrupt then wakes it
     * from queue.wait() or a retry sleep, and it leaves through the InterruptedException branch of
     * run.
     */
    public void shutdown() {
        synchronized (queue) {
            LOG.info("Email notification processing shut down.");
            setRunning(false);
            if (processingThread != null) {
                processingThread.interrupt();
            }
        }
    }

    private synchronized boolean isRunning() {
        return running;
    }

    private synchronized void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * When waitForSend is true the mail is sent on the caller's thread with no retry. Otherwise it
     * is queued and only goes out once start has run. A MessagingException from building or
     * sending is logged and not rethrown, and a null message (no recipients) is silently skipped.
     */
    public void sendNotification(Notification notification, boolean waitForSend) {
        if (notification.getEngine().getSystemGlobals().isEmailEnabled()) {
            try {
                EmailBean msg = createMessage(notification);
                if (msg != null) {
                    if (waitForSend) {
                        Mailer.sendEmail(msg);
                    } else {
                        enqueueMessage(msg);
                    }
                }
            } catch (MessagingException me) {
                LOG.warn("Exception occurred sending notification.", me);
            }
        } else {
            if (LOG.isDebugEnabled())
                LOG.debug("Email notification disabled.  Notification not sent to "
                                  + notification.getUser() + " '" + notification.getTitle() + "'.");
        }
    }

    /**
     * Picks one of three link captions: planning, other review phases, or a notification with no
     * review.
     */
    private static String getUrlHeading(Notification notification) {
        if (notification.getReview() != null) {
            return (notification.getReview().getPhase() == Phase.PLANNING)
                    ? "Select this link to display the Review Planning screen:"
                    : "Select this link to display or participate in the review:";
        } else {
            return "Select this link to go to the Collaborator home page:";
        }
    }

    /**
     * Returns null when there is nothing to send: a null notification, a group whose eligible
     * members are all filtered out, or a blank global list. Recipients come from exactly one
     * source, chosen in this order: the single user, then the group, then the system-wide
     * notification list.
     */
    EmailBean createMessage(Notification notification) throws MessagingException {
        if (notification == null)
            return null;

        User creator = notification.getCreator();

        Review review = notification.getReview();
        SystemGlobals systemGlobals;
        // Settings come from the review's engine when a review exists, else from the
        // notification's own engine.
        if (review != null) {
            systemGlobals = review.getEngine().getSystemGlobals();
        } else {
            systemGlobals = notification.getEngine().getSystemGlobals();
        }

        ArrayList<String> toAddresses = new ArrayList<String>();

        String toName;
        if (null != notification.getUser()) {
            // Notify the recipient of the changes
            toAddresses.add(notification.getUser().getEmail());
            toName = notification.getUser().getDisplayName();
        } else if (null != notification.getGroup()) {
            // Group members are skipped if they are the creator, have a blank email, are disabled,
            // or already hold an assignment in the review. Example: a pool of three where one is
            // the creator and one is already assigned yields a single address.
            List<User> groupUsers = notification.getEngine().usersCanTakeReviewPool(notification.getGroup());
            if (groupUsers.isEmpty()) {
                return null;
            }
            for (User user : groupUsers) {
                if (!user.equals(creator)
                        && !StringUtils.isBlank(user.getEmail())
                        && user.isEnabled()) {
                    if (review == null) {
                        toAddresses.add(user.getEmail());
                    } else if (review.getAssignmentForUser(user) == null) {
                        toAddresses.add(user.getEmail());
                    }
                }
            }
            if (toAddresses.isEmpty()) {
                return null;
            }
            toName = notification.getGroup().getDisplayName();
        } else {
            // Notify the global list
            // Get the global notification list
            String globalNotificationEmailList = ((IReviewSettings) systemGlobals).getNotificationEmailList();
            if (StringUtils.isBlank(globalNotificationEmailList))
                return null;

            // The whole configured list is passed as one entry; with no display name the recipient
            // name stays null.
            toAddresses.add(globalNotificationEmailList);
            toName = null;
        }
        // Only the user branch can reach this check with an empty list untested; it adds the
        // user's email as is, so this mainly guards that path.
        if (toAddresses.isEmpty()) {
            return null;
        }

        String fromAddress;
        String fromName;

        // Determine from information.
        fromAddress = ((IReviewSettings) systemGlobals).getDefaultFromAddress();
        fromName = Product.current.getProductName();
        if (((IReviewSettings) systemGlobals).getSendEmailFromUser() && creator != null) {
            String creatorEmailAddress = creator.getEmail();
            if (!StringUtils.isBlank(creatorEmailAddress)) {
                fromAddress = creatorEmailAddress;
            }
            String creatorName = creator.getDisplayName();
            if (!StringUtils.isBlank(creatorName)) {
                fromName = creatorName;
            }
        }

        // Determine cc-listing.
        ArrayList<String> ccAddresses = new ArrayList<String>();
        // The creator is copied only on a review they author, when they asked for copies and are
        // not already a direct recipient.
        if (creator != null
                && review != null
                && review.getAuthors().contains(creator)
                && creator.getCopyPreference() == User.CopyType.DESIRED) {
            // Copy the creator, too.
            String emailAddress = creator.getEmail();
            if (!StringUtils.isBlank(emailAddress) && !toAddresses.contains(emailAddress)) {
                ccAddresses.add(creator.getEmail());
            }
        }
        if (notification.getCcList() != null) {
            // Copy additional addresses

            for (String email : notification.getCcList().split(";")) {
                if (!email.trim().isEmpty()) {
                    ccAddresses.add(email.trim());
                }
            }
        }

        String subject = notification.getTitle();
        String message;
        // Calendar notifications carry JSON event data in the plain-text body, so they go through
        // the iCalendar builder. Its IOException is wrapped so callers only handle
        // MessagingException.
        if (notification.isCalendar()) {
            try {
                message = computeICalEvent(notification, creator, subject);
            } catch (IOException e) {
                throw new MessagingException(e.getMessage(), e);
            }
        } else {
            // Body text
            message = computeMessageWithLink(notification, notification.getBodyPlainText());
        }

        return com.welvitro.ccollab.Mailer
                .createEmailBean(notification.getEngine(),
                                 fromAddress,
                                 fromName,
                                 toAddresses.toArray(new String[toAddresses.size()]),
                                 toName,
                                 ccAddresses.toArray(new String[ccAddresses.size()]),
                                 null,
                                 subject,
                                 message, notification.isCalendar());
    }

    /**
     * Layout: body, blank line, link caption, URL in angle brackets, blank line, then a "---"
     * footer naming the product.
     */
    private String computeMessageWithLink(Notification notification, String body) {
        return body
                + "\n\n"
                + getUrlHeading(notification)
                + "\n<" + notification.getUrl() + ">\n\n"
                + "---\nThis email is an automatic notification sent by " + Product.current
                .getProductName() + ".";
    }

    /**
     * Expects the plain-text body to be JSON for NotificationICal and a non-null creator, since
     * the event's time zone is taken from the creator. The HTML body with the link appended
     * becomes the event description.
     */
    private String computeICalEvent(Notification notification,
                                    User creator,
                                    String subject) throws IOException {
        NotificationICal notifConfig =
                new ObjectMapper().readValue(notification.getBodyPlainText(),
                                             NotificationICal.class);
        TimeZoneRegistry registry = TimeZoneRegistryFactory.getInstance().createRegistry();
        TimeZone timezone = registry.getTimeZone(creator.getTimeZone().getID());
        VTimeZone tz = timezone.getVTimeZone();

        CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_OUTLOOK_COMPATIBILITY, true);
        VEvent event;
        // Without an end date the event uses a date-only value, so it is an all-day event; with
        // one, both ends are full date-times.
        if (notifConfig.getEndDate() == null) {
            event = new VEvent(new Date(notifConfig.getStartDate().getTime()), subject);
        } else {
            event = new VEvent(new DateTime(notifConfig.getStartDate().getTime()),
                               new DateTime(notifConfig.getEndDate().getTime()), subject);
        }
        event.getProperties().add(net.fortuna.ical4j.model.property.Method.REQUEST);
        event.getProperties().add(tz.getTimeZoneId());
        event.getProperties().add(new Location(notifConfig.getLocation()));
        event.getProperties().add(new Description(computeMessageWithLink(notification, notification.getBodyHtml())));
        // A fresh UID is generated for every message.
        UidGenerator ug = new UidGenerator("uidGen");
        Uid uid = ug.generateUid();
        event.getProperties().add(uid);
        // A setting decides whether the creator appears as organizer or only as an attendee, and a
        // creator without an email is left out.
        if (!Strings.isNullOrEmpty(creator.getEmail())) {
            if (notification.getEngine().getSystemGlobals().getUseCalOrganizer()) {
                event.getProperties().add(new Organizer(URI.create("mailto:" + creator.getEmail())));
            } else {
                event.getProperties().add(new Attendee(URI.create("mailto:" + creator.getEmail())));
            }
        }
        // Invitees are loaded by id; ids that load no user, or users without an email, are
        // skipped. Copy addresses from the JSON are added trimmed without any further check.
        for (Integer userId : notifConfig.getUserIds()) {
            User user = notification.getEngine().loadEngineObjectById(User.class, userId);
            if (user != null && !Strings.isNullOrEmpty(user.getEmail())) {
                event.getProperties().add(new Attendee(URI.create("mailto:" + user.getEmail())));
            }
        }
        for (String email : notifConfig.getCcList()) {
            event.getProperties().add(new Attendee(URI.create("mailto:" + email.trim())));
        }
        // The calendar and the event both carry METHOD:REQUEST, and the creator's VTIMEZONE is
        // embedded so the times can be resolved by the receiving client.
        Calendar calendar = new Calendar();
        calendar.getProperties().add(
                new ProdId("-//Microsoft Corporation//Outlook 9.0 MIMEDIR//EN"));
        calendar.getProperties().add(Version.VERSION_2_0);
        calendar.getProperties().add(CalScale.GREGORIAN);
        calendar.getProperties().add(net.fortuna.ical4j.model.property.Method.REQUEST);
        calendar.getComponents().add(tz);
        calendar.getComponents().add(event);
        return calendar.toString();
    }

    /**
     * A malformed email becomes a MessagingException that names the user. The display name, or the
     * login when the name is blank, is set as the personal part, and an encoding failure just
     * leaves the name off.
     */
    private static InternetAddress createAddress(User user) throws MessagingException {
        InternetAddress toAddress;
        try {
            toAddress = new InternetAddress(user.getEmail());
        } catch (AddressException e) {
            throw new MessagingException("Illegal address: \"" + user + "\"");
        }

        // Try to set persona, but it is not critical
        String name = user.getDisplayName(), login = user.getLogin();
        if (!StringUtils.isBlank(name)) {
            try {
                toAddress.setPersonal(name.trim());
            } catch (UnsupportedEncodingException e) {
                // Do not set name
            }
        } else if (!StringUtils.isBlank(login)) {
            try {
                toAddress.setPersonal(login.trim());
            } catch (UnsupportedEncodingException e) {
                // Do not set name
            }
        }
        return toAddress;
    }

    /**
     * The backlog check runs under the same lock as the add, so the size it sees includes this
     * message. notifyAll wakes a worker blocked in dequeueMessage.
     */
    void enqueueMessage(EmailBean message) {
        synchronized (queue) {
            queue.addLast(message);
            totalQueuedMessages++;
            checkQueueSize();
            queue.notifyAll();
        }
    }

    /**
     * Blocks while the queue is empty and the notifier is running. If shutdown empties the flag
     * while the queue is empty, removeFirst throws NoSuchElementException, which run logs before
     * its loop sees the cleared flag.
     */
    EmailBean dequeueMessage() throws InterruptedException {
        synchronized (queue) {
            while (queue.size() == 0 && isRunning()) {
                queue.wait();
            }
            EmailBean result = queue.removeFirst();
            checkQueueSize();
            return result;
        }
    }

    void clearQueue() {
        synchronized (queue) {
            queue.clear();
        }
    }

    /**
     * Must be called while holding the queue lock, as both callers do. Example: growth to 200 logs
     * "increasing" and records 200, 225 logs again, a drop back to 200 logs "decreasing", and
     * reaching 175 logs the safe-zone message and resets to 0. Sizes from 176 to 199 log nothing.
     */
    void checkQueueSize() {
        int queueSize = queue.size();

        if (queueSize >= EMAIL_BACKLOG_WARNING_THRESHOLD) {
            // Email backlog threshold exceeded...

            if ((queueSize % EMAIL_BACKLOG_THRESHOLD_INTERVAL) == 0) {
                // Log a warning indicating the size of the backlog whenever the backlog is
                // a multiple of EMAIL_BACKLOG_THRESHOLD_INTERVAL - This could be full of excessive
                // logging depending on the threshold and interval... but since we're dealing with
                // excessive traffic in the first place, these should happen infrequently.

                if (queueSize > lastLoggedBacklog) {
                    //continually increasing...
                    LOG.warn("Email queue backlog is increasing.  Current backlog: "
                                     + queueSize + " messages.  "
                                     + "Total messages processed or enqueued: "
                                     + totalQueuedMessages + " messages.");

                    lastLoggedBacklog = queueSize;
                    backlogIncreasingWarnings += 1;
                } else if (queueSize < lastLoggedBacklog) {
                    LOG.warn(
                            "Email backlog exceeds threshold, but is decreasing.  Current backlog: "
                                    + queueSize + " messages.  "
                                    + "Total messages processed or enqueued: "
                                    + totalQueuedMessages + " messages.");

                    lastLoggedBacklog = queueSize;
                }
            }
        } else if (lastLoggedBacklog > EMAIL_BACKLOG_SAFE_INDICATOR && queueSize <= 175) {
            LOG.info("Email backlog decreasing into safe zone.  Current backlog: "
                             + queueSize + " messages.  Total messages "
                             + "processed or enqueued: " + totalQueuedMessages
                             + " messages.");
            lastLoggedBacklog = EMAIL_BACKLOG_SAFE_INDICATOR;
        }

    }

    /**
     * Each message is tried until it is sent, fails for a non-retryable reason, or has been
     * retried past MAX_RETRY_TIMEOUT_MILLIS. Only a MessagingException caused by a socket timeout
     * or a refused connection is retried.
     */
    @Override
    public void run() {
        while (isRunning()) {
            try {
                EmailBean message = dequeueMessage();
                boolean retry;
                long retryStartTime = 0;
                long timeSpentRetrying = 0;

                do {
                    retry = false;

                    try {
                        Mailer.sendEmail(message);
                    } catch (SendFailedException sfe) {
                        // Partial delivery failures are logged by address and not retried.
                        Address[] failedAddresses = sfe.getInvalidAddresses();
                        if (failedAddresses != null) {
                            LOG.warn("Could not deliver email to the following invalid address(es): "
                                             + StringUtils.join(failedAddresses, ", ") + " : " + sfe.getMessage());
                        }
                        failedAddresses = sfe.getValidUnsentAddresses();
                        if (failedAddresses != null) {
                            LOG.warn("Could not deliver email to the following address(es): "
                                             + StringUtils.join(failedAddresses, ", ") + " : " + sfe.getMessage());
                        }
                    } catch (MessagingException me) {
                        Throwable cause = me.getCause();
                        if ((cause instanceof SocketTimeoutException)
                                || (cause instanceof ConnectException)) {
                            LOG.warn("Exception occurred sending notification. Retrying in "
                                             + RETRY_INTERVAL_MILLIS + " milliseconds.", me);

                            // We want to allow a maximum amount of time for this message to be
                            // retried before discarding all queued messages.
                            if (retryStartTime == 0) {
                                retryStartTime = System.currentTimeMillis();
                            }

                            // The elapsed time is measured after the sleep. With the defaults each
                            // failed try adds a little over 300000 ms, so a message is given up
                            // after roughly an hour, around its twelfth retry.
                            Thread.sleep(RETRY_INTERVAL_MILLIS);
                            timeSpentRetrying = System.currentTimeMillis() - retryStartTime;
                            retry = true;
                        } else {
                            LOG.warn("Exception occurred sending notification. No message will be "
                                             + "sent.", me);
                        }
                        // There was an error with a mail being sent. Make sure the root cause of
                        // the error is reported.
                        ByteArrayOutputStream errorStream = new ByteArrayOutputStream();
                        PrintStream errorPrinter = new PrintStream(errorStream, false,
                                                                   StandardCharsets.UTF_8
                                                                           .displayName());
                        me.printStackTrace(errorPrinter);
                        errorPrinter.flush();
                        LOG.warn(errorStream.toString(StandardCharsets.UTF_8.displayName()));
                    } catch (Throwable th) {
                        LOG.warn("Exception occurred sending notification. No message will be sent.",
                                 th);
                    }
                } while (retry && timeSpentRetrying <= MAX_RETRY_TIMEOUT_MILLIS);

                // Giving up on one message also clears everything queued behind it, since the
                // server is treated as down. The abandoned message itself was already removed by
                // dequeueMessage.
                if (retry && timeSpentRetrying > MAX_RETRY_TIMEOUT_MILLIS) {
                    String address;
                    // With several recipients the recipient name is logged; with one, its address
                    // is logged.
                    if (message.getRecipientAddresses().length > 1) {
                        // use the name
                        address = message.getRecipientName();
                    } else {
                        address = message.getRecipientAddresses()[0];
                    }

                    LOG.warn("Notification could not be delivered to " + address + " within "
                                     + (timeSpentRetrying / 60000) + " minutes.");
                    LOG.warn("Mail server is unavailable for notifications. Dropping all "
                                     + "currently queued notifications.");
                    clearQueue();
                }

            } catch (InterruptedException ie) {
                LOG.warn("Email notifier thread interrupted.  Exiting.");
                Thread.currentThread().interrupt();
                break;
            } catch (Throwable th) {
                LOG.warn("Exception occurred dequeing notification.", th);
            }
        }
    }
}
