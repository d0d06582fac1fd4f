/*
 * Collects log records for one client session into a temporary file. Server records arrive one at
 * a time through publishServer and client batches through publishClientAndFlush; both get a
 * SERVER. or CLIENT. logger-name prefix and are buffered, and flush sorts the buffer by alignment
 * marker before writing it through the inherited StreamHandler. A shared count caps the records
 * written at maxEntries, after which a single warning record is written and later records are
 * dropped. Binding into an HTTP session ties its lifetime to that session: unbinding, close or
 * finalization clears the buffer and deletes the file.
 */
package com.welvitro.ccollab.rpc;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.welvitro.ccollab.datamodel.client.unversioned.debug.AlignedLogRecord;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class ClientLogHandler extends StreamHandler implements HttpSessionBindingListener {
    private static final Logger LOGGER = Logger.getLogger(ClientLogHandler.class.getName());

    static final int DEFAULT_CLIENT_MAX_ENTRIES = 160000;
    /**
     * Read once per handler from a system property, with DEFAULT_CLIENT_MAX_ENTRIES passed to
     * NumberUtils.parseInteger as the fallback.
     */
    final int maxEntries = NumberUtils.parseInteger(System.getProperty("com.welvitro.web.debug.max.log.entries"), DEFAULT_CLIENT_MAX_ENTRIES);

    /**
     * Set once logWarning has written its warning record, so that warning is written at most once;
     * close does not reset it.
     */
    boolean logWarning = false;
	
    // number of records written out so far - reset when the handler is closed
    long count = 0;
	
    private static final int MAX_BUFFER_SIZE = 1000;
    private static final String CLIENT_PREFIX = "CLIENT.";
    private static final String SERVER_PREFIX = "SERVER.";

    /**
     * Orders records by ascending alignment marker; Collections.sort is stable, so records with
     * equal markers keep the order in which they were buffered.
     */
    private static final Comparator<AlignedLogRecord> COMPARATOR = Ordering.natural().onResultOf(new Function<AlignedLogRecord, Integer>() {
        @Override
        public Integer apply(@Nonnull AlignedLogRecord record) {
            return record.getAlignmentMarker();
        }
    });

    private List<AlignedLogRecord> buffer = Lists.newArrayList();
    private File file;

    private ClientLogHandler(File file, FileOutputStream stream) {
        super(stream, new ClientLogFormatter());
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    @Override
    public synchronized void publish(LogRecord record) {
        // Rejecting plain records forces every record through a path that attaches an alignment
        // marker and a source prefix.
        throw new RuntimeException("Raw publish() not supported - call #publishServer or #publishClientAndFlush");
    }

    synchronized void publishServer(LogRecord record, int alignmentMarker) {
        record.setLoggerName(SERVER_PREFIX + record.getLoggerName());
        internalPublish(new AlignedLogRecord(record, alignmentMarker));
    }

    synchronized void publishClientAndFlush(List<AlignedLogRecord> alignedRecords) {
        // Uses a strict comparison, so a batch is still taken when count equals maxEntries;
        // internalPublish then turns each record away and writes the warning.
        if (count > maxEntries) {
            logWarning();
            return;
        }

        for (AlignedLogRecord alignedRecord : alignedRecords) {
            alignedRecord.getRecord().setLoggerName(CLIENT_PREFIX + alignedRecord.getRecord().getLoggerName());
            internalPublish(alignedRecord);
        }

        flush();
    }

    private synchronized void internalPublish(AlignedLogRecord record) {
        if (count >= maxEntries) {
            logWarning();
            return;
        }

        buffer.add(record);

        // Warns as the buffer reaches 1000 records; the next record makes the size 1001 and
        // triggers a flush, so the buffer is written out at 1001 records.
        if (buffer.size() == MAX_BUFFER_SIZE) {
            LOGGER.warning("Buffer overflow forced flush - log messages may appear out of order");
        }

        if (buffer.size() > MAX_BUFFER_SIZE) {
            // forced flushing when buffer hits max size - protect against consuming too much memory
            flush();
        }

    }

    private synchronized void logWarning() {
        if (!logWarning) {
            String warningMsg = "Log exceeded maximum number of entries: " + maxEntries + ", Stop logging!";
            LOGGER.warning(warningMsg);
            LogRecord warningRecord = new LogRecord(Level.WARNING, warningMsg);
            // Written straight through the inherited publish, bypassing the buffer and the sort;
            // the buffered records are then discarded unwritten.
            AlignedLogRecord record = new AlignedLogRecord(warningRecord, 1);
            super.publish(record.getRecord());
            buffer.clear();
            super.flush();
            logWarning = true;
        }
    }

    @Override
    public synchronized void flush() {
        if (count < maxEntries) {
            Collections.sort(buffer, COMPARATOR);

            final int bufferSize = buffer.size();

            // count grows by the whole buffer before writing, so it can pass maxEntries: with
            // count at 159500 and 1001 buffered records, all 1001 are written and count becomes
            // 160501, after which flush writes nothing.
            count += bufferSize;

            // super.publish() is used because this class's publish() rejects raw records
            for (AlignedLogRecord alignedRecord : buffer) {
                super.publish(alignedRecord.getRecord());
            }

            buffer.clear();

            super.flush();

            LOGGER.finer("Flushed " + bufferSize + " log entries");
        }
    }

    @Override
    public void valueBound(HttpSessionBindingEvent event) {
        LOGGER.fine("Client log handler bound to session: " + event.getSession().getId());
    }

    @Override
    public void valueUnbound(HttpSessionBindingEvent event) {
        LOGGER.fine("Client log handler unbound from session: " + event.getSession().getId());
        cleanup();
    }

    @Override
    protected void finalize() throws Throwable {
        cleanup();
        super.finalize();
    }

    @Override
    public synchronized void close() throws SecurityException {
        super.close();
        count = 0;
        cleanup();
    }

    private synchronized void cleanup() {
        buffer.clear();
        // The file reference is kept only when an existing file could not be deleted; it is
        // cleared when the file is missing or was deleted.
        if (file != null && file.exists() && !FileUtils.deleteQuietly(file)) {
            LOGGER.info("Could not delete client log file '" + file + "'");
        } else {
            file = null;
        }
    }

    public static ClientLogHandler create() {
        ClientLogHandler handler;

        // Both checked exceptions are rethrown unchecked, so create either returns a handler
        // writing to a new temporary file or throws.
        try {
            final File file = PathUtils.createTempFile("client", "log");
            handler = new ClientLogHandler(file, new FileOutputStream(file));
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        //allow everything through to buffer
        handler.setLevel(Level.ALL);

        return handler;
    }

    private static String getEmitter(LogRecord record) {
        if (!Strings.isNullOrEmpty(record.getSourceClassName())) {
            return record.getSourceClassName();
        }
        // too late - record logger name is prefixed
        return record.getLoggerName();
    }

    private static class ClientLogFormatter extends Formatter {
        private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS");

        /**
         * One Date per formatter is reset to each record's time rather than allocating a new one
         * per record.
         */
        private final Date date = new Date();

        @Override
        public String format(LogRecord record) {
            // Builds the timestamp and emitter on one line, then the level and formatted message
            // on the next, followed by the stack trace when the record carries a throwable.
            StringBuilder builder = new StringBuilder();
            date.setTime(record.getMillis());
            builder.append(DATE_FORMAT.format(date));
            builder.append(" ");
            builder.append(getEmitter(record));
            builder.append(SystemUtils.LINE_SEPARATOR);
            final String message = formatMessage(record);
            builder.append(record.getLevel().getName());
            builder.append(": ");
            builder.append(message);
            builder.append(SystemUtils.LINE_SEPARATOR);
            if (record.getThrown() != null) {
                builder.append(Throwables.getStackTraceAsString(record.getThrown()));
            }
            return builder.toString();
        }
    }

}
