/*
 * Central unit of work over the server's relational data model. It hands out one object per id
 * through identity maps (users, groups, reviews, remote systems, content objects, and a per-class
 * map for roles, templates, links, subscriptions and similar), so finders return cached instances
 * before building new ones from rows. Saves are queued in unsaved and written on saveAll or
 * close(true), unless save-immediate mode or an immediate save writes at once, after which the
 * object joins the maps. Many relation tables (memberships, ancestry, checklist items, links) are
 * written directly with SQL, and group parent relations are cached per back-end and shared across
 * engines.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.welvitro.ccollab.datamodel.client.unversioned.DatabaseDialectType;
import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;
import com.welvitro.ccollab.datamodel.themes.WebUIThemesManager;
import com.welvitro.collections.Pair;
import com.welvitro.database.CriteriaFilter;
import com.welvitro.filetypes.ParseLinesCache;
import com.welvitro.linecount.ITextLinesCounter;
import com.welvitro.util.UtcDateUtils;
import com.welvitro.utils.Hashing;
import com.welvitro.beans.ScmOptions;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmSystem;
import com.welvitro.highlighting.IHighlightingSchemasManager;

/**
 * One unit of work on the server's data, used by one thread at a time: it loads the data model's
 * objects (one instance per id), saves them (at once in save-immediate mode, else on saveAll or
 * a successful close) and finds them. Build one with Engine.Builder.
 */
public class Engine
{
    /** How a true flag is stored. */
    public static final Character CHAR_Y = 'Y';
    /** How a false flag is stored. */
    public static final Character CHAR_N = 'N';
    /** The earliest date the data model stores. */
    public static final Date MIN_DATABASE_DATE = UtcDateUtils.UTC( 1900, Calendar.JANUARY, 1 );

    /** Which review templates a listing includes. */
    public enum ReviewTemplateActiveState
    {
        /**
         * Selects templates whose active column holds CHAR_Y; onlyDisable selects those holding
         * CHAR_N (see getReviewTemplatesList).
         */
        onlyActive,
        onlyDisable
    }

    /**
     * Assembles an engine from its back-end and services.
     */
    public static final class Builder
    {
        /**
         * The required services, fixed by the constructor; the optional notifier and document and
         * spreadsheet providers below stay null unless their setters run.
         */
        private final DatabaseEngineImplementation impl;
        private final ILargeObjectStore largeObjectStore;
        private final ITextLinesCounter textLinesCounter;
        private final ParseLinesCache parseLinesCache;

        public Builder( DatabaseEngineImplementation impl, ILargeObjectStore largeObjectStore, ITextLinesCounter textLinesCounter,
                        ParseLinesCache parseLinesCache )
        {
            this.impl = impl;
            this.largeObjectStore = largeObjectStore;
            this.textLinesCounter = textLinesCounter;
            this.parseLinesCache = parseLinesCache;
        }

        /**
         * Every call yields a new engine with empty caches and an empty save queue over the same
         * back-end and services; setters called on the builder afterwards don't reach engines
         * already built.
         */
        public Engine getEngine()
        {
            return new Engine( this );
        }

        /**
         * Optional: an engine built without a notifier still saves notifications in
         * notificationSend but hands them to no one.
         */
        private INotifier notifier;
        private com.welvitro.ccollab.binary.DocumentProvider documentProvider;
        private com.welvitro.ccollab.binary.SpreadsheetProvider spreadsheetProvider;

        /** The notifier that delivers the engine's notifications. */
        public Builder setNotifier( INotifier notifier )
        {
            // Each setter returns the builder so the calls can be chained before getEngine.
            this.notifier = notifier;
            return this;
        }

        public Builder setDocumentProvider( com.welvitro.ccollab.binary.DocumentProvider documentProvider )
        {
            this.documentProvider = documentProvider;
            return this;
        }

        public Builder setSpreadsheetProvider( com.welvitro.ccollab.binary.SpreadsheetProvider spreadsheetProvider )
        {
            this.spreadsheetProvider = spreadsheetProvider;
            return this;
        }
    }

    /**
     * Copied once from the builder and never replaced for the engine's life.
     */
    private final DatabaseEngineImplementation impl;
    private final ILargeObjectStore largeObjectStore;
    private final ITextLinesCounter textLinesCounter;
    private final ParseLinesCache parseLinesCache;

    /**
     * False until setSaveImmediateMode(true); while false, a save without the immediate flag only
     * queues the object.
     */
    private boolean saveImmediateMode;
    /**
     * Objects saved but not written yet; the LinkedHashSet keeps the order of first save and holds
     * each object once however often it is saved.
     */
    private final Set<EngineObjectBase> unsaved = new LinkedHashSet<EngineObjectBase>();
    /**
     * Identity maps from id to the single instance this engine hands out; finders look here before
     * building from a row, so repeated lookups return the same object with its unsaved changes.
     */
    private final Map<Integer, User> users = new HashMap<Integer, User>();
    private final Map<Integer, GroupDescription> groups = new HashMap<Integer, GroupDescription>();
    private final Map<Integer, Review> reviews = new HashMap<Integer, Review>();
    /**
     * Loaded on first use by getSystemGlobals; purgeCaches and upgradeDataStore set it back to
     * null so the next use reads the settings again.
     */
    private SystemGlobals systemGlobals;
    private WebUIThemesManager webUIThemesManager;
    /**
     * Only setExternalUrl fills it; nothing in the engine derives it.
     */
    private String externalUrl;

    private Engine( Builder builder )
    {
        // The builder's optional fields may be null here, in which case the matching getters
        // return null.
        this.impl = builder.impl;
        this.largeObjectStore = builder.largeObjectStore;
        this.textLinesCounter = builder.textLinesCounter;
        this.parseLinesCache = builder.parseLinesCache;
        this.notifier = builder.notifier;
        this.documentProvider = builder.documentProvider;
        this.spreadsheetProvider = builder.spreadsheetProvider;
    }

    /** The back-end, which also manages the data model's tables (IEngineImplementationDataStore). */
    public DatabaseEngineImplementation getImpl()
    {
        // Returns the same object as getImplData.
        return impl;
    }

    /** The database back-end. */
    public DatabaseEngineImplementation getImplData()
    {
        return impl;
    }

    public ILargeObjectStore getLargeObjectStore()
    {
        return largeObjectStore;
    }

    /**
     * Every statement is prepared on the connection the back-end returns at that moment; close
     * passes the closing on to the back-end.
     */
    private Connection connection()
    {
        return impl.getConnection();
    }

    /**
     * Wraps a JDBC failure in the unchecked DataModelException with the cause kept; e.g. what =
     * "Could not count the users" gives that text, a colon and the driver's own message.
     */
    private static DataModelException failure( String what, SQLException e )
    {
        return new DataModelException( what + ": " + e.getMessage(), e );
    }

    // ---------------------------------------------------------------- data model life cycle

    public DatabaseCondition getDatabaseCondition()
    {
        try
        {
            // SQL failures of the check surface as DataModelException, so callers handle a single
            // unchecked type.
            return impl.getDatabaseCondition();
        }
        catch ( SQLException e )
        {
            throw failure( "Could not check the database", e );
        }
    }

    /**
     * Creates or upgrades the data model's tables ("initdb"); destroy drops all the server's data
     * first. Objects loaded before are forgotten. A data model created anew gets the system user:
     * an administrator with the configured login (CollabConfig, "admin" by default) and the login
     * as password, to be changed at the first log-in. A data model without roles gets the standard
     * role template and the Default review template, which uses it.
     */
    public void upgradeDataStore( boolean destroy )
    {
        // Decided before the upgrade runs: afterwards the tables exist, so the condition could no
        // longer read NOT_INITIALIZED and a new data model would never get its system user.
        final boolean created;
        try
        {
            created = destroy || impl.getDatabaseCondition() == DatabaseCondition.NOT_INITIALIZED;
            impl.upgradeDataStore( destroy );
        }
        catch ( SQLException e )
        {
            throw failure( "Could not set up the database", e );
        }
        // The upgrade may have dropped or rewritten rows, so every queued save and cached instance
        // is discarded instead of being written over the new tables; this matches
        // purgeCaches(false).
        unsaved.clear();
        users.clear();
        groups.clear();
        reviews.clear();
        loadedObjects.clear();
        contentObjects.clear();
        remoteSystems.clear();
        systemGlobals = null;
        webUIThemesManager = null;
        // Both tests are needed: destroy or an empty database marks a new data model, and
        // userGetSystem avoids making a second account when the configured administrator already
        // exists.
        if ( created && userGetSystem() == null )
        {
            final String login = CollabConfig.instance.getSystemAdministrator();
            final User system = userCreate( login );
            system.setIsAdministrator( true );
            system.setPasswordPlainText( login );
            // Written at once, so the account exists even if this engine is never closed
            // successfully.
            system.save( true );
        }
        // Checked on every upgrade, not only on creation, so an upgraded data model that has no
        // roles also receives the standard role template and the Default review template.
        if ( roleTemplates().isEmpty() )
            createStandardRolesAndTemplate();
        // Built-in schemas are restored only when none exist at all, so schemas an administrator
        // kept survive an upgrade.
        if ( getHighlightingSchemasManager().enumSchemas().isEmpty() )
            getHighlightingSchemasManager().restoreBuiltInSchemas();
        // Rebuilt last, once the settings are readable again after the caches were cleared,
        // because the view's SQL is derived from the signature settings.
        refreshViews();
    }

    public boolean isDatabaseHypersonic()
    {
        // Compares the dialect type the back-end reports, not the connection's metadata.
        return impl.getDialect().getType() == DatabaseDialectType.HYPERSONIC;
    }

    public boolean isDatabaseMySQL()
    {
        return impl.getDialect().getType() == DatabaseDialectType.MYSQL;
    }

    /** The embedded database is meant for trials and the Free edition only. */
    public boolean isDatabaseTrialOnly()
    {
        return isDatabaseHypersonic();
    }

    /** The database product and version, e.g. "MariaDB 10.11.6". */
    public String getDatabaseServerName()
    {
        try
        {
            // Product name and version come from the JDBC metadata and are joined with one space.
            final DatabaseMetaData metaData = connection().getMetaData();
            return metaData.getDatabaseProductName() + " " + metaData.getDatabaseProductVersion();
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the database's name", e );
        }
    }

    /**
     * What the status pages show of the database connection: the database and driver with their
     * versions, the URL (without a password it may hold), the user, the dialect and the data
     * model version; none is null.
     */
    public Map<String, String> getConnectionInfo()
    {
        // A HashMap, so the entries come in no defined order; display code that wants a fixed
        // order must sort or look up by key.
        final Map<String, String> info = new HashMap<String, String>();
        try
        {
            final DatabaseMetaData metaData = connection().getMetaData();
            info.put( "Database", metaData.getDatabaseProductName() + " " + metaData.getDatabaseProductVersion() );
            info.put( "JDBC driver", metaData.getDriverName() + " " + metaData.getDriverVersion() );
            // Masks the password in the URL: (?i) ignores case and the value runs to the next & or
            // ;, so "user=u;Password=abc&ssl=1" becomes "user=u;Password=***&ssl=1";
            // String.valueOf turns a null URL into the text "null".
            info.put( "JDBC URL", String.valueOf( metaData.getURL() ).replaceAll( "(?i)(password=)[^&;]*", "$1***" ) );
            info.put( "Database user", String.valueOf( metaData.getUserName() ) );
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the database connection's details", e );
        }
        // These entries are added after the try because they need no metadata call and cannot
        // throw a SQLException.
        info.put( "Dialect", impl.getDialect().getType().name() );
        // A constant of DatabaseEngineImplementation, read without querying the tables.
        info.put( "Data model version", Integer.toString( DatabaseEngineImplementation.DATA_MODEL_VERSION ) );
        return info;
    }

    /** Whether the engine's database connection still works (answers within five seconds) and holds this server's data model. */
    public boolean isValid()
    {
        try
        {
            // Short-circuit order matters: a closed connection is not probed, and the data model
            // check only runs after the driver confirmed the connection within five seconds; a
            // SQLException from isClosed or isValid yields false.
            return !connection().isClosed() && connection().isValid( 5 ) && getDatabaseCondition().isDataModelCompatible();
        }
        catch ( SQLException e )
        {
            return false;
        }
    }

    /** The URL the engine's first request came in on, null when unknown. */
    public String getExternalUrl()
    {
        return externalUrl;
    }

    public void setExternalUrl( String externalUrl )
    {
        this.externalUrl = externalUrl;
    }

    // ---------------------------------------------------------------- saving

    /** In save-immediate mode every save writes at once. */
    public void setSaveImmediateMode( boolean saveImmediateMode )
    {
        // Turning the mode on does not write what is already queued; saveAll does that.
        this.saveImmediateMode = saveImmediateMode;
    }

    /**
     * Common path of every save: a non-immediate save outside immediate mode only queues the
     * object, while an immediate one writes it and then registers it in the identity maps, so an
     * object that got its id from the insert is found by later lookups.
     */
    void save( EngineObjectBase object, boolean immediately )
    {
        if ( !immediately && !saveImmediateMode )
        {
            unsaved.add( object );
            return;
        }
        try
        {
            // write chooses between insert and update by itself; Defect.write, for one, inserts
            // while its id is still null.
            object.write( connection() );
        }
        catch ( SQLException e )
        {
            throw failure( "Could not save " + object, e );
        }
        // Reached only after write succeeded; if it throws, the object stays queued and a later
        // saveAll tries again.
        unsaved.remove( object );
        rememberContent( object );
        // Registered after the write because a new object has an id only now; an existing entry
        // for the id is replaced by this instance.
        if ( object instanceof User )
            users.put( object.getId(), (User) object );
        else if ( object instanceof GroupDescription )
            groups.put( object.getId(), (GroupDescription) object );
        else if ( object instanceof Review )
            reviews.put( object.getId(), (Review) object );
        // These classes live in loadedObjects; registering the written object here lets loadStored
        // and findOncePerId return it instead of building a second instance.
        if ( object instanceof Role || object instanceof ReviewTemplate || object instanceof ExternalLink || object instanceof Subscription
             || object instanceof ReviewTemplateChecklists || object instanceof NotificationTemplate )
            loadedOfClass( object.getClass() ).put( object.getId(), object );
    }

    /**
     * Forgets the objects and settings loaded so far, so that later reads see what is in the
     * database (e.g. after changes that other objects depend on); writeUnsaved first writes the
     * objects saved but not written yet, else they are dropped.
     */
    public void purgeCaches( boolean writeUnsaved )
    {
        // With writeUnsaved the queue is written first; if a write throws, the method stops before
        // any cache is cleared.
        if ( writeUnsaved )
            saveAll();
        // Cleared even after saveAll succeeded; with writeUnsaved false the queued changes are
        // simply lost.
        unsaved.clear();
        users.clear();
        groups.clear();
        reviews.clear();
        // Clears the same caches as upgradeDataStore, but not the per-back-end group relations,
        // which clearGroupParentsCache handles.
        loadedObjects.clear();
        contentObjects.clear();
        remoteSystems.clear();
        systemGlobals = null;
        webUIThemesManager = null;
    }

    /** Writes every object saved since the last write. */
    public void saveAll()
    {
        // Iterates over a copy because each save removes its object from unsaved; a failing write
        // stops the loop and leaves that object and the rest queued.
        for ( EngineObjectBase object : new ArrayList<EngineObjectBase>( unsaved ) )
            save( object, true );
    }

    /** Ends the unit of work: writes what is unsaved when successful, then closes the connection. */
    public void close( boolean successful )
    {
        try
        {
            // Only a successful unit of work writes the queue; close(false) discards it.
            if ( successful )
                saveAll();
        }
        finally
        {
            // In finally so the queue is emptied and the back-end closed even when saveAll throws;
            // an exception from closing then replaces the one from saveAll.
            unsaved.clear();
            try
            {
                impl.close();
            }
            catch ( SQLException e )
            {
                throw failure( "Could not close the database connection", e );
            }
        }
    }

    // ---------------------------------------------------------------- settings

    public SystemGlobals getSystemGlobals()
    {
        // Lazy: the settings are read once per engine until a purge, so settings written by other
        // engines appear here only after purgeCaches.
        if ( systemGlobals == null )
        {
            try
            {
                systemGlobals = new SystemGlobals( this, connection() );
            }
            catch ( SQLException e )
            {
                throw failure( "Could not read the settings", e );
            }
        }
        return systemGlobals;
    }

    /** The themes of the web interface, over this engine's settings. */
    public WebUIThemesManager getWebUIThemesManager()
    {
        // Built on the cached settings object and dropped together with it on a purge.
        if ( webUIThemesManager == null )
            webUIThemesManager = new WebUIThemesManager( getSystemGlobals() );
        return webUIThemesManager;
    }

    // ---------------------------------------------------------------- users

    /** A new active user with the login and a new GUID, saved according to the save mode; null when the login is taken. */
    public User userCreate( String login )
    {
        // Uniqueness is only checked by a lookup before the save; whether logins that differ in
        // case collide depends on how the database compares user_login.
        if ( userByLogin( login ) != null )
            return null;
        final UserData data = new UserData();
        data.login = login;
        // A fresh GUID from Hashing identifies the user independently of the login.
        data.guid = Hashing.getGuid();
        data.creationDate = new Date();
        final User user = new User( this, data );
        // Follows the save mode, so outside immediate mode the user has no id until saveAll or
        // close(true).
        user.save();
        return user;
    }

    private User findUser( String column, Object value )
    {
        // The column name is put into the SQL text; callers pass only fixed user_ column names,
        // never input.
        final String sql = "SELECT " + UserData.COLUMNS + " FROM user WHERE " + column + " = ?";
        try ( PreparedStatement query = connection().prepareStatement( sql ) )
        {
            // setObject binds string and integer keys alike, so one helper serves login, GUID and
            // id lookups.
            query.setObject( 1, value );
            try ( ResultSet rs = query.executeQuery() )
            {
                // Only the first matching row is used.
                if ( !rs.next() )
                    return null;
                final UserData data = UserData.read( rs );
                // An instance already handed out wins over the fresh row, so its unsaved changes
                // are not overwritten by the stored values.
                final User known = users.get( data.id );
                if ( known != null )
                    return known;
                final User user = new User( this, data );
                users.put( data.id, user );
                return user;
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read user " + value, e );
        }
    }

    /** The user with the login (exactly as written), null if none. */
    public User userByLogin( String login )
    {
        // A null login short-circuits to null without a query.
        return login == null ? null : findUser( "user_login", login );
    }

    public User userByGuid( String guid )
    {
        return guid == null ? null : findUser( "user_guid", guid );
    }

    /**
     * The system user: the administrator of the configured login (CollabConfig), whom the
     * server's own messages come from; null before the data model exists.
     */
    public User userGetSystem()
    {
        // Looked up by the configured login on every call, not cached, so a change of the
        // configured login takes effect at once.
        return userByLogin( CollabConfig.instance.getSystemAdministrator() );
    }

    /** The users by login, at most max of them (all when max is 0 or less). */
    public List<User> usersFind( int max )
    {
        // No filters, sorted by login ascending then id, from offset 0; a max of 0 or less becomes
        // an unlimited LIMIT in findObjectsWithFilterSortLimit.
        return findObjectsWithFilterSortLimit( UserData.class, User.class, new ArrayList<CriteriaFilter>(),
                                               new Pair<List<String>, String>( java.util.Collections.singletonList( "login" ), "ASC" ), 0, max );
    }

    /** The build of this server. */
    public int getServerBuild()
    {
        // Read from Product, not from the database.
        return Product.current.getProductBuild();
    }

    /** The oldest build of the desktop client this server accepts. */
    public int getMinimumJavaClientBuild()
    {
        // Read through the cached settings, so it reflects them as of the last purge.
        return getSystemGlobals().getMinimumJavaClientBuild();
    }

    public int usersNumTotal()
    {
        // Counts every row, active or not, without caching.
        try ( Statement statement = connection().createStatement(); ResultSet rs = statement.executeQuery( "SELECT COUNT(*) FROM user" ) )
        {
            rs.next();
            return rs.getInt( 1 );
        }
        catch ( SQLException e )
        {
            throw failure( "Could not count the users", e );
        }
    }

    /**
     * The object of the class with the id, null if none.
     *
     * @throws IllegalArgumentException for a class the data model doesn't store
     */
    public <T extends IEngineObject> T loadEngineObjectById( Class<T> type, Integer id )
    {
        // A null id short-circuits to null for every type, before the type is even checked.
        if ( id == null )
            return null;
        // Users consult the identity map first; only a miss queries by user_id.
        if ( type == User.class )
        {
            final User known = users.get( id );
            return type.cast( known != null ? known : findUser( "user_id", id ) );
        }
        // Login tickets have no identity map, so each call builds a new instance.
        if ( type == LoginTicket.class )
            return type.cast( findLoginTicket( "t.loginticket_id = ?", id ) );
        if ( type == GroupDescription.class )
        {
            final GroupDescription known = groups.get( id );
            if ( known != null )
                return type.cast( known );
            // Groups consult their map first; findGroups then registers whatever it reads.
            final List<GroupDescription> found = findGroups( "WHERE g.groupdescription_id = ?", id );
            return type.cast( found.isEmpty() ? null : found.get( 0 ) );
        }
        if ( type == Review.class )
        {
            // Reviews always run the query; findReviews returns the cached instance for a known
            // id, so the map still decides identity.
            final List<Review> found = findReviews( "WHERE r.review_id = ?", id );
            return type.cast( found.isEmpty() ? null : found.get( 0 ) );
        }
        if ( type == ScmConfig.class )
            return type.cast( scmConfigById( id ) );
        // These four classes share the loadedObjects cache through loadStored.
        if ( type == Role.class || type == ReviewTemplate.class || type == ExternalLink.class || type == Subscription.class )
            return type.cast( loadStored( type, id ) );
        if ( type == RemoteSystem.class )
            return type.cast( remoteSystemById( id ) );
        // ReportTemplate.find takes a WHERE clause with a leading space and may throw a
        // SQLException, wrapped here like the engine's own.
        if ( type == ReportTemplate.class )
        {
            try
            {
                final List<ReportTemplate> found = ReportTemplate.find( this, " WHERE t.reporttemplate_id = ?", id );
                return type.cast( found.isEmpty() ? null : found.get( 0 ) );
            }
            catch ( SQLException e )
            {
                throw failure( "Could not read report template " + id, e );
            }
        }
        // A new HighlightingSchemasManager per call; schemas and patterns are not cached by this
        // engine.
        if ( type == HighlightingSchema.class )
            return type.cast( new HighlightingSchemasManager( this ).schemaById( id ) );
        if ( type == LexemePattern.class )
            return type.cast( new HighlightingSchemasManager( this ).patternById( id ) );
        // Changelists, versions, conversations, comments, defects, page coordinates, spreadsheet
        // cells and assignments go through the contentObjects cache.
        if ( CONTENT_TYPES.contains( type ) )
            return type.cast( loadContent( type, id ) );
        if ( type == Checklist.class )
            return type.cast( checklistById( id ) );
        if ( type == MetaDataDescription.class )
        {
            final List<MetaDataDescription> found = findMetaDataDescriptions( "WHERE d.metadatadescription_id = ?", id );
            return type.cast( found.isEmpty() ? null : found.get( 0 ) );
        }
        if ( type == RemoteSystemReviewRelation.class )
        {
            // Looked up with max 1 and only the id criterion set.
            final List<RemoteSystemReviewRelation> found = remoteSystemReviewRelationFind( 1, id, null, null, null, null, null );
            return type.cast( found.isEmpty() ? null : found.get( 0 ) );
        }
        if ( type == ReviewChecklistItem.class )
        {
            final List<ReviewChecklistItem> found = findReviewChecklistItems( "WHERE i.reviewchecklistitem_id = ?", id );
            return type.cast( found.isEmpty() ? null : found.get( 0 ) );
        }
        // Reached only when the type matched no branch above; the message names the class.
        throw new IllegalArgumentException( "not stored by the data model: " + type.getName() );
    }

    /** The column of a user property named in a search, checked against the table's columns. */
    private String userColumn( String property )
    {
        // Normalizes the property through the dialect and accepts only names in UserData.COLUMNS;
        // since the result is put into the SQL text, any other name throws instead.
        final String column = impl.getDialect().getNormalizedFieldName( "user", property );
        if ( !java.util.Arrays.asList( UserData.COLUMNS.split( ", " ) ).contains( column ) )
            throw new IllegalArgumentException( "users have no property " + property );
        return column;
    }

    /** The WHERE clause (or "") of the filters; their values are added to the parameters. */
    private String userWhere( List<CriteriaFilter> filters, List<Object> parameters )
    {
        // Filters join with AND; an empty list gives an empty string, i.e. no WHERE at all.
        final StringBuilder where = new StringBuilder();
        for ( CriteriaFilter filter : filters )
        {
            where.append( where.length() == 0 ? " WHERE " : " AND " );
            final String column = userColumn( filter.getField() );
            // A value field compares two columns: the filter's value names the second property,
            // which is checked the same way.
            if ( filter.isValueField() )
            {
                where.append( column ).append( ' ' ).append( filter.getOperator().getSql() ).append( ' ' )
                     .append( userColumn( String.valueOf( filter.getValue() ) ) );
            }
            else if ( filter.getOperator() == CriteriaFilter.Operator.LIKE )
            {
                where.append( "LOWER(" ).append( column ).append( ") LIKE ? ESCAPE '!'" );
                // LIKE matches a case-insensitive substring with ! as escape; ! is doubled first
                // so the escapes added for % and _ aren't doubled again: "50%_a!" becomes
                // "%50!%!_a!!%".
                parameters.add( "%" + String.valueOf( filter.getValue() ).toLowerCase( java.util.Locale.ROOT )
                                                            .replace( "!", "!!" ).replace( "%", "!%" ).replace( "_", "!_" ) + "%" );
            }
            else
            {
                where.append( column ).append( ' ' ).append( filter.getOperator().getSql() ).append( " ?" );
                // Other operators take their SQL from the operator and bind the value as given; a
                // Date value is bound as a timestamp by bind.
                parameters.add( filter.getValue() );
            }
        }
        return where.toString();
    }

    private static void bind( PreparedStatement statement, List<Object> parameters ) throws SQLException
    {
        // JDBC parameters are 1-based, hence i + 1.
        for ( int i = 0; i < parameters.size(); i++ )
        {
            final Object parameter = parameters.get( i );
            // Dates go through UserData.setTimestamp, the same way the data model writes its own
            // timestamps; everything else goes through setObject.
            if ( parameter instanceof Date )
                UserData.setTimestamp( statement, i + 1, (Date) parameter );
            else
                statement.setObject( i + 1, parameter );
        }
    }

    private static void checkType( Class<?> type )
    {
        // After the template and group branches only users are searchable by filter; any other
        // type throws.
        if ( type != User.class )
            throw new IllegalArgumentException( "not searchable in the data model: " + type.getName() );
    }

    /**
     * The objects that meet every filter, sorted by the properties in the given direction ("ASC"
     * or "DESC", then by id), from offset on, at most limit of them (all when limit is 0 or less).
     */
    public <D, T extends IEngineObject> List<T> findObjectsWithFilterSortLimit( Class<D> dataClass, Class<T> type, List<CriteriaFilter> filters,
                                                                               Pair<List<String>, String> sort, int offset, int limit )
    {
        // Review templates and groups have their own searches; the unchecked cast holds because
        // the branch is taken only for that type.
        if ( type == ReviewTemplate.class )
            return (List<T>) (List<?>) reviewTemplatesSearch( filters, sort, offset, limit );
        if ( type == GroupDescription.class )
            return groupsWithFilter( type, filters, sort, offset, limit );
        checkType( type );
        final List<Object> parameters = new ArrayList<Object>();
        // The base query ends in ORDER BY, which the sort keys below complete.
        final StringBuilder sql = new StringBuilder( "SELECT " ).append( UserData.COLUMNS ).append( " FROM user" )
                                                                 .append( userWhere( filters, parameters ) ).append( " ORDER BY " );
        // Without a sort the direction is ascending and only the id orders the rows.
        final String direction = sort == null ? "ASC" : sort.getB();
        // The direction is put into the SQL text, so anything but ASC or DESC (in any case)
        // throws.
        if ( !"ASC".equalsIgnoreCase( direction ) && !"DESC".equalsIgnoreCase( direction ) )
            throw new IllegalArgumentException( "no sort direction " + direction );
        // Each sort property is validated by userColumn before it reaches the SQL.
        if ( sort != null )
            for ( String property : sort.getA() )
                sql.append( userColumn( property ) ).append( ' ' ).append( direction ).append( ", " );
        // user_id is always the last sort key, giving a total order so successive pages don't
        // overlap; e.g. sort [login] DESC gives "ORDER BY user_login DESC, user_id DESC LIMIT ?
        // OFFSET ?".
        sql.append( "user_id " ).append( direction ).append( " LIMIT ? OFFSET ?" );
        // A limit of 0 or less becomes Integer.MAX_VALUE, i.e. no practical limit.
        parameters.add( limit > 0 ? limit : Integer.MAX_VALUE );
        // A negative offset is treated as 0.
        parameters.add( Math.max( offset, 0 ) );
        final List<T> result = new ArrayList<T>();
        try ( PreparedStatement query = connection().prepareStatement( sql.toString() ) )
        {
            bind( query, parameters );
            try ( ResultSet rs = query.executeQuery() )
            {
                while ( rs.next() )
                {
                    final UserData data = UserData.read( rs );
                    // Known users keep their instance; new ones enter the identity map.
                    User user = users.get( data.id );
                    if ( user == null )
                    {
                        user = new User( this, data );
                        users.put( data.id, user );
                    }
                    result.add( type.cast( user ) );
                }
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not search the users", e );
        }
        return result;
    }

    /** How many objects meet every filter. */
    public <T extends IEngineObject> int findTotalNumObjectsWithFilter( Class<T> type, List<CriteriaFilter> filters )
    {
        if ( type == ReviewTemplate.class )
        {
            final List<Object> parameters = new ArrayList<Object>();
            // reviewTemplateWhere fills the parameters while the SQL string is built, before
            // toArray runs; COUNT comes back as whatever Number type the driver picks, hence the
            // Number cast and intValue.
            return queryFirstColumn( Number.class, "SELECT COUNT(*) FROM reviewtemplate t" + reviewTemplateWhere( filters, parameters ), parameters.toArray() )
                .get( 0 ).intValue();
        }
        if ( type == GroupDescription.class )
            return groupsCountWithFilter( filters );
        checkType( type );
        final List<Object> parameters = new ArrayList<Object>();
        // Shares userWhere with the search, so a count and the pages of the same filters agree.
        final String sql = "SELECT COUNT(*) FROM user" + userWhere( filters, parameters );
        try ( PreparedStatement query = connection().prepareStatement( sql ) )
        {
            bind( query, parameters );
            try ( ResultSet rs = query.executeQuery() )
            {
                rs.next();
                return rs.getInt( 1 );
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not count the users", e );
        }
    }

    // ---------------------------------------------------------------- groups

    /** Whether no group (active or not) has the title, in any case. */
    public boolean isGroupNameUnique( String title )
    {
        // LOWER on both sides makes the check case-insensitive; inactive groups count as well.
        try ( PreparedStatement query = connection().prepareStatement(
            "SELECT COUNT(*) FROM groupdescription WHERE LOWER(groupdescription_title) = LOWER(?)" ) )
        {
            query.setString( 1, title );
            try ( ResultSet rs = query.executeQuery() )
            {
                rs.next();
                return rs.getInt( 1 ) == 0;
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not look for group " + title, e );
        }
    }

    /** A new active group of type ADMIN with the guid and no title yet, saved according to the save mode. */
    public GroupDescription groupCreateAdmin( String guid )
    {
        // The title is left unset; outside immediate mode the group gets its id only when written.
        final GroupDescription group = new GroupDescription( this, guid, GroupDescription.GroupType.ADMIN );
        group.save();
        return group;
    }

    /** The groups the query (with its parameters) finds, by title, one instance per id. */
    private List<GroupDescription> findGroups( String condition, Object... values )
    {
        final List<GroupDescription> result = new ArrayList<GroupDescription>();
        // Sorted by title then id for a stable order; the condition may carry joins as well as a
        // WHERE.
        final String sql = "SELECT " + GroupDescription.COLUMNS + " FROM groupdescription g " + condition
                           + " ORDER BY g.groupdescription_title, g.groupdescription_id";
        try ( PreparedStatement query = connection().prepareStatement( sql ) )
        {
            // Values bind in the order of the placeholders in the condition.
            for ( int i = 0; i < values.length; i++ )
                query.setObject( i + 1, values[i] );
            try ( ResultSet rs = query.executeQuery() )
            {
                while ( rs.next() )
                {
                    // The first column is read as the id and looked up before any object is built
                    // from the row.
                    final GroupDescription known = groups.get( rs.getInt( 1 ) );
                    if ( known != null )
                    {
                        result.add( known );
                        continue;
                    }
                    final GroupDescription group = new GroupDescription( this, rs );
                    groups.put( group.getId(), group );
                    result.add( group );
                }
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the groups", e );
        }
        return result;
    }

    /** All groups, by title. */
    public List<GroupDescription> groupsFind()
    {
        // An empty condition lists every group.
        return findGroups( "" );
    }

    /** The group synchronized with the directory entry of the distinguished name, null if none. */
    public GroupDescription getGroupByLdapDn( String ldapDn )
    {
        if ( ldapDn == null )
            return null;
        // Only the first group with the distinguished name, by title, is returned.
        final List<GroupDescription> found = findGroups( "WHERE g.groupdescription_ldapdn = ?", ldapDn );
        return found.isEmpty() ? null : found.get( 0 );
    }

    /** The groups the user is a member of, by title. */
    public Collection<GroupDescription> groupsByUser( User user )
    {
        // A user not written yet can have no memberships, so no query runs.
        if ( user.getId() == null )
            return new ArrayList<GroupDescription>();
        return findGroups( "INNER JOIN groupusers m ON (m.groupusers_groupid = g.groupdescription_id) WHERE m.groupusers_userid = ?",
                           user.getId() );
    }

    /** The members of the group, by login. */
    public List<User> usersByGroup( GroupDescription group )
    {
        final List<User> result = new ArrayList<User>();
        if ( group.getId() == null )
            return result;
        // Sorted by login then id, so members with equal logins still come in a fixed order.
        final String sql = "SELECT " + UserData.COLUMNS + " FROM user INNER JOIN groupusers ON (groupusers_userid = user_id)"
                           + " WHERE groupusers_groupid = ? ORDER BY user_login, user_id";
        try ( PreparedStatement query = connection().prepareStatement( sql ) )
        {
            query.setInt( 1, group.getId() );
            try ( ResultSet rs = query.executeQuery() )
            {
                while ( rs.next() )
                {
                    final UserData data = UserData.read( rs );
                    User user = users.get( data.id );
                    if ( user == null )
                    {
                        user = new User( this, data );
                        users.put( data.id, user );
                    }
                    result.add( user );
                }
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the members of " + group, e );
        }
        return result;
    }

    /** Makes the user a member of the group, at once; a group not yet written is written first. */
    public void groupMemberAdd( GroupDescription group, User user )
    {
        // Both sides are written at once when new, because the membership row needs their ids.
        if ( group.getId() == null )
            group.save( true );
        if ( user.getId() == null )
            user.save( true );
        try ( PreparedStatement insert = connection().prepareStatement(
            "INSERT INTO groupusers (groupusers_groupid, groupusers_userid) VALUES (?, ?)" ) )
        {
            insert.setInt( 1, group.getId() );
            insert.setInt( 2, user.getId() );
            insert.executeUpdate();
        }
        catch ( SQLException e )
        {
            throw failure( "Could not add " + user + " to " + group, e );
        }
    }

    /** Ends the user's membership of the group, at once. */
    public void groupMemberRemove( GroupDescription group, User user )
    {
        // Nothing can be stored for an unwritten side, so there is nothing to delete.
        if ( group.getId() == null || user.getId() == null )
            return;
        try ( PreparedStatement delete = connection().prepareStatement(
            "DELETE FROM groupusers WHERE groupusers_groupid = ? AND groupusers_userid = ?" ) )
        {
            delete.setInt( 1, group.getId() );
            delete.setInt( 2, user.getId() );
            delete.executeUpdate();
        }
        catch ( SQLException e )
        {
            throw failure( "Could not remove " + user + " from " + group, e );
        }
    }

    /** Whether the user administers at least one group. */
    boolean isGroupAdmin( User user )
    {
        // Any row in groupadmins for the user means yes.
        if ( user.getId() == null )
            return false;
        try ( PreparedStatement query = connection().prepareStatement(
            "SELECT COUNT(*) FROM groupadmins WHERE groupadmins_adminuserid = ?" ) )
        {
            query.setInt( 1, user.getId() );
            try ( ResultSet rs = query.executeQuery() )
            {
                rs.next();
                return rs.getInt( 1 ) > 0;
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not look up the groups " + user + " administers", e );
        }
    }

    // ---------------------------------------------------------------- reviews

    /**
     * A new review of the creator with the title and the creator's default template
     * (User.getDefaultTemplate), in the planning phase, visible as the setting for new reviews
     * says; saved at once (giving it the template saves it).
     */
    public Review reviewCreate( User creator, String title )
    {
        // Whether the review is restricted is taken from the settings at creation time.
        final Review review = new Review( this, creator, title, getSystemGlobals().getReviewAccessRestricted() );
        // setTemplate also saves the review, which is why nothing else here saves it.
        review.setTemplate( creator.getDefaultTemplate(), creator );
        return review;
    }

    /** The reviews the query (with its parameters) finds, the latest first, one instance per id. */
    private List<Review> findReviews( String condition, Object... values )
    {
        final List<Review> result = new ArrayList<Review>();
        // Sorted by id descending, which the doc comment reads as latest first.
        final String sql = "SELECT " + Review.COLUMNS + " FROM review r " + condition + " ORDER BY r.review_id DESC";
        try ( PreparedStatement query = connection().prepareStatement( sql ) )
        {
            for ( int i = 0; i < values.length; i++ )
                query.setObject( i + 1, values[i] );
            try ( ResultSet rs = query.executeQuery() )
            {
                while ( rs.next() )
                {
                    // Cached reviews win over the row, keeping one instance per id.
                    final Review known = reviews.get( rs.getInt( 1 ) );
                    if ( known != null )
                    {
                        result.add( known );
                        continue;
                    }
                    final Review review = new Review( this, rs );
                    reviews.put( review.getId(), review );
                    result.add( review );
                }
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the reviews", e );
        }
        return result;
    }

    /**
     * The timeline of the review with the id, or of all reviews when the id is null, the latest
     * event first: each review's creation and its last phase change, as the review rows record them.
     * An unknown id has no events.
     */
    public List<IReviewEvent> getSortedTimelineEvents( Integer reviewId )
    {
        // A null id reads every review, which loads them all into the identity map.
        final List<Review> found = reviewId == null ? findReviews( "" ) : findReviews( "WHERE r.review_id = ?", reviewId );
        final List<IReviewEvent> events = new ArrayList<IReviewEvent>();
        for ( Review review : found )
            events.addAll( review.getTableEvents() );
        // Compares b to a, so later timestamps sort first.
        events.sort( ( a, b ) -> b.getTimestamp().compareTo( a.getTimestamp() ) );
        return events;
    }

    // ---------------------------------------------------------------- licence seats

    /** Records, at once, that the licence refused the user a seat now. */
    void licenseDenialCreate( User user )
    {
        // Written at once; the user must already have an id.
        try ( PreparedStatement insert = connection().prepareStatement(
            "INSERT INTO licensedenial (licensedenial_userid, licensedenial_date) VALUES (?, ?)" ) )
        {
            insert.setInt( 1, user.getId() );
            UserData.setTimestamp( insert, 2, new Date() );
            insert.executeUpdate();
        }
        catch ( SQLException e )
        {
            throw failure( "Could not record the refused log-in of " + user, e );
        }
    }

    /**
     * How often the licence had no seat for a log-in in the last days: the users refused when
     * distinctUsers, else the refused log-ins.
     */
    public int getLicenseCountReachedForDaysInterval( int days, boolean distinctUsers )
    {
        // distinctUsers counts each refused user once; otherwise every refusal row counts.
        final String sql = "SELECT COUNT(" + ( distinctUsers ? "DISTINCT licensedenial_userid" : "*" ) + ") FROM licensedenial WHERE licensedenial_date >= ?";
        try ( PreparedStatement query = connection().prepareStatement( sql ) )
        {
            // 24L makes the product a long: 30 days is 2,592,000,000 ms, past the int maximum of
            // 2,147,483,647.
            UserData.setTimestamp( query, 1, new Date( System.currentTimeMillis() - days * 24L * 3600 * 1000 ) );
            try ( ResultSet rs = query.executeQuery() )
            {
                rs.next();
                return rs.getInt( 1 );
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not count the refused log-ins", e );
        }
    }

    // ---------------------------------------------------------------- login tickets

    /** A new login ticket of the user, starting now and living that many seconds (0: for ever); saved at once. */
    public LoginTicket loginTicketCreate( User user, int timeToLiveSeconds )
    {
        // The new GUID is the ticket's id held by clients; written at once so it can be found
        // right away.
        final LoginTicket ticket = new LoginTicket( this, Hashing.getGuid(), user, new Date(), timeToLiveSeconds );
        ticket.save( true );
        return ticket;
    }

    private LoginTicket findLoginTicket( String condition, Object value )
    {
        final List<LoginTicket> tickets = new ArrayList<LoginTicket>();
        // Newest by creation date, then by id, so the first row is the most recent ticket.
        final String sql = "SELECT " + LoginTicket.COLUMNS + LoginTicket.FROM + " WHERE " + condition
                           + " ORDER BY t.loginticket_creationdate DESC, t.loginticket_id DESC";
        try ( PreparedStatement query = connection().prepareStatement( sql ) )
        {
            query.setObject( 1, value );
            try ( ResultSet rs = query.executeQuery() )
            {
                // Only the first row is taken; the list is at most one long.
                if ( rs.next() )
                    tickets.add( new LoginTicket( this, rs ) );
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read login ticket", e );
        }
        // Null when no row matched.
        return tickets.isEmpty() ? null : tickets.get( 0 );
    }

    /** The ticket with the id clients hold, null if none. */
    public LoginTicket loginTicketFindById( String uid )
    {
        return uid == null ? null : findLoginTicket( "t.loginticket_uid = ?", uid );
    }

    /** The user's most recent ticket, null if the user has none. */
    public LoginTicket loginTicketFindByUser( User user )
    {
        // A null or unsaved user has no tickets and causes no query.
        return user == null || user.getId() == null ? null : findLoginTicket( "t.loginticket_userid = ?", user.getId() );
    }

    // ---------------------------------------------------------------- version control configurations

    /**
     * A new configuration of the system with no title, starting from the options of the system's
     * template; saved according to the save mode.
     */
    public ScmConfig scmConfigCreate( IScmSystem scmSystem )
    {
        // Options and the access enforcement flag start as the system's template has them.
        final ScmConfigTemplate template = ScmConfigTemplate.loadInstance( scmSystem, this );
        final ScmConfig config = new ScmConfig( this, scmSystem, ScmOptions.fromStoredText( template.getConfiguration().toStoredText() ) );
        config.setEnforceAccessPermission( template.isEnforceAccessPermission() );
        // Follows the save mode.
        config.save();
        return config;
    }

    /** The configurations the query (with its parameters) finds, by title. */
    private List<ScmConfig> findScmConfigs( String condition, List<Object> values )
    {
        final List<ScmConfig> result = new ArrayList<ScmConfig>();
        // The condition starts with a space or is empty; results are sorted by title then id.
        final String sql = "SELECT " + ScmConfig.COLUMNS + " FROM scmconfig c" + condition + " ORDER BY c.scmconfig_title, c.scmconfig_id";
        try ( PreparedStatement query = connection().prepareStatement( sql ) )
        {
            bind( query, values );
            try ( ResultSet rs = query.executeQuery() )
            {
                while ( rs.next() )
                    result.add( new ScmConfig( this, rs ) );
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the version control configurations", e );
        }
        return result;
    }

    private ScmConfig scmConfigById( int id )
    {
        // A single-element list supplies bind with its one parameter.
        final List<ScmConfig> found = findScmConfigs( " WHERE c.scmconfig_id = ?", java.util.Collections.<Object>singletonList( id ) );
        return found.isEmpty() ? null : found.get( 0 );
    }

    /**
     * The configurations, by title: of the system (all when null), and allowing or not allowing
     * changelists to be attached from the web pages (either when null).
     */
    public List<ScmConfig> scmConfigsFind( IScmSystem scmSystem, Boolean allowAttachFromServer )
    {
        final StringBuilder condition = new StringBuilder();
        final List<Object> values = new ArrayList<Object>();
        // Each criterion is added only when given; the second picks WHERE or AND by whether a
        // value was bound before it.
        if ( scmSystem != null )
        {
            condition.append( " WHERE c.scmconfig_scmsystem = ?" );
            values.add( scmSystem.getToken() );
        }
        if ( allowAttachFromServer != null )
        {
            condition.append( values.isEmpty() ? " WHERE " : " AND " ).append( "c.scmconfig_allowattach = ?" );
            // The Boolean is stored as its Y/N flag text.
            values.add( ( allowAttachFromServer ? CHAR_Y : CHAR_N ).toString() );
        }
        return findScmConfigs( condition.toString(), values );
    }

    /** The servers client tools reported for the system (all when null), oldest first. */
    public List<Scm> scmFind( IScmSystem scmSystem )
    {
        final List<Scm> result = new ArrayList<Scm>();
        // Oldest first by id; without a system neither the WHERE nor its parameter is added.
        final String sql = "SELECT " + Scm.COLUMNS + " FROM scm s" + ( scmSystem == null ? "" : " WHERE s.scm_provider = ?" ) + " ORDER BY s.scm_id";
        try ( PreparedStatement query = connection().prepareStatement( sql ) )
        {
            if ( scmSystem != null )
                query.setString( 1, scmSystem.getToken() );
            try ( ResultSet rs = query.executeQuery() )
            {
                while ( rs.next() )
                    result.add( new Scm( this, rs ) );
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the version control servers", e );
        }
        return result;
    }

    /**
     * The server of the system with these connection values; one not known yet is recorded at once,
     * mapped to the configuration whose patterns it matches (see ScmConfig.recalculateScmConfigMappings).
     */
    public Scm scmByServerConfiguration( IScmSystem scmSystem, IScmConnectionParameters parameters )
    {
        // Builds the wanted server only to compare its connection values with the known ones; it
        // is saved only when none of them matches.
        final Scm wanted = new Scm( this, scmSystem, parameters );
        for ( Scm known : scmFind( scmSystem ) )
            if ( known.getConnectionParams().equals( wanted.getConnectionParams() ) )
                return known;
        final List<ScmConfig> configs = scmConfigsFind( scmSystem, null );
        // Sorted by id so the oldest matching configuration wins, not the first by title as
        // scmConfigsFind returns them.
        configs.sort( java.util.Comparator.comparing( ScmConfig::getId ) );
        for ( ScmConfig config : configs )
        {
            if ( config.matches( wanted.getConnectionParams() ) )
            {
                wanted.setScmConfig( config );
                break;
            }
        }
        // Saved at once, with or without a configuration, so the next call finds it among the
        // known servers.
        wanted.save( true );
        return wanted;
    }

    // ---------------------------------------------------------------- remote systems

    private final Map<Integer, RemoteSystem> remoteSystems = new HashMap<Integer, RemoteSystem>();

    /** A new active remote system of the kind with the title and no settings yet, saved at once. */
    public RemoteSystem remoteSystemCreate( com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken token, String title )
    {
        // The token's name and its type's name are stored as text; the settings stay empty until
        // set.
        final RemoteSystemData data = new RemoteSystemData();
        data.token = token.name();
        data.type = token.getType().name();
        data.title = title;
        final RemoteSystem remoteSystem = new RemoteSystem( this, data );
        remoteSystem.save( true );
        // Registered after the save, once the id exists.
        remoteSystems.put( remoteSystem.getId(), remoteSystem );
        return remoteSystem;
    }

    /** The remote systems the query (with its parameters) finds, by id, one instance per id. */
    private List<RemoteSystem> findRemoteSystems( int max, String condition, List<Object> values )
    {
        final List<RemoteSystem> result = new ArrayList<RemoteSystem>();
        // LIMIT ? always gets a value: max, or Integer.MAX_VALUE for 0 or less.
        final String sql = "SELECT " + RemoteSystemData.COLUMNS + " FROM remotesystem rs " + condition
                           + " ORDER BY rs.remotesystem_id LIMIT ?";
        try ( PreparedStatement query = connection().prepareStatement( sql ) )
        {
            // Copied so the caller's list is not changed when the limit value is appended.
            final List<Object> parameters = new ArrayList<Object>( values );
            parameters.add( max > 0 ? max : Integer.MAX_VALUE );
            bind( query, parameters );
            try ( ResultSet rs = query.executeQuery() )
            {
                while ( rs.next() )
                {
                    // Known instances win over the row.
                    RemoteSystem remoteSystem = remoteSystems.get( rs.getInt( 1 ) );
                    if ( remoteSystem == null )
                    {
                        remoteSystem = new RemoteSystem( this, RemoteSystemData.read( rs ) );
                        remoteSystems.put( remoteSystem.getId(), remoteSystem );
                    }
                    result.add( remoteSystem );
                }
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the remote systems", e );
        }
        return result;
    }

    private RemoteSystem remoteSystemById( int id )
    {
        // The identity map answers before any query.
        final RemoteSystem known = remoteSystems.get( id );
        if ( known != null )
            return known;
        final List<RemoteSystem> found = findRemoteSystems( 1, "WHERE rs.remotesystem_id = ?", java.util.Collections.<Object>singletonList( id ) );
        return found.isEmpty() ? null : found.get( 0 );
    }

    /** The remote systems of the kind (a RemoteSystemToken's name; null: any), at most max of them (all for 0 or less), by id. */
    public List<RemoteSystem> remoteSystemsFind( int max, String token )
    {
        // The shorter overloads pass null for the criteria they lack, which leaves them
        // unrestricted.
        return remoteSystemsFind( max, token, (String) null, null, null );
    }

    /** Like remoteSystemsFind(max, token), only those with the ids (comma-separated; null: any). */
    public List<RemoteSystem> remoteSystemsFind( int max, String token, String ids )
    {
        return remoteSystemsFind( max, token, ids, null, null );
    }

    /** Like remoteSystemsFind(max, token, ids), only those of the type (a RemoteSystemType's name; null: any). */
    public List<RemoteSystem> remoteSystemsFind( int max, String token, String ids, String type )
    {
        return remoteSystemsFind( max, token, ids, type, null );
    }

    /**
     * The remote systems of the kind, with the ids (comma-separated), of the type and active or not,
     * each criterion left out when null; at most max of them (all for 0 or less), by id.
     *
     * @throws NumberFormatException when an id is no number
     */
    public List<RemoteSystem> remoteSystemsFind( int max, String token, String ids, String type, Boolean active )
    {
        final StringBuilder condition = new StringBuilder();
        final List<Object> values = new ArrayList<Object>();
        // Each clause starts with " AND"; the first one is stripped when WHERE is prepended below.
        if ( token != null )
        {
            condition.append( " AND rs.remotesystem_token = ?" );
            values.add( token );
        }
        if ( ids != null )
        {
            // Starting the list with -1 keeps the IN list valid when ids holds nothing usable,
            // e.g. "" yields "IN (-1)".
            condition.append( " AND rs.remotesystem_id IN (-1" );
            for ( String id : ids.split( "," ) )
                if ( !id.trim().isEmpty() )
                {
                    condition.append( ", ?" );
                    // Integer.valueOf throws NumberFormatException for an entry such as "x", as
                    // documented.
                    values.add( Integer.valueOf( id.trim() ) );
                }
            condition.append( ")" );
        }
        if ( type != null )
        {
            condition.append( " AND rs.remotesystem_type = ?" );
            values.add( type );
        }
        if ( active != null )
        {
            condition.append( " AND rs.remotesystem_active = ?" );
            // The Boolean is stored as its Y/N flag text.
            values.add( ( active ? CHAR_Y : CHAR_N ).toString() );
        }
        // Drops the leading " AND": " AND a = ? AND b = ?" becomes "WHERE a = ? AND b = ?"; no
        // criteria means no WHERE.
        return findRemoteSystems( max, condition.length() == 0 ? "" : "WHERE" + condition.substring( " AND".length() ), values );
    }

    /** Like remoteSystemsFind(max, token, ids, type, active) with the ids as a collection (null: any). */
    public List<RemoteSystem> remoteSystemsFind( int max, String token, Collection<Integer> ids, String type, Boolean active )
    {
        // Joined with commas for the string overload to split again; an empty collection joins to
        // "" and yields "IN (-1)".
        return remoteSystemsFind( max, token, ids == null ? null : com.google.common.base.Joiner.on( ',' ).join( ids ), type, active );
    }

    /** The remote systems that keep one of the groups in step with their users, by id. */
    public List<RemoteSystem> remoteSystemsFind( List<Integer> groupIds )
    {
        // One placeholder per group id after the -1 head, so an empty list yields "IN (-1)".
        final StringBuilder condition = new StringBuilder( "WHERE rs.remotesystem_groupid IN (-1" );
        for ( int i = 0; i < groupIds.size(); i++ )
            condition.append( ", ?" );
        // Max 0 returns every match.
        return findRemoteSystems( 0, condition.append( ")" ).toString(), new ArrayList<Object>( groupIds ) );
    }

    /** Whether a remote system keeps the group in step with its users (the group is the top of a synced tree). */
    public boolean isParentGroupForRemoteSystem( GroupDescription group )
    {
        // An unsaved group can't be referenced by any system, so no query runs.
        return group.getId() != null && !remoteSystemsFind( java.util.Collections.singletonList( group.getId() ) ).isEmpty();
    }

    /** The pull-request systems (types PR and PR_WORKITEM) of the kind and ids as remoteSystemsFind takes them; only active ones when activeOnly. */
    public Collection<RemoteSystem> findPullRequestRemoteSystems( int max, String token, String ids, boolean activeOnly )
    {
        final List<RemoteSystem> found = new ArrayList<RemoteSystem>();
        // Every system of the kind is read, since the pull-request test runs in Java; max is
        // applied after that test, so it counts pull-request systems only.
        for ( RemoteSystem remoteSystem : remoteSystemsFind( 0, token, ids, (String) null, activeOnly ? Boolean.TRUE : null ) )
            if ( com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemType.isPullRequest( remoteSystem.getType() ) && ( max <= 0 || found.size() < max ) )
                found.add( remoteSystem );
        return found;
    }

    /** The first remote system of the repository (compared without case and trailing slash), null if none. */
    public RemoteSystem remoteSystemByRepo( String repoUrl )
    {
        if ( repoUrl == null )
            return null;
        // Only one trailing slash is removed, and both sides are lower-cased, so "Repo/" and
        // "repo" find the same system.
        final String repo = repoUrl.endsWith( "/" ) ? repoUrl.substring( 0, repoUrl.length() - 1 ) : repoUrl;
        final List<RemoteSystem> found = findRemoteSystems( 1, "WHERE LOWER(rs.remotesystem_repo) = ?",
                                                            java.util.Collections.<Object>singletonList( repo.toLowerCase( java.util.Locale.ROOT ) ) );
        return found.isEmpty() ? null : found.get( 0 );
    }

    /** Deletes the remote system at once; its links to reviews and templates go with it. */
    void remoteSystemDelete( RemoteSystem remoteSystem )
    {
        // Only the remotesystem row is deleted here; rows that refer to it are handled by the
        // database.
        try ( PreparedStatement delete = connection().prepareStatement( "DELETE FROM remotesystem WHERE remotesystem_id = ?" ) )
        {
            delete.setInt( 1, remoteSystem.getId() );
            delete.executeUpdate();
        }
        catch ( SQLException e )
        {
            throw failure( "Could not delete " + remoteSystem, e );
        }
        // Dropped from the queue and identity map so a later save or lookup doesn't bring the
        // deleted row back.
        unsaved.remove( remoteSystem );
        remoteSystems.remove( remoteSystem.getId() );
    }

    /** Forgets the loaded objects (nulls are skipped), so that they are read again when next asked for. */
    public void purgeFromCache( Collection<? extends IEngineObject> objects )
    {
        // Only the queue and the identity maps change; rows stay, and loadedObjects is not
        // touched.
        for ( IEngineObject object : objects )
        {
            if ( object == null )
                continue;
            unsaved.remove( object );
            // values().remove drops the entry whose value equals the object, whatever its key.
            users.values().remove( object );
            groups.values().remove( object );
            reviews.values().remove( object );
            remoteSystems.values().remove( object );
            contentObjects.values().remove( object );
        }
    }

    // ---------------------------------------------------------------- users' names on remote systems

    private List<RemoteUserMapping> findRemoteUserMappings( String condition, Object... values )
    {
        final List<RemoteUserMapping> result = new ArrayList<RemoteUserMapping>();
        // Sorted by mapping id.
        final String sql = "SELECT " + RemoteUserMapping.COLUMNS + " FROM remoteusermapping m " + condition + " ORDER BY m.remoteusermapping_id";
        try ( PreparedStatement query = connection().prepareStatement( sql ) )
        {
            for ( int i = 0; i < values.length; i++ )
                query.setObject( i + 1, values[i] );
            try ( ResultSet rs = query.executeQuery() )
            {
                while ( rs.next() )
                    result.add( new RemoteUserMapping( this, rs ) );
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the users' remote names", e );
        }
        return result;
    }

    /** The users' names on the remote system's server. */
    public List<RemoteUserMapping> getRemoteUserMappings( RemoteSystem remoteSystem )
    {
        // Matched by server, so remote systems sharing a server share these names.
        return findRemoteUserMappings( "WHERE m.remoteusermapping_server = ?", remoteSystem.getServer() );
    }

    /** The user's names on the server (null: on every server), by server. */
    public com.google.common.collect.Multimap<String, String> getUserRemoteUserMapping( User user, String remoteSystemServer )
    {
        // LinkedHashMultimap keeps insertion order and ignores a repeated server-name pair.
        final com.google.common.collect.Multimap<String, String> names = com.google.common.collect.LinkedHashMultimap.create();
        // An unsaved user has no mappings and causes no query.
        if ( user.getId() == null )
            return names;
        final List<RemoteUserMapping> mappings = remoteSystemServer == null
            ? findRemoteUserMappings( "WHERE m.remoteusermapping_userid = ?", user.getId() )
            : findRemoteUserMappings( "WHERE m.remoteusermapping_userid = ? AND m.remoteusermapping_server = ?", user.getId(), remoteSystemServer );
        for ( RemoteUserMapping mapping : mappings )
            names.put( mapping.getRemoteSystemServer(), mapping.getRemoteUser() );
        return names;
    }

    /** Replaces, at once, all the user's names on remote servers with the given ones (names by server). */
    public void setUserRemoteUserMapping( User user, Map<String, Collection<String>> namesByServer )
    {
        // The user needs an id before rows referring to it can be written.
        if ( user.getId() == null )
            user.save( true );
        // Delete then insert: every existing name goes, including those on servers the map does
        // not mention.
        try ( PreparedStatement delete = connection().prepareStatement( "DELETE FROM remoteusermapping WHERE remoteusermapping_userid = ?" ) )
        {
            delete.setInt( 1, user.getId() );
            delete.executeUpdate();
        }
        catch ( SQLException e )
        {
            throw failure( "Could not replace the remote names of " + user, e );
        }
        // Each name is a new row written at once; an empty map leaves the user with no remote
        // names.
        for ( Map.Entry<String, Collection<String>> entry : namesByServer.entrySet() )
            for ( String name : entry.getValue() )
                new RemoteUserMapping( this, user.getId(), entry.getKey(), name ).save( true );
    }

    /** Whether no user but the one with the id has the name on the server. */
    public boolean checkRemoteUserUniquiness( String remoteSystemServer, String remoteUser, Integer userId )
    {
        // A mapping of the name on the server by another user, or any mapping when userId is null,
        // makes the name not unique.
        for ( RemoteUserMapping mapping : findRemoteUserMappings( "WHERE m.remoteusermapping_server = ? AND m.remoteusermapping_remoteuser = ?",
                                                                  remoteSystemServer, remoteUser ) )
            if ( userId == null || mapping.getUserId() != userId )
                return false;
        return true;
    }

    /**
     * The user each remote system (the one with the id; null: every one) knows by the remote name:
     * the user with that name on the system's server, else the user whose login is the name; by
     * remote system id, systems with no such user left out.
     */
    public Map<Integer, User> findUserByRemoteSystemAndRemoteUser( Integer remoteSystemId, String remoteUser )
    {
        // Entries follow the id order of the remote systems.
        final Map<Integer, User> usersBySystem = new java.util.LinkedHashMap<Integer, User>();
        final List<RemoteSystem> systems = remoteSystemId == null ? remoteSystemsFind( 0, null )
            : remoteSystemsFind( 0, null, remoteSystemId.toString() );
        for ( RemoteSystem remoteSystem : systems )
        {
            final List<RemoteUserMapping> mappings = findRemoteUserMappings(
                "WHERE m.remoteusermapping_server = ? AND m.remoteusermapping_remoteuser = ?", remoteSystem.getServer(), remoteUser );
            // A mapping on the system's server wins over a login match, and only the first mapping
            // by id counts.
            final User user = mappings.isEmpty() ? userByLogin( remoteUser ) : loadEngineObjectById( User.class, mappings.get( 0 ).getUserId() );
            if ( user != null )
                usersBySystem.put( remoteSystem.getId(), user );
        }
        return usersBySystem;
    }

    // ---------------------------------------------------------------- remote systems of reviews and templates

    /**
     * The relations of templates to issue trackers, of the template and the remote system (each
     * left out when null), only those that create work items when onlyAutoCreateDefect; at most max
     * of them (all for 0 or less).
     */
    public List<RemoteSystemReviewTemplateRelation> getRemoteSystemReviewTemplateRelations( int max, Integer templateId, Integer remoteSystemId,
                                                                                          boolean onlyAutoCreateDefect )
    {
        // WHERE 1 = 1 lets every optional criterion start with AND.
        final StringBuilder sql = new StringBuilder( "SELECT " ).append( RemoteSystemReviewTemplateRelation.COLUMNS )
            .append( " FROM remotesystemreviewtemplaterelation t WHERE 1 = 1" );
        final List<Object> parameters = new ArrayList<Object>();
        if ( templateId != null )
        {
            sql.append( " AND t.remotesystemreviewtemplaterelation_templateid = ?" );
            parameters.add( templateId );
        }
        if ( remoteSystemId != null )
        {
            sql.append( " AND t.remotesystemreviewtemplaterelation_remotesystemid = ?" );
            parameters.add( remoteSystemId );
        }
        if ( onlyAutoCreateDefect )
        {
            sql.append( " AND t.remotesystemreviewtemplaterelation_autocreatedefect = ?" );
            parameters.add( CHAR_Y.toString() );
        }
        sql.append( " ORDER BY t.remotesystemreviewtemplaterelation_id LIMIT ?" );
        // The LIMIT value is added last, matching its placeholder at the end.
        parameters.add( max > 0 ? max : Integer.MAX_VALUE );
        final List<RemoteSystemReviewTemplateRelation> result = new ArrayList<RemoteSystemReviewTemplateRelation>();
        try ( PreparedStatement query = connection().prepareStatement( sql.toString() ) )
        {
            bind( query, parameters );
            try ( ResultSet rs = query.executeQuery() )
            {
                while ( rs.next() )
                    result.add( new RemoteSystemReviewTemplateRelation( this, rs ) );
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the remote systems of templates", e );
        }
        return result;
    }

    /** Sets, at once, whether the template's external defects create work items in the remote system and the project they go to. */
    public void remoteSystemReviewTemplateRelationCreateOrUpdate( Integer templateId, int remoteSystemId, Character autoCreateDefect, String defaultProject )
    {
        // Looks for a relation of the pair with max 1; finding none builds a new one from the
        // values.
        final List<RemoteSystemReviewTemplateRelation> found = getRemoteSystemReviewTemplateRelations( 1, templateId, remoteSystemId, false );
        final RemoteSystemReviewTemplateRelation relation = found.isEmpty()
            ? new RemoteSystemReviewTemplateRelation( this, templateId, remoteSystemId, autoCreateDefect, defaultProject ) : found.get( 0 );
        // The setters run in both cases, so a found relation takes the new values before the
        // immediate save.
        relation.setAutoCreateDefect( autoCreateDefect );
        relation.setDefaultProject( defaultProject );
        relation.save( true );
    }

    /**
     * The links of reviews to remote items with the id, review, remote system, key on the remote
     * system, title and status (each left out when null), at most max of them (all for 0 or less).
     */
    public List<RemoteSystemReviewRelation> remoteSystemReviewRelationFind( int max, Integer id, Integer reviewId, Integer remoteSystemId,
                                                                           String remoteId, String title, String status )
    {
        // Parallel arrays: column suffix i goes with value i, e.g. reviewId 7 adds "AND
        // l.remotesystemreviewrelation_reviewid = ?" bound to 7.
        final String[] columns = { "id", "reviewid", "remotesystemid", "remoteid", "title", "status" };
        final Object[] values = { id, reviewId, remoteSystemId, remoteId, title, status };
        final StringBuilder sql = new StringBuilder( "SELECT " ).append( RemoteSystemReviewRelation.COLUMNS )
            .append( " FROM remotesystemreviewrelation l WHERE 1 = 1" );
        final List<Object> parameters = new ArrayList<Object>();
        for ( int i = 0; i < columns.length; i++ )
            if ( values[i] != null )
            {
                sql.append( " AND l.remotesystemreviewrelation_" ).append( columns[i] ).append( " = ?" );
                parameters.add( values[i] );
            }
        // The LIMIT value is the last parameter.
        sql.append( " ORDER BY l.remotesystemreviewrelation_id LIMIT ?" );
        parameters.add( max > 0 ? max : Integer.MAX_VALUE );
        final List<RemoteSystemReviewRelation> result = new ArrayList<RemoteSystemReviewRelation>();
        try ( PreparedStatement query = connection().prepareStatement( sql.toString() ) )
        {
            bind( query, parameters );
            try ( ResultSet rs = query.executeQuery() )
            {
                while ( rs.next() )
                    result.add( new RemoteSystemReviewRelation( this, rs ) );
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the remote items of reviews", e );
        }
        return result;
    }

    // ---------------------------------------------------------------- syntax highlighting

    /** The syntax highlighting schemas this engine stores. */
    public IHighlightingSchemasManager getHighlightingSchemasManager()
    {
        // A new manager over this engine on each call.
        return new HighlightingSchemasManager( this );
    }

    // ---------------------------------------------------------------- stored reports

    /** The stored reports with their filters, by category (those of a category together) and id. */
    public List<ReportTemplate> reportTemplatesGetAll()
    {
        try
        {
            // An empty condition and null parameter read every stored report.
            return ReportTemplate.find( this, "", null );
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the report templates", e );
        }
    }

    // ---------------------------------------------------------------- web core

    /** The logos an administrator uploaded, kept under the folder of the file-content store. */
    public com.welvitro.ccollab.datamodel.images.IImageManager getImageManager()
    {
        // The folder is the static content cache path, canonicalized.
        return new com.welvitro.ccollab.datamodel.images.ImageManager(
            com.welvitro.util.PathUtils.canonicalize( SystemGlobals.getContentCache() ) );
    }

    /**
     * The chat widget script that the administration pages and the dashboard add to the page: the
     * file drift.js that an administrator put into the folder of the file-content store, null
     * when there is none.
     */
    public String getDriftJavaScriptContent()
    {
        // The file must sit directly in the content cache folder; a missing file or a directory of
        // that name gives null.
        final java.io.File file = new java.io.File( SystemGlobals.getContentCache(), "drift.js" );
        if ( !file.isFile() )
            return null;
        try
        {
            // Read whole and decoded as UTF-8.
            return new String( java.nio.file.Files.readAllBytes( file.toPath() ), java.nio.charset.StandardCharsets.UTF_8 );
        }
        catch ( java.io.IOException e )
        {
            // IO failures surface as DataModelException, like SQL ones.
            throw new DataModelException( "Could not read " + file + ": " + e.getMessage(), e );
        }
    }

    /**
     * How many rows the table of the row class holds: the class XyzData keeps its rows in table
     * xyz.
     *
     * @throws IllegalArgumentException for a class whose table is not one of the data model's
     */
    public int getObjectDataCount( Class<?> dataClass )
    {
        // Derives the table from the simple name: ReviewTemplateData gives "reviewtemplate"; a
        // name without the suffix gives "", which the check then rejects.
        final String name = dataClass.getSimpleName();
        final String table = name.endsWith( "Data" ) ? name.substring( 0, name.length() - 4 ).toLowerCase( java.util.Locale.ROOT ) : "";
        if ( !DatabaseEngineImplementation.getDataTables().contains( table ) )
            throw new IllegalArgumentException( "no table of the data model holds " + dataClass.getName() );
        // The table name enters the SQL text only after it was found among the data model's
        // tables.
        try ( Statement query = connection().createStatement();
              ResultSet rs = query.executeQuery( "SELECT COUNT(*) FROM " + table ) )
        {
            rs.next();
            return rs.getInt( 1 );
        }
        catch ( SQLException e )
        {
            throw failure( "Could not count the rows of " + table, e );
        }
    }

    /** The active members of the group, who may take the review pool assignments given to it; by login. */
    public List<User> usersCanTakeReviewPool( GroupDescription group )
    {
        final List<User> result = new ArrayList<User>();
        // Inactive members are filtered out in Java after usersByGroup read them all.
        for ( User user : usersByGroup( group ) )
            if ( user.isActive() )
                result.add( user );
        return result;
    }

    /**
     * The ids of the ten reviews the user worked on last (as Workflow.registerUserActivity records
     * it in table activity), the latest first.
     */
    List<Integer> recentReviewIds( User user )
    {
        final List<Integer> result = new ArrayList<Integer>();
        if ( user.getId() == null )
            return result;
        // Grouped by review so each appears once, ordered by its latest activity with ties by
        // review id; the join with review drops activity of reviews no longer stored.
        try ( PreparedStatement query = connection().prepareStatement(
            "SELECT activity_reviewid FROM activity INNER JOIN review ON (review_id = activity_reviewid) WHERE activity_userid = ?"
            + " GROUP BY activity_reviewid ORDER BY MAX(activity_lastdate) DESC, activity_reviewid DESC LIMIT 10" ) )
        {
            query.setInt( 1, user.getId() );
            try ( ResultSet rs = query.executeQuery() )
            {
                while ( rs.next() )
                    result.add( rs.getInt( 1 ) );
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the recent reviews of " + user, e );
        }
        return result;
    }

    // ---------------------------------------------------------------- groups: administrators, parents and children

    /** Per database: each group's id to the ids of its parent groups (from table groupgroups). */
    private static final Map<DatabaseEngineImplementation, Map<Integer, Set<Integer>>> GROUP_PARENTS =
        new java.util.WeakHashMap<DatabaseEngineImplementation, Map<Integer, Set<Integer>>>();

    /** Forgets the relations of groups read so far (of every database); the next use reads them again. */
    public static void clearGroupParentsCache()
    {
        // Static and shared by every engine, hence the lock; the next groupParentIds call reads
        // the table again.
        synchronized ( GROUP_PARENTS )
        {
            GROUP_PARENTS.clear();
        }
    }

    /** Each group's id to the ids of its parents. */
    private Map<Integer, Set<Integer>> groupParentIds()
    {
        // Only the lookup happens under the lock; the table is read outside it, so two engines may
        // read at once and the later put replaces the earlier map.
        synchronized ( GROUP_PARENTS )
        {
            final Map<Integer, Set<Integer>> known = GROUP_PARENTS.get( impl );
            if ( known != null )
                return known;
        }
        final Map<Integer, Set<Integer>> parents = new HashMap<Integer, Set<Integer>>();
        try ( Statement statement = connection().createStatement();
              ResultSet rs = statement.executeQuery( "SELECT groupgroups_parentid, groupgroups_childid FROM groupgroups" ) )
        {
            while ( rs.next() )
            {
                // Keyed by child: each child id maps to its parent ids in the order the rows came.
                Set<Integer> ids = parents.get( rs.getInt( 2 ) );
                if ( ids == null )
                {
                    ids = new LinkedHashSet<Integer>();
                    parents.put( rs.getInt( 2 ), ids );
                }
                ids.add( rs.getInt( 1 ) );
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the relations of the groups", e );
        }
        synchronized ( GROUP_PARENTS )
        {
            // Cached per back-end object; the WeakHashMap lets the entry go once that back-end is
            // no longer referenced.
            GROUP_PARENTS.put( impl, parents );
        }
        return parents;
    }

    /**
     * Each of the groups mapped to its parents. With withAncestors the map also holds every
     * ancestor of the groups (mapped to its own parents); without, only the given groups, each
     * related to those of its parents that are among them.
     */
    public Map<GroupDescription, Set<GroupDescription>> groupsRelateParents( Collection<GroupDescription> groups, boolean withAncestors )
    {
        // Parent relations come from the shared cache, which every relation change clears, so the
        // map is current.
        final Map<Integer, Set<Integer>> parentIds = groupParentIds();
        final Map<Integer, GroupDescription> byId = new HashMap<Integer, GroupDescription>();
        // Used as a stack: the group added last is processed next.
        final List<GroupDescription> pending = new ArrayList<GroupDescription>( groups );
        final Map<GroupDescription, Set<GroupDescription>> result = new HashMap<GroupDescription, Set<GroupDescription>>();
        for ( GroupDescription group : groups )
            if ( group.getId() != null )
                byId.put( group.getId(), group );
        while ( !pending.isEmpty() )
        {
            final GroupDescription group = pending.remove( pending.size() - 1 );
            // A group already in the result is skipped, which also ends the walk on cyclic
            // relations.
            if ( result.containsKey( group ) )
                continue;
            final Set<GroupDescription> parents = new LinkedHashSet<GroupDescription>();
            // An unsaved group has no stored parents.
            final Set<Integer> ids = group.getId() == null ? null : parentIds.get( group.getId() );
            if ( ids != null )
                for ( Integer id : ids )
                {
                    GroupDescription parent = byId.get( id );
                    // Without withAncestors a parent outside the given groups is left out; with it
                    // the parent is loaded and joins the walk.
                    if ( parent == null && withAncestors )
                    {
                        parent = loadEngineObjectById( GroupDescription.class, id );
                        if ( parent != null )
                            byId.put( id, parent );
                    }
                    if ( parent != null )
                    {
                        parents.add( parent );
                        pending.add( parent );
                    }
                }
            // Every visited group gets an entry, even one with no parents.
            result.put( group, parents );
        }
        return result;
    }

    /** The parents of the group, by title. */
    public List<GroupDescription> groupsByChildGroup( GroupDescription child )
    {
        // An unsaved group has no stored relations, so no query runs.
        if ( child.getId() == null )
            return new ArrayList<GroupDescription>();
        return findGroups( "INNER JOIN groupgroups r ON (r.groupgroups_parentid = g.groupdescription_id) WHERE r.groupgroups_childid = ?",
                           child.getId() );
    }

    /** The child groups of the group, by title. */
    public List<GroupDescription> groupsByParentGroup( GroupDescription parent )
    {
        if ( parent.getId() == null )
            return new ArrayList<GroupDescription>();
        return findGroups( "INNER JOIN groupgroups r ON (r.groupgroups_childid = g.groupdescription_id) WHERE r.groupgroups_parentid = ?",
                           parent.getId() );
    }

    /** Makes child a child group of parent, at once; groups not yet written are written first. */
    public void groupMemberAdd( GroupDescription parent, GroupDescription child )
    {
        if ( parent.getId() == null )
            parent.save( true );
        if ( child.getId() == null )
            child.save( true );
        // An existing relation, read from the cached parent map, is left alone so no second row is
        // inserted.
        if ( groupParentIds().containsKey( child.getId() ) && groupParentIds().get( child.getId() ).contains( parent.getId() ) )
            return;
        try ( PreparedStatement insert = connection().prepareStatement(
            "INSERT INTO groupgroups (groupgroups_parentid, groupgroups_childid) VALUES (?, ?)" ) )
        {
            insert.setInt( 1, parent.getId() );
            insert.setInt( 2, child.getId() );
            insert.executeUpdate();
        }
        catch ( SQLException e )
        {
            throw failure( "Could not add " + child + " to " + parent, e );
        }
        // Every change to the relations rewrites the whole ancestry table.
        groupAncestryRebuild();
    }

    /** Ends child's place in parent, at once. */
    public void groupMemberRemove( GroupDescription parent, GroupDescription child )
    {
        if ( parent.getId() == null || child.getId() == null )
            return;
        try ( PreparedStatement delete = connection().prepareStatement(
            "DELETE FROM groupgroups WHERE groupgroups_parentid = ? AND groupgroups_childid = ?" ) )
        {
            delete.setInt( 1, parent.getId() );
            delete.setInt( 2, child.getId() );
            delete.executeUpdate();
        }
        catch ( SQLException e )
        {
            throw failure( "Could not remove " + child + " from " + parent, e );
        }
        groupAncestryRebuild();
    }

    /** Writes table groupancestry anew from the relations: each group with itself and each of its ancestors. */
    private void groupAncestryRebuild()
    {
        // The cache is cleared first so the rebuild reads the relations just changed.
        clearGroupParentsCache();
        final Map<Integer, Set<Integer>> parentIds = groupParentIds();
        try ( Statement statement = connection().createStatement() )
        {
            // The table is emptied and refilled from scratch, not patched.
            statement.executeUpdate( "DELETE FROM groupancestry" );
            final List<Integer> groupIds = new ArrayList<Integer>();
            // Every group gets rows, including groups with no relations, which get only the row of
            // themselves.
            try ( ResultSet rs = statement.executeQuery( "SELECT groupdescription_id FROM groupdescription" ) )
            {
                while ( rs.next() )
                    groupIds.add( rs.getInt( 1 ) );
            }
            try ( PreparedStatement insert = connection().prepareStatement(
                "INSERT INTO groupancestry (groupancestry_ancestorid, groupancestry_descendantid) VALUES (?, ?)" ) )
            {
                for ( Integer groupId : groupIds )
                {
                    final Set<Integer> ancestors = new LinkedHashSet<Integer>();
                    final List<Integer> pending = new ArrayList<Integer>();
                    // Each group starts its own set, so queries on groupancestry always include
                    // the group itself.
                    pending.add( groupId );
                    while ( !pending.isEmpty() )
                    {
                        final Integer id = pending.remove( pending.size() - 1 );
                        // A group already in the set is not walked again, so cycles end.
                        if ( !ancestors.add( id ) )
                            continue;
                        if ( parentIds.containsKey( id ) )
                            pending.addAll( parentIds.get( id ) );
                    }
                    // With A parent of B and B parent of C, C gets the rows (C,C), (B,C) and
                    // (A,C).
                    for ( Integer ancestor : ancestors )
                    {
                        insert.setInt( 1, ancestor );
                        insert.setInt( 2, groupId );
                        insert.addBatch();
                    }
                }
                // One batch for all groups.
                insert.executeBatch();
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not write the ancestry of the groups", e );
        }
    }

    /** The groups the user administers, by title. */
    public List<GroupDescription> groupsByAdmin( User user )
    {
        if ( user.getId() == null )
            return new ArrayList<GroupDescription>();
        return findGroups( "INNER JOIN groupadmins a ON (a.groupadmins_groupid = g.groupdescription_id) WHERE a.groupadmins_adminuserid = ?",
                           user.getId() );
    }

    /** The administrators of the group, by login. */
    public List<User> usersGroupAdmins( GroupDescription group )
    {
        if ( group.getId() == null )
            return new ArrayList<User>();
        // The condition starts with a space because findUsers appends it right after FROM user.
        return findUsers( " INNER JOIN groupadmins ON (groupadmins_adminuserid = user_id) WHERE groupadmins_groupid = ?", group.getId() );
    }

    /** The ids of the users who administer at least one group. */
    public List<Integer> userIdsGroupAdmins()
    {
        final List<Integer> ids = new ArrayList<Integer>();
        // Distinct ids in ascending order.
        try ( Statement statement = connection().createStatement();
              ResultSet rs = statement.executeQuery( "SELECT DISTINCT groupadmins_adminuserid FROM groupadmins ORDER BY groupadmins_adminuserid" ) )
        {
            while ( rs.next() )
                ids.add( rs.getInt( 1 ) );
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the group administrators", e );
        }
        return ids;
    }

    /** Makes the user an administrator of the group, at once; a group not yet written is written first. */
    public void groupMemberAdminAdd( GroupDescription group, User user )
    {
        if ( group.getId() == null )
            group.save( true );
        // contains compares against the instances from the identity map, the ones this engine
        // hands out, so a duplicate row is avoided.
        if ( usersGroupAdmins( group ).contains( user ) )
            return;
        try ( PreparedStatement insert = connection().prepareStatement(
            "INSERT INTO groupadmins (groupadmins_groupid, groupadmins_adminuserid) VALUES (?, ?)" ) )
        {
            insert.setInt( 1, group.getId() );
            // The user must already have an id: unlike the group, it is not written here.
            insert.setInt( 2, user.getId() );
            insert.executeUpdate();
        }
        catch ( SQLException e )
        {
            throw failure( "Could not make " + user + " an administrator of " + group, e );
        }
    }

    /** Ends the user's administration of the group, at once. */
    public void groupMemberAdminRemove( GroupDescription group, User user )
    {
        if ( group.getId() == null || user.getId() == null )
            return;
        try ( PreparedStatement delete = connection().prepareStatement(
            "DELETE FROM groupadmins WHERE groupadmins_groupid = ? AND groupadmins_adminuserid = ?" ) )
        {
            delete.setInt( 1, group.getId() );
            delete.setInt( 2, user.getId() );
            delete.executeUpdate();
        }
        catch ( SQLException e )
        {
            throw failure( "Could not remove " + user + " from the administrators of " + group, e );
        }
    }

    /** The group of the built-in type (All Users); made, with that title, the first time it is asked for. */
    public GroupDescription groupFindBuiltIn( GroupDescription.GroupType type )
    {
        // Only built-in types are accepted.
        if ( !type.isBuiltIn() )
            throw new IllegalArgumentException( "no built-in group type: " + type );
        // Looked up by the stored type name; if several exist, the first by title is used.
        final List<GroupDescription> found = findGroups( "WHERE g.groupdescription_type = ?", type.name() );
        if ( !found.isEmpty() )
            return found.get( 0 );
        // Made with a fresh GUID and the fixed title "All Users", then written at once.
        final GroupDescription group = new GroupDescription( this, Hashing.getGuid(), type );
        group.setTitle( "All Users" );
        group.save( true );
        return group;
    }

    /** The group with the guid, null if none. */
    public GroupDescription groupByGuid( String guid )
    {
        // A null guid short-circuits to null.
        if ( guid == null )
            return null;
        final List<GroupDescription> found = findGroups( "WHERE g.groupdescription_guid = ?", guid );
        return found.isEmpty() ? null : found.get( 0 );
    }

    /** Deletes the group at once with its memberships, administrators and relations; its reviews keep no group. */
    void groupDelete( GroupDescription group )
    {
        if ( group.getId() == null )
            return;
        // Only the groupdescription row is deleted here; rows referring to it are handled by the
        // database.
        try ( PreparedStatement delete = connection().prepareStatement( "DELETE FROM groupdescription WHERE groupdescription_id = ?" ) )
        {
            delete.setInt( 1, group.getId() );
            delete.executeUpdate();
        }
        catch ( SQLException e )
        {
            throw failure( "Could not delete " + group, e );
        }
        // Forgotten in the queue and identity map, then the ancestry is rewritten without the
        // group.
        unsaved.remove( group );
        groups.remove( group.getId() );
        groupAncestryRebuild();
    }

    /** The users the query part (joins and WHERE, with its parameters) finds, by login, one instance per id. */
    private List<User> findUsers( String condition, Object... values )
    {
        final List<User> result = new ArrayList<User>();
        // The condition must start with a space since it follows FROM user directly.
        final String sql = "SELECT " + UserData.COLUMNS + " FROM user" + condition + " ORDER BY user_login, user_id";
        try ( PreparedStatement query = connection().prepareStatement( sql ) )
        {
            for ( int i = 0; i < values.length; i++ )
                query.setObject( i + 1, values[i] );
            try ( ResultSet rs = query.executeQuery() )
            {
                while ( rs.next() )
                {
                    final UserData data = UserData.read( rs );
                    User user = users.get( data.id );
                    if ( user == null )
                    {
                        user = new User( this, data );
                        users.put( data.id, user );
                    }
                    result.add( user );
                }
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the users", e );
        }
        return result;
    }

    /**
     * The objects of the row class (UserData, GroupDescriptionData, any IEngineObjectData whose
     * object loadEngineObjectById loads) with the ids, by id; ids of none are left out.
     */
    public <T extends IEngineObject> Map<Integer, T> loadByIds( Class<? extends IEngineObjectData<T>> dataClass, Collection<Integer> ids )
    {
        Class<?> type = null;
        // Scans only the interfaces the class implements directly for IEngineObjectData<T> and
        // takes T as the type to load; a class inheriting the interface from a superclass is
        // rejected.
        for ( java.lang.reflect.Type declared : dataClass.getGenericInterfaces() )
            if ( declared instanceof java.lang.reflect.ParameterizedType
                 && ( (java.lang.reflect.ParameterizedType) declared ).getRawType() == IEngineObjectData.class )
                type = (Class<?>) ( (java.lang.reflect.ParameterizedType) declared ).getActualTypeArguments()[0];
        if ( type == null )
            throw new IllegalArgumentException( "not a row class of the data model: " + dataClass.getName() );
        final Map<Integer, T> result = new java.util.LinkedHashMap<Integer, T>();
        for ( Integer id : ids )
        {
            @SuppressWarnings( "unchecked" )
            final T object = (T) loadEngineObjectById( type.asSubclass( IEngineObject.class ), id );
            // Ids with no object are left out; the map keeps the ids' iteration order.
            if ( object != null )
                result.put( id, object );
        }
        return result;
    }

    /**
     * The users who may take part in reviews, by login: the active ones (the system administrator
     * only if the setting allows it), members of the group (or of a group below it; all users when
     * the built-in group is below it) when one is given.
     */
    public List<User> usersPossibleReviewParticipants( GroupDescription group )
    {
        final List<User> candidates;
        // A null group, a built-in group, or one with the built-in group below it all stand for
        // every active user.
        if ( group == null || group.getType().isBuiltIn() || groupHasBuiltInBelow( group ) )
            candidates = findUsers( " WHERE user_active = ?", CHAR_Y.toString() );
        else
        {
            // An unsaved group has no members.
            if ( group.getId() == null )
                return new ArrayList<User>();
            // groupancestry holds each group with itself, so members of the group and of every
            // group below it match.
            candidates = findUsers( " WHERE user_active = ? AND user_id IN (SELECT groupusers_userid FROM groupusers INNER JOIN groupancestry"
                                    + " ON (groupancestry_descendantid = groupusers_groupid) WHERE groupancestry_ancestorid = ?)",
                                    CHAR_Y.toString(), group.getId() );
        }
        final User system = userGetSystem();
        // remove works because findUsers and userGetSystem both return identity-map instances, so
        // the system user is the same object in the list.
        if ( system != null && !getSystemGlobals().getAllowSysadminReviews() )
            candidates.remove( system );
        return candidates;
    }

    /** Whether the built-in group of all users is among the groups below the group (then every user is a member). */
    private boolean groupHasBuiltInBelow( GroupDescription group )
    {
        // An unsaved group has no stored ancestry.
        if ( group.getId() == null )
            return false;
        // Counts ALL_USERS groups among the group's descendants, the group itself included.
        try ( PreparedStatement query = connection().prepareStatement(
            "SELECT COUNT(*) FROM groupancestry INNER JOIN groupdescription ON (groupdescription_id = groupancestry_descendantid) "
            + "WHERE groupancestry_ancestorid = ? AND groupdescription_type = ?" ) )
        {
            query.setInt( 1, group.getId() );
            query.setString( 2, GroupDescription.GroupType.ALL_USERS.name() );
            try ( ResultSet rs = query.executeQuery() )
            {
                rs.next();
                return rs.getInt( 1 ) > 0;
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the groups below " + group, e );
        }
    }

    /**
     * Rows {id, display name} of the possible review participants (see usersPossibleReviewParticipants)
     * whose login or name holds the query (ignoring case), by display name, at most max of them.
     */
    public Object[][] getParticipantDropdownData( String query, GroupDescription group, int max )
    {
        // The empty needle matches every candidate, since contains("") is true.
        final String needle = query == null ? "" : query.trim().toLowerCase( java.util.Locale.ROOT );
        final List<User> matching = new ArrayList<User>();
        for ( User user : usersPossibleReviewParticipants( group ) )
            if ( user.getLogin().toLowerCase( java.util.Locale.ROOT ).contains( needle )
                 || user.getDisplayName().toLowerCase( java.util.Locale.ROOT ).contains( needle ) )
                matching.add( user );
        // Sorted by display name without case; the sort is stable, so equal names keep their login
        // order.
        java.util.Collections.sort( matching, new java.util.Comparator<User>()
        {
            @Override
            public int compare( User a, User b )
            {
                return String.CASE_INSENSITIVE_ORDER.compare( a.getDisplayName(), b.getDisplayName() );
            }
        } );
        // A max of 0 or less returns every match.
        final int size = max > 0 ? Math.min( max, matching.size() ) : matching.size();
        final Object[][] rows = new Object[size][];
        for ( int i = 0; i < size; i++ )
            rows[i] = new Object[] { matching.get( i ).getId(), matching.get( i ).getDisplayName() };
        return rows;
    }

    /** Reads the user's times of log-in, log-out and last activity anew (other engines may have written them). */
    void userRefreshActivity( User user )
    {
        // The fresh row is handed to user.refreshActivity, which takes what it needs from it.
        if ( user.getId() == null )
            return;
        try ( PreparedStatement query = connection().prepareStatement( "SELECT " + UserData.COLUMNS + " FROM user WHERE user_id = ?" ) )
        {
            query.setInt( 1, user.getId() );
            try ( ResultSet rs = query.executeQuery() )
            {
                if ( rs.next() )
                    user.refreshActivity( UserData.read( rs ) );
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read user " + user, e );
        }
    }

    /** Writes the ancestry of every group anew from the relations of the groups (table groupancestry). */
    public void groupsRebuildAncestry()
    {
        groupAncestryRebuild();
    }

    /** The column of a group property named in a search (title, active, reportingOnly, ...), checked against the columns read. */
    private String groupColumn( String property )
    {
        // The g. prefix is part of both the result and the check, because GroupDescription.COLUMNS
        // uses that alias.
        final String column = "g." + impl.getDialect().getNormalizedFieldName( "groupdescription", property );
        if ( !java.util.Arrays.asList( GroupDescription.COLUMNS.split( ", " ) ).contains( column ) )
            throw new IllegalArgumentException( "groups have no property " + property );
        return column;
    }

    /** The WHERE clause (or "") of the filters on groups; their values are added to the parameters (characters as text). */
    private String groupWhere( List<CriteriaFilter> filters, List<Object> parameters )
    {
        final StringBuilder where = new StringBuilder();
        for ( CriteriaFilter filter : filters )
        {
            where.append( where.length() == 0 ? " WHERE " : " AND " );
            final String column = groupColumn( filter.getField() );
            if ( filter.isValueField() )
                where.append( column ).append( ' ' ).append( filter.getOperator().getSql() ).append( ' ' )
                     .append( groupColumn( String.valueOf( filter.getValue() ) ) );
            else if ( filter.getOperator() == CriteriaFilter.Operator.LIKE )
            {
                where.append( "LOWER(" ).append( column ).append( ") LIKE ? ESCAPE '!'" );
                parameters.add( "%" + String.valueOf( filter.getValue() ).toLowerCase( java.util.Locale.ROOT )
                                                            .replace( "!", "!!" ).replace( "%", "!%" ).replace( "_", "!_" ) + "%" );
            }
            else
            {
                where.append( column ).append( ' ' ).append( filter.getOperator().getSql() ).append( " ?" );
                // A Character such as 'Y' is bound as the text "Y", the form flags are stored in.
                parameters.add( filter.getValue() instanceof Character ? filter.getValue().toString() : filter.getValue() );
            }
        }
        return where.toString();
    }

    /** The groups that meet every filter, sorted by the properties in the direction, from offset on, at most limit (all when 0 or less). */
    private <T extends IEngineObject> List<T> groupsWithFilter( Class<T> type, List<CriteriaFilter> filters, Pair<List<String>, String> sort,
                                                                int offset, int limit )
    {
        final List<Object> parameters = new ArrayList<Object>();
        // Builds the WHERE and ORDER BY tail first; the SELECT and FROM are prepended when the
        // statement is prepared.
        final StringBuilder sql = new StringBuilder( groupWhere( filters, parameters ) ).append( " ORDER BY " );
        final String direction = sort == null ? "ASC" : sort.getB();
        // The direction is put into the SQL text, so anything but ASC or DESC throws.
        if ( !"ASC".equalsIgnoreCase( direction ) && !"DESC".equalsIgnoreCase( direction ) )
            throw new IllegalArgumentException( "no sort direction " + direction );
        if ( sort != null )
            for ( String property : sort.getA() )
                sql.append( groupColumn( property ) ).append( ' ' ).append( direction ).append( ", " );
        // The id is the final sort key, as in the user search.
        sql.append( "g.groupdescription_id " ).append( direction ).append( " LIMIT ? OFFSET ?" );
        parameters.add( limit > 0 ? limit : Integer.MAX_VALUE );
        parameters.add( Math.max( offset, 0 ) );
        final List<T> result = new ArrayList<T>();
        try ( PreparedStatement query = connection().prepareStatement( "SELECT " + GroupDescription.COLUMNS + " FROM groupdescription g" + sql ) )
        {
            bind( query, parameters );
            try ( ResultSet rs = query.executeQuery() )
            {
                while ( rs.next() )
                {
                    // Known groups keep their instance.
                    GroupDescription group = groups.get( rs.getInt( 1 ) );
                    if ( group == null )
                    {
                        group = new GroupDescription( this, rs );
                        groups.put( group.getId(), group );
                    }
                    result.add( type.cast( group ) );
                }
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not search the groups", e );
        }
        return result;
    }

    private int groupsCountWithFilter( List<CriteriaFilter> filters )
    {
        final List<Object> parameters = new ArrayList<Object>();
        // Uses the same filter clause as groupsWithFilter.
        final String sql = "SELECT COUNT(*) FROM groupdescription g" + groupWhere( filters, parameters );
        try ( PreparedStatement query = connection().prepareStatement( sql ) )
        {
            bind( query, parameters );
            try ( ResultSet rs = query.executeQuery() )
            {
                rs.next();
                return rs.getInt( 1 );
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not count the groups", e );
        }
    }

    /**
     * The object of the row class's data model type (the class named like the row class without
     * "Data", e.g. ReviewTemplateData: ReviewTemplate) with the id, null if none.
     *
     * @throws IllegalArgumentException for a class that names no type of the data model
     */
    public IEngineObject loadById( Class<?> dataClass, Integer id )
    {
        // Requires the Data suffix; e.g. com.x.ReviewTemplateData maps to the class
        // com.x.ReviewTemplate in the same package.
        final String name = dataClass.getName();
        if ( !name.endsWith( "Data" ) )
            throw new IllegalArgumentException( "not a row class of the data model: " + name );
        try
        {
            // A missing class and one that is not an IEngineObject both become
            // IllegalArgumentException.
            return loadEngineObjectById( Class.forName( name.substring( 0, name.length() - 4 ) ).asSubclass( IEngineObject.class ), id );
        }
        catch ( ClassNotFoundException | ClassCastException e )
        {
            throw new IllegalArgumentException( "not a row class of the data model: " + name, e );
        }
    }

    /** The groups the user sees, by title: all for an administrator, else those the user is a member or an administrator of. */
    public List<GroupDescription> groupsFind( User user )
    {
        // A null user is treated like an administrator and sees every group.
        if ( user == null || user.isAdministrator() )
            return groupsFind();
        if ( user.getId() == null )
            return new ArrayList<GroupDescription>();
        // The user id is bound twice, once for each subquery.
        return findGroups( "WHERE g.groupdescription_id IN (SELECT groupusers_groupid FROM groupusers WHERE groupusers_userid = ?)"
                           + " OR g.groupdescription_id IN (SELECT groupadmins_groupid FROM groupadmins WHERE groupadmins_adminuserid = ?)",
                           user.getId(), user.getId() );
    }

    // ---------------------------------------------------------------- review materials, conversations, comments and defects

    /** The classes of the review's materials and conversations that loadEngineObjectById loads. */
    private static final List<Class<?>> CONTENT_TYPES = java.util.Arrays.<Class<?>>asList( Changelist.class, Version.class, Conversation.class,
                                                                                           Comment.class, Defect.class, PageCoordinate.class,
                                                                                           SpreadsheetCell.class, Assignment.class );

    /** Gaps between two activities of a user up to this long count as time spent. */
    public static final long ACTIVITY_IDLE_MILLIS = 15 * 60 * 1000L;

    /** The loaded objects of CONTENT_TYPES, one instance per class and id. */
    private final Map<String, EngineObjectBase> contentObjects = new HashMap<String, EngineObjectBase>();
    /**
     * Set from the builder; null when none was given.
     */
    private INotifier notifier;
    private com.welvitro.ccollab.binary.DocumentProvider documentProvider;
    private com.welvitro.ccollab.binary.SpreadsheetProvider spreadsheetProvider;

    /** Renders the pages of document versions; null when the server converts no documents. */
    public com.welvitro.ccollab.binary.DocumentProvider getDocumentProvider()
    {
        return documentProvider;
    }

    /** Reads spreadsheet versions as workbooks; null when the server reads none. */
    public com.welvitro.ccollab.binary.SpreadsheetProvider getSpreadsheetProvider()
    {
        return spreadsheetProvider;
    }

    /**
     * Key of contentObjects, e.g. "Defect#42"; the class name keeps equal ids of different types
     * apart.
     */
    private static String contentKey( Class<?> type, Integer id )
    {
        return type.getSimpleName() + "#" + id;
    }

    /** Keeps a written object of CONTENT_TYPES as the instance of its id. */
    private void rememberContent( EngineObjectBase object )
    {
        // Only written objects, which have an id, are kept.
        if ( CONTENT_TYPES.contains( object.getClass() ) && object.getId() != null )
            contentObjects.put( contentKey( object.getClass(), object.getId() ), object );
    }

    /** The SELECT (columns and FROM, with the alias the columns use) of a class of CONTENT_TYPES. */
    private static String contentSelect( Class<?> type )
    {
        // Each select ends with the alias and a space: conditions are appended directly, and
        // loadContent parses the alias from this exact form.
        if ( type == Changelist.class )
            return "SELECT " + Changelist.COLUMNS + " FROM changelist c ";
        if ( type == Version.class )
            return "SELECT " + Version.COLUMNS + " FROM version v ";
        if ( type == Conversation.class )
            return "SELECT " + Conversation.COLUMNS + " FROM conversation n ";
        if ( type == Comment.class )
            return "SELECT " + Comment.COLUMNS + " FROM comment m ";
        if ( type == Defect.class )
            return "SELECT " + Defect.COLUMNS + " FROM defect d ";
        if ( type == PageCoordinate.class )
            return "SELECT " + PageCoordinate.COLUMNS + " FROM pagecoordinate p ";
        if ( type == Assignment.class )
            return "SELECT " + Assignment.COLUMNS + " FROM assignment a ";
        // Any other class falls through to spreadsheet cells; callers only pass CONTENT_TYPES.
        return "SELECT " + SpreadsheetCell.COLUMNS + " FROM spreadsheetcell s ";
    }

    private EngineObjectBase readContent( Class<?> type, ResultSet rs ) throws SQLException
    {
        if ( type == Changelist.class )
            return new Changelist( this, rs );
        if ( type == Version.class )
            return new Version( this, rs );
        if ( type == Conversation.class )
            return new Conversation( this, rs );
        if ( type == Comment.class )
            return new Comment( this, rs );
        if ( type == Defect.class )
            return new Defect( this, rs );
        if ( type == PageCoordinate.class )
            return new PageCoordinate( this, rs );
        if ( type == Assignment.class )
            return new Assignment( this, rs );
        // The same fallback as contentSelect.
        return new SpreadsheetCell( this, rs );
    }

    /**
     * The objects of the class that the rest of the query (joins, WHERE, ORDER BY, after
     * contentSelect) finds with its parameters, one instance per id.
     */
    private <T extends EngineObjectBase> List<T> findContent( Class<T> type, String condition, Object... values )
    {
        final List<T> result = new ArrayList<T>();
        // The condition carries joins, WHERE and ORDER BY and is appended after the alias.
        try ( PreparedStatement query = connection().prepareStatement( contentSelect( type ) + condition ) )
        {
            bind( query, java.util.Arrays.asList( values ) );
            try ( ResultSet rs = query.executeQuery() )
            {
                while ( rs.next() )
                {
                    // The first column is read as the id for the cache key before a row is turned
                    // into an object.
                    final String key = contentKey( type, rs.getInt( 1 ) );
                    EngineObjectBase object = contentObjects.get( key );
                    if ( object == null )
                    {
                        object = readContent( type, rs );
                        contentObjects.put( key, object );
                    }
                    result.add( type.cast( object ) );
                }
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the " + type.getSimpleName() + " objects", e );
        }
        return result;
    }

    /** The object of a class of CONTENT_TYPES with the id, null if none. */
    private EngineObjectBase loadContent( Class<?> type, Integer id )
    {
        // The cache answers first.
        final EngineObjectBase known = contentObjects.get( contentKey( type, id ) );
        if ( known != null )
            return known;
        // Derives the id column from the select: "SELECT ... FROM defect d " becomes
        // "d.defect_id"; (?s) lets .* cross line breaks in the column list.
        final String idColumn = contentSelect( type ).replaceAll( "(?s).* FROM (\\w+) (\\w+) $", "$2.$1_id" );
        @SuppressWarnings( "unchecked" )
        final List<EngineObjectBase> found = findContent( (Class<EngineObjectBase>) type, "WHERE " + idColumn + " = ?", id );
        return found.isEmpty() ? null : found.get( 0 );
    }

    /** The versions of the changelist, by path. */
    List<Version> versionsByChangelist( Changelist changelist )
    {
        if ( changelist.getId() == null )
            return new ArrayList<Version>();
        // Sorted by path, then id.
        return findContent( Version.class, "WHERE v.version_changelistid = ? ORDER BY v.version_filepath, v.version_id", changelist.getId() );
    }

    /**
     * A new version of the file at the path in the changelist, with the content of the digest
     * (null: none yet; see Version.setContentByMd5); saved at once.
     */
    public Version versionCreateWithMd5( Integer changelistId, Integer fileId, String path, String localPath, String scmVersionName,
                                         com.welvitro.ccollab.datamodel.client.ChangeType changeType,
                                         com.welvitro.ccollab.datamodel.client.FileSource fileSource, String md5 )
    {
        // Written at once so the version has its id.
        final Version version = new Version( this, changelistId, fileId, path, localPath, scmVersionName, changeType, fileSource, md5 );
        version.save( true );
        return version;
    }

    /**
     * The review's conversation about the version (null: the review overall) at the location,
     * created (and saved at once) when there is none yet. A page coordinate or spreadsheet cell
     * is stored once per place and version.
     */
    public Conversation conversationFindOrCreate( Review review, Version version, com.welvitro.ccollab.datamodel.client.ILocator locator )
    {
        // The review needs an id before a conversation can refer to it.
        if ( review.getId() == null )
            review.save( true );
        final Integer versionId = version == null ? null : version.getId();
        final com.welvitro.ccollab.datamodel.client.LocatorType type = locator.getType();
        int line = 0;
        String label = null;
        switch ( type )
        {
            case LINE:
                line = ( (com.welvitro.ccollab.datamodel.client.LineLocator) locator ).getLineNumber();
                break;
            case COORDINATE:
            {
                final com.welvitro.ccollab.datamodel.client.CoordinateLocator coordinate = (com.welvitro.ccollab.datamodel.client.CoordinateLocator) locator;
                // Page, x, y and pin number are bound in this order to the first four
                // placeholders.
                final List<Object> place = new ArrayList<Object>( java.util.Arrays.<Object>asList( coordinate.getPage(), coordinate.getX(),
                                                                                                 coordinate.getY(), coordinate.getPinNumber() ) );
                // The version is bound only when present, because a missing one is matched with IS
                // NULL, which takes no parameter.
                if ( versionId != null )
                    place.add( versionId );
                final List<PageCoordinate> known = findContent( PageCoordinate.class,
                    "WHERE p.pagecoordinate_page = ? AND p.pagecoordinate_x = ? AND p.pagecoordinate_y = ? AND p.pagecoordinate_pinnumber = ? AND "
                    + ( versionId == null ? "p.pagecoordinate_versionid IS NULL" : "p.pagecoordinate_versionid = ?" ), place.toArray() );
                PageCoordinate stored = known.isEmpty() ? null : known.get( 0 );
                if ( stored == null )
                {
                    stored = new PageCoordinate( this, versionId, coordinate.getPage(), coordinate.getX(), coordinate.getY(), coordinate.getPinNumber() );
                    stored.save( true );
                }
                // The conversation's line stores the page coordinate's id, so each stored
                // coordinate has its own conversation.
                line = stored.getId();
                break;
            }
            case CELL:
            {
                final com.welvitro.ccollab.datamodel.client.CellLocator cell = (com.welvitro.ccollab.datamodel.client.CellLocator) locator;
                // Cells are matched by sheet, row and column only.
                final List<SpreadsheetCell> known = findContent( SpreadsheetCell.class,
                    "WHERE s.spreadsheetcell_sheet = ? AND s.spreadsheetcell_row = ? AND s.spreadsheetcell_column = ?",
                    cell.getSheet(), cell.getRow(), cell.getColumn() );
                SpreadsheetCell stored = known.isEmpty() ? null : known.get( 0 );
                if ( stored == null )
                {
                    stored = new SpreadsheetCell( this, cell.getSheet(), cell.getRow(), cell.getColumn() );
                    stored.save( true );
                }
                line = stored.getId();
                break;
            }
            case LABEL:
                label = ( (com.welvitro.ccollab.datamodel.client.LabelLocator) locator ).getLabel();
                break;
            default:
                break;
        }
        // Parameters in placeholder order: review, locator code, line; version and label follow
        // only when given.
        final List<Object> values = new ArrayList<Object>( java.util.Arrays.<Object>asList( review.getId(), String.valueOf( type.getCode() ), line ) );
        String condition = "WHERE n.conversation_reviewid = ? AND n.conversation_locatortype = ? AND n.conversation_line = ?";
        // A null version or label is matched with IS NULL, because "= ?" bound to null matches no
        // row.
        if ( versionId == null )
            condition += " AND n.conversation_versionid IS NULL";
        else
        {
            condition += " AND n.conversation_versionid = ?";
            values.add( versionId );
        }
        if ( label == null )
            condition += " AND n.conversation_label IS NULL";
        else
        {
            condition += " AND n.conversation_label = ?";
            values.add( label );
        }
        // If several conversations match, the oldest is used.
        final List<Conversation> found = findContent( Conversation.class, condition + " ORDER BY n.conversation_id", values.toArray() );
        if ( !found.isEmpty() )
            return found.get( 0 );
        // Created with the same values it was searched by, so the next call finds it.
        final Conversation conversation = new Conversation( this, review.getId(), versionId, type, line, label );
        conversation.save( true );
        return conversation;
    }

    /** The comments in the review's conversations, the oldest first. */
    List<Comment> commentsByReview( Review review )
    {
        if ( review.getId() == null )
            return new ArrayList<Comment>();
        // Comment ids ascending, read as oldest first.
        return findContent( Comment.class, "WHERE m.comment_reviewid = ? ORDER BY m.comment_id", review.getId() );
    }

    /** The defects in the review's conversations, the oldest first. */
    List<Defect> defectsByReview( Review review )
    {
        if ( review.getId() == null )
            return new ArrayList<Defect>();
        return findContent( Defect.class, "WHERE d.defect_reviewid = ? ORDER BY d.defect_id", review.getId() );
    }

    /**
     * The reviews created from createdAfter (inclusive) to createdBefore (exclusive), by the
     * creator when one is given, the latest first, at most max of them (all when max is 0 or less).
     */
    public Review[] reviewsFind( int max, Date createdAfter, Date createdBefore, User creator )
    {
        // Both dates are always bound; the range includes createdAfter and excludes createdBefore.
        String condition = "WHERE r.review_creationdate >= ? AND r.review_creationdate < ?";
        final List<Object> values = new ArrayList<Object>( java.util.Arrays.<Object>asList( createdAfter, createdBefore ) );
        if ( creator != null )
        {
            condition += " AND r.review_creatorid = ?";
            values.add( creator.getId() );
        }
        final List<Review> found = new ArrayList<Review>();
        final String sql = "SELECT " + Review.COLUMNS + " FROM review r " + condition + " ORDER BY r.review_id DESC";
        try ( PreparedStatement query = connection().prepareStatement( sql ) )
        {
            bind( query, values );
            // setMaxRows caps the rows the driver returns, in place of a LIMIT clause.
            if ( max > 0 )
                query.setMaxRows( max );
            try ( ResultSet rs = query.executeQuery() )
            {
                while ( rs.next() )
                {
                    // Known reviews keep their instance.
                    Review review = reviews.get( rs.getInt( 1 ) );
                    if ( review == null )
                    {
                        review = new Review( this, rs );
                        reviews.put( review.getId(), review );
                    }
                    found.add( review );
                }
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not search the reviews", e );
        }
        return found.toArray( new Review[found.size()] );
    }

    // ---------------------------------------------------------------- activity

    /** The activity code of time spent reviewing, and of time the review's authors spent (see Activity). */
    static final char ACTIVITY_REVIEW = 'R';
    /**
     * Stored as one-character text in activity_code; the nullable overload of
     * activityTotalDuration adds up exactly these two codes.
     */
    static final char ACTIVITY_AUTHOR = 'A';

    /** See Workflow.registerUserActivity; written at once, as time of an author ('A') when the user is one of the review's. */
    void activityRegister( User user, Review review, String source )
    {
        // The review needs an id for the activity row.
        if ( review.getId() == null )
            review.save( true );
        // One clock reading serves the comparison, the added seconds and the stored time.
        final long now = System.currentTimeMillis();
        try
        {
            Integer spanId = null;
            long last = 0;
            // Reads only the user's latest activity row, whatever its review.
            try ( PreparedStatement query = connection().prepareStatement(
                "SELECT activity_id, activity_reviewid, activity_lastdate FROM activity WHERE activity_userid = ? "
                + "ORDER BY activity_lastdate DESC, activity_id DESC LIMIT 1" ) )
            {
                query.setInt( 1, user.getId() );
                try ( ResultSet rs = query.executeQuery() )
                {
                    if ( rs.next() )
                    {
                        last = rs.getTimestamp( 3, DatabaseEngineImplementation.utcCalendar() ).getTime();
                        // The latest span is extended only when it is on the same review and at
                        // most 15 minutes (900,000 ms) old: last at 10:00 and now 10:10 extends
                        // it, now 10:20 starts a new span.
                        if ( rs.getInt( 2 ) == review.getId() && now - last <= ACTIVITY_IDLE_MILLIS )
                            spanId = rs.getInt( 1 );
                    }
                }
            }
            if ( spanId != null )
            {
                try ( PreparedStatement update = connection().prepareStatement(
                    "UPDATE activity SET activity_lastdate = ?, activity_durationsecs = activity_durationsecs + ? WHERE activity_id = ?" ) )
                {
                    UserData.setTimestamp( update, 1, new Date( now ) );
                    // Adds the whole seconds since the last activity, e.g. a 10-minute gap adds
                    // 600; max(0, ...) keeps a clock that went backwards from subtracting time.
                    update.setLong( 2, Math.max( 0, ( now - last ) / 1000 ) );
                    update.setInt( 3, spanId );
                    update.executeUpdate();
                }
                // Extending ends here without a new row.
                return;
            }
            try ( PreparedStatement insert = connection().prepareStatement(
                "INSERT INTO activity (activity_userid, activity_reviewid, activity_code, activity_source, activity_startsecs, activity_lastdate, "
                + "activity_durationsecs) VALUES (?, ?, ?, ?, ?, ?, 0)" ) )
            {
                insert.setInt( 1, user.getId() );
                insert.setInt( 2, review.getId() );
                // The code is decided only when a span starts; extensions keep it.
                insert.setString( 3, String.valueOf( review.getAuthors().contains( user ) ? ACTIVITY_AUTHOR : ACTIVITY_REVIEW ) );
                insert.setString( 4, source );
                // The start time is stored in whole seconds, which activityTotalDuration compares
                // against.
                insert.setLong( 5, now / 1000 );
                UserData.setTimestamp( insert, 6, new Date( now ) );
                insert.executeUpdate();
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not record the activity of " + user, e );
        }
    }

    /**
     * The seconds users spent in activities of the code ('R': on reviews) that began from after
     * (inclusive) to before (exclusive).
     */
    public Long activityTotalDuration( Date after, Date before, char code )
    {
        try ( PreparedStatement query = connection().prepareStatement(
            "SELECT COALESCE(SUM(activity_durationsecs), 0) FROM activity WHERE activity_startsecs >= ? AND activity_startsecs < ? AND activity_code = ?" ) )
        {
            // floorDiv turns milliseconds into whole seconds rounding down, so -1500 ms gives -2
            // where plain division would give -1.
            query.setLong( 1, Math.floorDiv( after.getTime(), 1000L ) );
            query.setLong( 2, Math.floorDiv( before.getTime(), 1000L ) );
            // The code is bound as one-character text.
            query.setString( 3, String.valueOf( code ) );
            try ( ResultSet rs = query.executeQuery() )
            {
                rs.next();
                return rs.getLong( 1 );
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not add up the activities", e );
        }
    }

    // ---------------------------------------------------------------- content store

    /**
     * Visits one content of the store (see ContentCacheCleanupUnusedDiagnostic): deletes it, with
     * its file copies (see Version.getFile), when no version refers to it; a content that can't be
     * deleted is added to the failures.
     */
    public void deleteUnusedFile( String md5, List<String> failures, java.util.concurrent.atomic.AtomicInteger numVisited,
                                  java.util.concurrent.atomic.AtomicInteger numDeleted, ILargeObjectStore store )
    {
        // Counted even when the content turns out to be in use or the check fails.
        numVisited.incrementAndGet();
        try ( PreparedStatement query = connection().prepareStatement( "SELECT COUNT(*) FROM version WHERE version_md5 = ?" ) )
        {
            // The digest is looked up in lower case.
            query.setString( 1, md5.toLowerCase( java.util.Locale.ROOT ) );
            try ( ResultSet rs = query.executeQuery() )
            {
                rs.next();
                if ( rs.getInt( 1 ) > 0 )
                    return;
            }
        }
        catch ( SQLException e )
        {
            // A failed check records the digest and leaves the content in place.
            failures.add( md5 + ": " + e.getMessage() );
            return;
        }
        try
        {
            // Deleted only when no version row names the digest.
            store.delete( md5 );
            // The document folder of the digest is removed quietly; a failure there is not
            // reported.
            org.apache.commons.io.FileUtils.deleteQuietly( Version.documentFolder( md5 ) );
            // Counted only when the store deletion did not throw.
            numDeleted.incrementAndGet();
        }
        catch ( java.io.IOException e )
        {
            failures.add( md5 + ": " + e.getMessage() );
        }
    }

    /** The version-control server with the id, null if none. */
    Scm scmById( int id )
    {
        // Not cached: each call builds a new Scm.
        try ( PreparedStatement query = connection().prepareStatement( "SELECT " + Scm.COLUMNS + " FROM scm s WHERE s.scm_id = ?" ) )
        {
            query.setInt( 1, id );
            try ( ResultSet rs = query.executeQuery() )
            {
                return rs.next() ? new Scm( this, rs ) : null;
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read version control server " + id, e );
        }
    }

    /**
     * A new changelist of the SCM with the SCM's identifier of the change (null for none), its
     * date, author and comment and the host it was uploaded from; guid is given to local
     * uploads only. Saved at once.
     */
    public Changelist changelistCreate( String scmIdentifier, Scm scm, String guid, Date date, String author, String comment, String hostGuid )
    {
        // The changelist refers to the SCM by id, so a new SCM is written first.
        if ( scm.getId() == null )
            scm.save( true );
        final Changelist changelist = new Changelist( this, scmIdentifier, scm, guid, date, author, comment, hostGuid );
        changelist.save( true );
        return changelist;
    }

    // ---------------------------------------------------------------- archive

    /**
     * The stored contents of the versions in reviews that were completed, rejected or cancelled
     * from the day of after to the day of before (both included), which no other version uses.
     */
    private List<String> archivableContents( Date after, Date before )
    {
        // The three finished phases' database codes are put into the SQL text as an IN list.
        final String finished = "(" + com.welvitro.ccollab.datamodel.client.Phase.COMPLETED.getDbCode() + ", "
                                + com.welvitro.ccollab.datamodel.client.Phase.REJECTED.getDbCode() + ", " + com.welvitro.ccollab.datamodel.client.Phase.CANCELLED.getDbCode() + ")";
        final long from = Math.floorDiv( after.getTime(), 1000L );
        // Adds one day to before's seconds, so with before at midnight of day D the window ends,
        // exclusive, at midnight of D plus one.
        final long to = Math.floorDiv( before.getTime(), 1000L ) + 24 * 3600;
        final List<String> result = new ArrayList<String>();
        // A digest qualifies only if none of its versions lies outside the window: the NOT EXISTS
        // rejects a copy in no review (the LEFT JOIN gives NULL), in an unfinished review, or
        // finished outside the window.
        try ( PreparedStatement query = connection().prepareStatement(
            "SELECT DISTINCT v.version_md5 FROM version v "
            + "INNER JOIN joinreviewchangelist j ON (j.joinreviewchangelist_changelistid = v.version_changelistid) "
            + "INNER JOIN review r ON (r.review_id = j.joinreviewchangelist_reviewid) "
            + "WHERE v.version_md5 IS NOT NULL AND r.review_phaseid IN " + finished
            + " AND r.review_lastphasechangedateinsecs >= ? AND r.review_lastphasechangedateinsecs < ? "
            + "AND NOT EXISTS (SELECT 1 FROM version o "
            + "LEFT JOIN joinreviewchangelist k ON (k.joinreviewchangelist_changelistid = o.version_changelistid) "
            + "LEFT JOIN review q ON (q.review_id = k.joinreviewchangelist_reviewid) "
            + "WHERE o.version_md5 = v.version_md5 AND (q.review_id IS NULL OR q.review_phaseid NOT IN " + finished
            + " OR q.review_lastphasechangedateinsecs IS NULL OR q.review_lastphasechangedateinsecs < ? OR q.review_lastphasechangedateinsecs >= ?)) "
            + "ORDER BY v.version_md5" ) )
        {
            // The same two bounds are bound twice, once for the outer range and once for the NOT
            // EXISTS.
            query.setLong( 1, from );
            query.setLong( 2, to );
            query.setLong( 3, from );
            query.setLong( 4, to );
            try ( ResultSet rs = query.executeQuery() )
            {
                // Digests the store no longer holds are left out.
                while ( rs.next() )
                    if ( largeObjectStore.exists( rs.getString( 1 ) ) )
                        result.add( rs.getString( 1 ) );
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not find the contents to archive", e );
        }
        catch ( java.io.IOException e )
        {
            throw new DataModelException( "Could not look for the contents to archive: " + e.getMessage(), e );
        }
        return result;
    }

    /** What versionsArchive would archive now (see there), without archiving it. */
    public ArchiveResult versionsArchiveCount( Date after, Date before )
    {
        // Adds up the sizes of what would move; nothing is changed.
        final ArchiveResult result = new ArchiveResult();
        for ( String md5 : archivableContents( after, before ) )
        {
            try
            {
                // A size that can't be read lists the content as failed instead of ending the
                // count.
                result.addArchived( largeObjectStore.getSize( md5 ) );
            }
            catch ( java.io.IOException e )
            {
                result.addFailed( md5 + ": " + e.getMessage() );
            }
        }
        return result;
    }

    /**
     * Moves the stored contents of the versions in reviews that were completed, rejected or
     * cancelled from the day of after to the day of before (both included), and that no other
     * version uses, out of the content store into the directory (each into a file named by its
     * digest); a content that can't be moved stays in the store and is listed as failed.
     */
    public ArchiveResult versionsArchive( Date after, Date before, String directory )
    {
        final ArchiveResult result = new ArchiveResult();
        final java.io.File folder = new java.io.File( directory );
        for ( String md5 : archivableContents( after, before ) )
        {
            final java.io.File target = new java.io.File( folder, md5 );
            try
            {
                // Creating the folder on each pass is harmless once it exists.
                java.nio.file.Files.createDirectories( folder.toPath() );
                try ( java.io.InputStream content = largeObjectStore.read( md5 ) )
                {
                    // An existing file of the same digest is overwritten.
                    java.nio.file.Files.copy( content, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING );
                }
                // The store copy is deleted only after the copy finished; if the copy throws, the
                // content stays in the store.
                largeObjectStore.delete( md5 );
                org.apache.commons.io.FileUtils.deleteQuietly( Version.documentFolder( md5 ) );
                // The archived size is taken from the written file.
                result.addArchived( target.length() );
            }
            catch ( java.io.IOException e )
            {
                result.addFailed( md5 + ": " + e.getMessage() );
            }
        }
        return result;
    }

    /** The changelists added to the review, in the order they were uploaded. */
    List<Changelist> changelistsByReview( Review review )
    {
        if ( review.getId() == null )
            return new ArrayList<Changelist>();
        // Ordered by upload date, then id.
        return findContent( Changelist.class, "INNER JOIN joinreviewchangelist j ON (j.joinreviewchangelist_changelistid = c.changelist_id) "
                                              + "WHERE j.joinreviewchangelist_reviewid = ? ORDER BY c.changelist_uploadeddate, c.changelist_id", review.getId() );
    }

    /** The review's spans of activity, the first started first. */
    List<Activity> activitiesByReview( Review review )
    {
        final List<Activity> result = new ArrayList<Activity>();
        if ( review.getId() == null )
            return result;
        // Ordered by start seconds, then id.
        try ( PreparedStatement query = connection().prepareStatement(
            "SELECT " + Activity.COLUMNS + " FROM activity a WHERE a.activity_reviewid = ? ORDER BY a.activity_startsecs, a.activity_id" ) )
        {
            query.setInt( 1, review.getId() );
            try ( ResultSet rs = query.executeQuery() )
            {
                while ( rs.next() )
                    result.add( new Activity( rs ) );
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the activity of " + review, e );
        }
        return result;
    }

    // ---------------------------------------------------------------- participants

    /** The review's assignments of the user, the first made first. */
    List<Assignment> assignmentsByReviewAndUser( Review review, User user )
    {
        if ( review.getId() == null || user.getId() == null )
            return new ArrayList<Assignment>();
        // Both review and user are bound; results come in assignment id order.
        return findContent( Assignment.class, "WHERE a.assignment_reviewid = ? AND a.assignment_userid = ? ORDER BY a.assignment_id", review.getId(),
                            user.getId() );
    }

    /** The users who take part in the review in an author role, by login. */
    List<User> authorsByReview( Review review )
    {
        final List<User> result = new ArrayList<User>();
        if ( review.getId() == null )
            return result;
        // Author roles are recognized by their id modulo 4 equal to
        // Assignment.AUTHOR_ROLE_POSITION; DISTINCT lists a user with several author assignments
        // once.
        try ( PreparedStatement query = connection().prepareStatement(
            "SELECT DISTINCT a.assignment_userid, u.user_login FROM assignment a INNER JOIN user u ON (u.user_id = a.assignment_userid) "
            + "WHERE a.assignment_reviewid = ? AND MOD(a.assignment_roleid, 4) = ? ORDER BY u.user_login" ) )
        {
            query.setInt( 1, review.getId() );
            query.setInt( 2, Assignment.AUTHOR_ROLE_POSITION );
            try ( ResultSet rs = query.executeQuery() )
            {
                // Each author is loaded through the identity map.
                while ( rs.next() )
                    result.add( loadEngineObjectById( User.class, rs.getInt( 1 ) ) );
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the authors of " + review, e );
        }
        return result;
    }

    /** The group the review belongs to, null if none. */
    GroupDescription groupOfReview( Review review )
    {
        if ( review.getId() == null )
            return null;
        try ( PreparedStatement query = connection().prepareStatement( "SELECT review_groupid FROM review WHERE review_id = ?" ) )
        {
            query.setInt( 1, review.getId() );
            try ( ResultSet rs = query.executeQuery() )
            {
                if ( !rs.next() )
                    return null;
                final int groupId = rs.getInt( 1 );
                // getInt gives 0 for NULL, so wasNull tells a review without a group from one with
                // group 0.
                if ( rs.wasNull() )
                    return null;
                // The loop returns the first group found; none falls through to null.
                for ( GroupDescription group : findGroups( "WHERE g.groupdescription_id = ?", groupId ) )
                    return group;
                return null;
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the group of " + review, e );
        }
    }

    /**
     * A new link of the review to the item with the key (e.g. a pull request's number) on the
     * remote system, with its title, address and status; saved at once.
     */
    public RemoteSystemReviewRelation remoteSystemReviewRelationCreate( Review review, RemoteSystem remoteSystem, String remoteId, String title,
                                                                        String url, String status )
    {
        // Written at once.
        final RemoteSystemReviewRelation relation = new RemoteSystemReviewRelation( this, review, remoteSystem, remoteId, title, url, status );
        relation.save( true );
        return relation;
    }

    /** Deletes the link of a review to a remote item at once. */
    public void remoteSystemReviewRelationDelete( RemoteSystemReviewRelation relation )
    {
        try ( PreparedStatement delete = connection().prepareStatement( "DELETE FROM remotesystemreviewrelation WHERE remotesystemreviewrelation_id = ?" ) )
        {
            delete.setInt( 1, relation.getId() );
            delete.executeUpdate();
        }
        catch ( SQLException e )
        {
            throw failure( "Could not delete the link of a review to a remote item", e );
        }
        // Dropped from the queue so a pending save doesn't insert the deleted link again.
        unsaved.remove( relation );
    }

    /**
     * The attachments step of the archive page, after versionsArchive with the same range and
     * directory: moves the stored contents that no version refers to (uploaded content that is in
     * no review, which the preview leaves out) and that were stored from the day of after to the
     * day of before (both included) out of the content store into the directory, each into a file
     * named by its digest, and adds them to the result; a content that can't be moved stays in the
     * store and is listed as failed.
     */
    public void archiveAttachments( final ArchiveResult result, Date after, Date before, String directory )
    {
        // Works in milliseconds, unlike versionsArchive; the window ends, exclusive, one day after
        // before.
        final long from = after.getTime();
        final long to = before.getTime() + 24 * 3600 * 1000L;
        final List<String> contents = new ArrayList<String>();
        try
        {
            // Collects candidates during the walk and moves them afterwards, so the store isn't
            // changed while it is being walked.
            largeObjectStore.accept( new ILargeObjectStore.ILargeObjectVisitor()
            {
                public boolean visit( String md5 ) throws java.io.IOException
                {
                    final long stored = largeObjectStore.getLastModified( md5 );
                    if ( stored >= from && stored < to )
                        contents.add( md5 );
                    return true;
                }
            } );
        }
        catch ( java.io.IOException e )
        {
            // A failed walk is recorded, and whatever was collected before it is still processed.
            result.addFailed( "The content cache could not be read: " + e.getMessage() );
        }
        final java.io.File folder = new java.io.File( directory );
        for ( String md5 : contents )
        {
            // A digest any version names stays in the store.
            try ( PreparedStatement query = connection().prepareStatement( "SELECT COUNT(*) FROM version WHERE version_md5 = ?" ) )
            {
                query.setString( 1, md5.toLowerCase( java.util.Locale.ROOT ) );
                try ( ResultSet rs = query.executeQuery() )
                {
                    rs.next();
                    if ( rs.getInt( 1 ) > 0 )
                        continue;
                }
            }
            catch ( SQLException e )
            {
                result.addFailed( md5 + ": " + e.getMessage() );
                continue;
            }
            final java.io.File target = new java.io.File( folder, md5 );
            try
            {
                java.nio.file.Files.createDirectories( folder.toPath() );
                try ( java.io.InputStream content = largeObjectStore.read( md5 ) )
                {
                    java.nio.file.Files.copy( content, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING );
                }
                // Removed from the store only after a successful copy.
                largeObjectStore.delete( md5 );
                org.apache.commons.io.FileUtils.deleteQuietly( Version.documentFolder( md5 ) );
                result.addArchived( target.length() );
            }
            catch ( java.io.IOException e )
            {
                result.addFailed( md5 + ": " + e.getMessage() );
            }
        }
    }

    /** Links the changelist to the review (joinreviewchangelist), at once. */
    void reviewChangelistLink( Review review, Changelist changelist )
    {
        // The changelist is written first for its id; the review must already have one.
        if ( changelist.getId() == null )
            changelist.save( true );
        try ( PreparedStatement insert = connection().prepareStatement(
            "INSERT INTO joinreviewchangelist (joinreviewchangelist_reviewid, joinreviewchangelist_changelistid) VALUES (?, ?)" ) )
        {
            insert.setInt( 1, review.getId() );
            insert.setInt( 2, changelist.getId() );
            insert.executeUpdate();
        }
        catch ( SQLException e )
        {
            throw failure( "Could not add " + changelist + " to " + review, e );
        }
    }

    /** The reviews that hold the changelist, the latest first, at most max of them (all when max is 0 or less). */
    public List<Review> reviewsFind( int max, Changelist changelist )
    {
        final List<Review> found = findReviews( "WHERE r.review_id IN (SELECT joinreviewchangelist_reviewid FROM joinreviewchangelist "
                                                + "WHERE joinreviewchangelist_changelistid = ?)", changelist.getId() );
        // The limit is applied in Java after reading every match.
        return max > 0 && found.size() > max ? new ArrayList<Review>( found.subList( 0, max ) ) : found;
    }

    /**
     * The comments written on or after the date (MARK_READ records left out) whose text contains
     * the text (null: any), the latest first.
     */
    public java.util.Iterator<Comment> commentsFind( Date since, String text )
    {
        final List<Comment> found = new ArrayList<Comment>();
        // MARK_READ records are excluded in SQL; the text test runs in Java and is case-sensitive.
        for ( Comment comment : findContent( Comment.class, "WHERE m.comment_createdon >= ? AND m.comment_type <> ? ORDER BY m.comment_id DESC",
                                             since, com.welvitro.ccollab.datamodel.client.CommentType.MARK_READ.name() ) )
            if ( text == null || comment.getText().contains( text ) )
                found.add( comment );
        // An iterator over a list already read in full.
        return found.iterator();
    }

    /**
     * The saved notifications about the review, to the user and to the group's review pool (each
     * null: any), the latest first.
     */
    public java.util.Iterator<Notification> notificationsFind( Review review, User user, GroupDescription group )
    {
        final List<String> conditions = new ArrayList<String>();
        final List<Object> values = new ArrayList<Object>();
        // Parallel arrays: each given object adds its column with its id.
        final String[] columns = { "o.notification_reviewid = ?", "o.notification_userid = ?", "o.notification_groupid = ?" };
        final IEngineObject[] wanted = { review, user, group };
        for ( int i = 0; i < columns.length; i++ )
            if ( wanted[i] != null )
            {
                conditions.add( columns[i] );
                values.add( wanted[i].getId() );
            }
        final List<Notification> found = new ArrayList<Notification>();
        // Without criteria there is no WHERE, so every notification is read.
        try ( PreparedStatement query = connection().prepareStatement( "SELECT " + Notification.COLUMNS + " FROM notification o "
                                                                       + ( conditions.isEmpty() ? "" : "WHERE " + String.join( " AND ", conditions ) )
                                                                       + " ORDER BY o.notification_id DESC" ) )
        {
            bind( query, values );
            try ( ResultSet rs = query.executeQuery() )
            {
                while ( rs.next() )
                    found.add( new Notification( this, rs ) );
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the notifications", e );
        }
        return found.iterator();
    }

    /** The recorded changes of defects to FIXED, the latest first. */
    public java.util.Iterator<ReviewEvent> reviewEventFindForFixFeed()
    {
        final List<ReviewEvent> found = new ArrayList<ReviewEvent>();
        try ( PreparedStatement query = connection().prepareStatement( "SELECT " + ReviewEvent.COLUMNS + " FROM reviewevent e "
                                                                       + "WHERE e.reviewevent_eventtype = ? AND e.reviewevent_defectstate = ? ORDER BY e.reviewevent_id DESC" ) )
        {
            // The event type is bound as its enum name and the state as its one-character code.
            query.setString( 1, EventType.DEFECT_STATE_CHANGED.name() );
            query.setString( 2, String.valueOf( com.welvitro.ccollab.datamodel.client.DefectState.FIXED.getCode() ) );
            try ( ResultSet rs = query.executeQuery() )
            {
                while ( rs.next() )
                    found.add( new ReviewEvent( this, rs ) );
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the fixes of defects", e );
        }
        return found.iterator();
    }

    /**
     * Rebuilds the database view that the review reports read for electronic signatures: review_signatures_view
     * gives each review the status of the signatures of the roles that sign (SystemGlobals' signature roles, a role
     * id modulo 4 being the participant type as the reports' SQL takes it): declined when one of them declined,
     * signed when there are some and all signed, unsigned otherwise, and unsigned for all while signatures are off.
     */
    public void refreshViews()
    {
        // The dialect supplies the modulo and IN-list SQL, so the view's text fits the database in
        // use.
        final com.welvitro.database.IDatabaseDialect dialect = impl.getDialect();
        final List<Integer> roleIds = new ArrayList<Integer>();
        // With signatures off the role list stays empty, the case the doc comment describes as
        // unsigned for all.
        if ( getSystemGlobals().getESignatureEnableStatus() != SystemGlobals.ESigEnableStatus.NO )
            for ( SystemGlobals.ESigRole role : getSystemGlobals().getESigRoles() )
                roleIds.add( role.getRoleId() );
        // Correlated on r.review_id, so the same subquery is reused in each CASE branch.
        final String signing = "SELECT a.assignment_id FROM assignment a WHERE a.assignment_reviewid = r.review_id AND "
            + dialect.getSqlInIntegers( dialect.getModuloFunction( "a.assignment_roleid", "4" ), roleIds );
        // Declined is tested first, so one decline wins over signatures; 'S' needs at least one
        // signing assignment and none that is not signed.
        final String view = "CREATE VIEW review_signatures_view (review_signatures_view_reviewid, review_signatures_view_signaturestatus)"
            + " AS SELECT r.review_id, CASE"
            + " WHEN EXISTS (" + signing + " AND a.assignment_signaturestatus = 'D') THEN 'D'"
            + " WHEN EXISTS (" + signing + ") AND NOT EXISTS (" + signing + " AND a.assignment_signaturestatus <> 'S') THEN 'S'"
            + " ELSE 'U' END FROM review r";
        try ( Statement statement = connection().createStatement() )
        {
            // Dropped and created anew each time, since its SQL depends on the current settings.
            statement.execute( "DROP VIEW IF EXISTS review_signatures_view" );
            statement.execute( view );
        }
        catch ( SQLException e )
        {
            throw failure( "Could not rebuild the signatures view", e );
        }
    }

    /**
     * Gives the changelists of the SCM that carry the old identifier the new one (a Perforce pending
     * change gets a new number when it is submitted); saved at once.
     */
    public void changelistScmIdentifierUpdate( Scm scm, String oldIdentifier, String newIdentifier )
    {
        // Limited to the SCM, so equal identifiers on other servers are untouched.
        try ( PreparedStatement update = connection().prepareStatement(
                "UPDATE changelist SET changelist_scmidentifier = ? WHERE changelist_scmid = ? AND changelist_scmidentifier = ?" ) )
        {
            update.setString( 1, newIdentifier );
            update.setInt( 2, scm.getId() );
            update.setString( 3, oldIdentifier );
            update.executeUpdate();
        }
        catch ( SQLException e )
        {
            throw failure( "Could not change the identifier of the changelists " + oldIdentifier, e );
        }
        // the changelists read before keep the old identifier: read them again when next asked for
        contentObjects.values().removeIf( object -> object instanceof Changelist
                                                    && oldIdentifier.equals( ( (Changelist)object ).getScmIdentifier() ) );
    }

    /** The first-run set-up of this engine's server. */
    public InitManager getInitManager()
    {
        // A new manager per call.
        return new InitManager( this );
    }

    /** The figures of the review that its detail report shows, read now; null for no review. */
    public ReviewSummary reviewGetSummary( Review review )
    {
        // A new summary per call, computed now.
        return review == null ? null : new ReviewSummary( review );
    }

    /** The largest id of a review, null when there is none. */
    public Integer reviewGetBiggestId()
    {
        try ( PreparedStatement query = connection().prepareStatement( "SELECT MAX(review_id) FROM review" ) )
        {
            try ( ResultSet rs = query.executeQuery() )
            {
                rs.next();
                final int id = rs.getInt( 1 );
                // MAX over no rows is NULL, which getInt reads as 0, so wasNull decides.
                return rs.wasNull() ? null : id;
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the largest review id", e );
        }
    }

    /** The review's assignments that a user holds (review pool assignments nobody took are left out), the first made first. */
    List<Assignment> assignmentsByReview( Review review )
    {
        if ( review.getId() == null )
            return new ArrayList<Assignment>();
        // Pool assignments nobody took have no user and are left out here.
        return findContent( Assignment.class, "WHERE a.assignment_reviewid = ? AND a.assignment_userid IS NOT NULL ORDER BY a.assignment_id",
                            review.getId() );
    }

    /**
     * The seconds users spent in activities of the code, or of any code when it is null, that
     * began from after (inclusive) to before (exclusive).
     */
    public Long activityTotalDuration( Date after, Date before, Character code )
    {
        if ( code != null )
            return activityTotalDuration( after, before, code.charValue() );
        // A null code adds the review and author totals, e.g. 600 s of 'R' and 300 s of 'A' give
        // 900.
        return activityTotalDuration( after, before, ACTIVITY_REVIEW ) + activityTotalDuration( after, before, ACTIVITY_AUTHOR );
    }

    // ---------------------------------------------------------------- custom fields

    /** The custom fields the query (with its parameters) finds, by position, then id. */
    private List<MetaDataDescription> findMetaDataDescriptions( String condition, Object... values )
    {
        final List<MetaDataDescription> result = new ArrayList<MetaDataDescription>();
        // Sorted by position, then id.
        final String sql = "SELECT " + MetaDataDescription.COLUMNS + " FROM metadatadescription d " + condition
                           + " ORDER BY d.metadatadescription_sequencenumber, d.metadatadescription_id";
        try ( PreparedStatement query = connection().prepareStatement( sql ) )
        {
            for ( int i = 0; i < values.length; i++ )
                query.setObject( i + 1, values[i] );
            try ( ResultSet rs = query.executeQuery() )
            {
                while ( rs.next() )
                    result.add( new MetaDataDescription( this, rs ) );
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the custom fields", e );
        }
        return result;
    }

    /** The custom fields of the category by position; only the active ones when activeOnly. */
    public List<MetaDataDescription> metaDataDescriptionsForCategory( String category, boolean activeOnly )
    {
        // The active flag is bound as Y text.
        return activeOnly ? findMetaDataDescriptions( "WHERE d.metadatadescription_category = ? AND d.metadatadescription_active = ?", category, CHAR_Y.toString() )
            : findMetaDataDescriptions( "WHERE d.metadatadescription_category = ?", category );
    }

    /** The active custom fields of the category with the title, at most max of them (all when max is 0 or less). */
    public List<MetaDataDescription> metaDataDescriptionsFind( int max, String category, String title )
    {
        final List<MetaDataDescription> found = findMetaDataDescriptions(
            "WHERE d.metadatadescription_category = ? AND d.metadatadescription_title = ? AND d.metadatadescription_active = ?", category, title,
            CHAR_Y.toString() );
        // The limit is applied in Java.
        return max > 0 && found.size() > max ? new ArrayList<MetaDataDescription>( found.subList( 0, max ) ) : found;
    }

    /** The checklist's custom fields by position; only the active ones when activeOnly. */
    List<MetaDataDescription> metaDataDescriptionsOfChecklist( int checklistId, boolean activeOnly )
    {
        // Fields reach the checklist through checklistfield.
        final String condition = "INNER JOIN checklistfield f ON (f.checklistfield_fieldid = d.metadatadescription_id) WHERE f.checklistfield_checklistid = ?";
        return activeOnly ? findMetaDataDescriptions( condition + " AND d.metadatadescription_active = ?", checklistId, CHAR_Y.toString() )
            : findMetaDataDescriptions( condition, checklistId );
    }

    /**
     * A new active selection field without items, saved at once; targetType names the kind of
     * objects whose values it holds.
     */
    public MetaDataDescription metaDataDescriptionCreateSelectField( String category, String title, String description, int sequenceNumber,
                                                                     boolean perUser, Class<? extends IEngineObject> targetType )
    {
        final MetaDataDescription field = new MetaDataDescription( this, category, title, MetaDataDescription.Type.SELECTION, perUser );
        // The target type is stored by its simple class name.
        field.setTargetType( targetType.getSimpleName() );
        field.setDescription( description );
        field.setSequenceNumber( sequenceNumber );
        // Written at once.
        field.save( true );
        return field;
    }

    /** Removes the custom field with its items and values, at once. */
    void metaDataDescriptionDelete( MetaDataDescription field )
    {
        try
        {
            // Values and checklist links go first, then the items, and the field row last, after
            // everything that names it.
            for ( String table : new String[] { "metadatavaluestring", "metadatavaluestringbig", "metadatavalueinteger", "checklistfield" } )
            {
                try ( PreparedStatement delete = connection().prepareStatement( "DELETE FROM " + table + " WHERE " + table + "_fieldid = ?" ) )
                {
                    delete.setInt( 1, field.getId() );
                    delete.executeUpdate();
                }
            }
            try ( PreparedStatement delete = connection().prepareStatement( "DELETE FROM metadataselectitem WHERE metadataselectitem_fieldid = ?" ) )
            {
                delete.setInt( 1, field.getId() );
                delete.executeUpdate();
            }
            try ( PreparedStatement delete = connection().prepareStatement( "DELETE FROM metadatadescription WHERE metadatadescription_id = ?" ) )
            {
                delete.setInt( 1, field.getId() );
                delete.executeUpdate();
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not delete " + field, e );
        }
    }

    /** A new active item of the selection field at the position, saved at once; value is its help text ("" for none). */
    public MetaDataSelectItem metaDataSelectItemCreate( MetaDataDescription field, String title, String value, int sequenceNumber )
    {
        // Items refer to the field by id, so a new field is written first.
        if ( field.getId() == null )
            field.save( true );
        final MetaDataSelectItem item = new MetaDataSelectItem( this, field.getId(), title, value, sequenceNumber );
        item.save( true );
        return item;
    }

    /** The items of the field by position; only the active ones when activeOnly. */
    List<MetaDataSelectItem> metaDataSelectItemsFind( MetaDataDescription field, boolean activeOnly )
    {
        final List<MetaDataSelectItem> items = new ArrayList<MetaDataSelectItem>();
        // The active filter and its second parameter are added only on demand.
        final String sql = "SELECT " + MetaDataSelectItem.COLUMNS + " FROM metadataselectitem i WHERE i.metadataselectitem_fieldid = ?"
                           + ( activeOnly ? " AND i.metadataselectitem_active = ?" : "" )
                           + " ORDER BY i.metadataselectitem_sequencenumber, i.metadataselectitem_id";
        try ( PreparedStatement query = connection().prepareStatement( sql ) )
        {
            query.setInt( 1, field.getId() );
            if ( activeOnly )
                query.setString( 2, CHAR_Y.toString() );
            try ( ResultSet rs = query.executeQuery() )
            {
                while ( rs.next() )
                    items.add( new MetaDataSelectItem( this, rs ) );
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the items of " + field, e );
        }
        return items;
    }

    /** Removes the item and the choices of it, at once. */
    void metaDataSelectItemDelete( MetaDataSelectItem item )
    {
        // Integer values of the item's field that equal the item id are its choices, so they are
        // deleted with it.
        try ( PreparedStatement values = connection().prepareStatement(
                  "DELETE FROM metadatavalueinteger WHERE metadatavalueinteger_value = ? AND metadatavalueinteger_fieldid IN "
                  + "(SELECT metadataselectitem_fieldid FROM metadataselectitem WHERE metadataselectitem_id = ?)" );
              PreparedStatement delete = connection().prepareStatement( "DELETE FROM metadataselectitem WHERE metadataselectitem_id = ?" ) )
        {
            values.setInt( 1, item.getId() );
            values.setInt( 2, item.getId() );
            // Choices first, then the item itself.
            values.executeUpdate();
            delete.setInt( 1, item.getId() );
            delete.executeUpdate();
        }
        catch ( SQLException e )
        {
            throw failure( "Could not delete the item " + item, e );
        }
    }

    /**
     * Makes the titles the items of the selection field (see MetaDataUtilities.recomputeDropDownItems);
     * why that is not possible, or null when done.
     */
    public String metaDataSetSelectItems( MetaDataDescription field, String[] titles )
    {
        // Text fields have no items; the message says why.
        if ( field.getType() == MetaDataDescription.Type.STRING || field.getType() == MetaDataDescription.Type.STRINGBIG )
            return "The custom field '" + field.getTitle() + "' has no items to choose from.";
        // Null marks success.
        MetaDataUtilities.recomputeDropDownItems( titles, field );
        return null;
    }

    // ---------------------------------------------------------------- checklists

    private List<Checklist> findChecklists( String condition, Object... values )
    {
        final List<Checklist> result = new ArrayList<Checklist>();
        // Sorted by title then id; checklists are not cached, so each call builds new instances.
        final String sql = "SELECT " + Checklist.COLUMNS + " FROM checklist c " + condition + " ORDER BY c.checklist_title, c.checklist_id";
        try ( PreparedStatement query = connection().prepareStatement( sql ) )
        {
            for ( int i = 0; i < values.length; i++ )
                query.setObject( i + 1, values[i] );
            try ( ResultSet rs = query.executeQuery() )
            {
                while ( rs.next() )
                    result.add( new Checklist( this, rs ) );
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the checklists", e );
        }
        return result;
    }

    /** A new enabled checklist with the items, saved at once. */
    public Checklist checklistCreate( String title, String description, List<String> items )
    {
        final Checklist checklist = new Checklist( this, title, description );
        checklist.save( true );
        // Items are written after the checklist has its id.
        setItemsForChecklist( checklist, items );
        return checklist;
    }

    /** The checklists by title, only the enabled ones when onlyEnabled, at most max of them (all when max is 0 or less). */
    public List<Checklist> checklistsFind( boolean onlyEnabled, int max )
    {
        // The limit is applied in Java.
        final List<Checklist> found = onlyEnabled ? findChecklists( "WHERE c.checklist_enabled = ?", CHAR_Y.toString() ) : findChecklists( "" );
        return max > 0 && found.size() > max ? new ArrayList<Checklist>( found.subList( 0, max ) ) : found;
    }

    /** The checklist with the id, null if none. */
    public Checklist checklistById( int id )
    {
        final List<Checklist> found = findChecklists( "WHERE c.checklist_id = ?", id );
        return found.isEmpty() ? null : found.get( 0 );
    }

    /** Whether an enabled checklist has the title. */
    public boolean doesEnabledChecklistNameAlreadyExist( String title )
    {
        // Exact title match against enabled checklists only.
        return !findChecklists( "WHERE c.checklist_enabled = ? AND c.checklist_title = ?", CHAR_Y.toString(), title ).isEmpty();
    }

    /** The checklist's items in their order. */
    public List<ChecklistItem> getItemsForChecklist( Checklist checklist )
    {
        final List<ChecklistItem> items = new ArrayList<ChecklistItem>();
        if ( checklist.getId() == null )
            return items;
        // Items by sequence number, then id.
        try ( PreparedStatement query = connection().prepareStatement(
            "SELECT checklistitem_id, checklistitem_name FROM checklistitem WHERE checklistitem_checklistid = ? ORDER BY checklistitem_sequencenumber, checklistitem_id" ) )
        {
            query.setInt( 1, checklist.getId() );
            try ( ResultSet rs = query.executeQuery() )
            {
                while ( rs.next() )
                    items.add( new ChecklistItem( rs.getInt( 1 ), rs.getString( 2 ) ) );
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the items of " + checklist, e );
        }
        return items;
    }

    /** Makes the texts the checklist's items, in their order, at once; a checklist not yet written is written first. */
    public void setItemsForChecklist( Checklist checklist, List<String> items )
    {
        // Items refer to the checklist by id, so a new checklist is written first.
        if ( checklist.getId() == null )
            checklist.save( true );
        try ( PreparedStatement delete = connection().prepareStatement( "DELETE FROM checklistitem WHERE checklistitem_checklistid = ?" );
              PreparedStatement insert = connection().prepareStatement(
                  "INSERT INTO checklistitem (checklistitem_checklistid, checklistitem_name, checklistitem_sequencenumber) VALUES (?, ?, ?)" ) )
        {
            // All items are replaced: delete, then insert in list order.
            delete.setInt( 1, checklist.getId() );
            delete.executeUpdate();
            for ( int i = 0; i < items.size(); i++ )
            {
                insert.setInt( 1, checklist.getId() );
                insert.setString( 2, items.get( i ) );
                // Sequence numbers start at 1.
                insert.setInt( 3, i + 1 );
                insert.executeUpdate();
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not store the items of " + checklist, e );
        }
    }
    /** The roles, review templates, automatic links and subscriptions loaded, by class and id. */
    private final Map<Class<?>, Map<Integer, EngineObjectBase>> loadedObjects = new HashMap<Class<?>, Map<Integer, EngineObjectBase>>();

    // ---------------------------------------------------------------- roles, review templates, automatic links, subscriptions

    /** Reads an object of the data model from the row at the cursor. */
    private interface RowReader<T>
    {
        /**
         * Reads the current row; findOncePerId moves the cursor.
         */
        T read( ResultSet rs ) throws SQLException;
    }

    private Map<Integer, EngineObjectBase> loadedOfClass( Class<?> type )
    {
        // Creates each class's map on first use.
        return loadedObjects.computeIfAbsent( type, key -> new HashMap<Integer, EngineObjectBase>() );
    }

    /** Forgets an object deleted from the data model: later loads of its id find nothing. */
    void forgetDeleted( EngineObjectBase object )
    {
        // Also drops a pending save so the deleted row isn't written again.
        unsaved.remove( object );
        loadedOfClass( object.getClass() ).remove( object.getId() );
    }

    /** The objects the query (the id first) with its parameters finds, one instance per id. */
    private <T extends EngineObjectBase> List<T> findOncePerId( Class<T> type, RowReader<T> reader, String sql, Object... values )
    {
        // Shared by the stored classes: the first column must be the id, looked up in the cache
        // before reader builds an object.
        final List<T> result = new ArrayList<T>();
        try ( PreparedStatement query = connection().prepareStatement( sql ) )
        {
            for ( int i = 0; i < values.length; i++ )
                query.setObject( i + 1, values[i] );
            try ( ResultSet rs = query.executeQuery() )
            {
                while ( rs.next() )
                {
                    // Known instances win over the row.
                    final EngineObjectBase known = loadedOfClass( type ).get( rs.getInt( 1 ) );
                    if ( known != null )
                    {
                        result.add( type.cast( known ) );
                        continue;
                    }
                    final T object = reader.read( rs );
                    // Registered under its id so later lookups reuse it.
                    loadedOfClass( type ).put( object.getId(), object );
                    result.add( object );
                }
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the " + type.getSimpleName() + " objects", e );
        }
        return result;
    }

    private List<Role> findRoles( String condition, Object... values )
    {
        // Roles by id.
        return findOncePerId( Role.class, rs -> new Role( this, rs ), "SELECT " + Role.COLUMNS + " FROM role r " + condition + " ORDER BY r.role_id",
                           values );
    }

    private List<ReviewTemplate> findReviewTemplates( String condition, Object... values )
    {
        // Templates by name, then id.
        return findOncePerId( ReviewTemplate.class, rs -> new ReviewTemplate( this, ReviewTemplateData.read( rs ) ), "SELECT " + ReviewTemplateData.COLUMNS
                           + " FROM reviewtemplate t " + condition + " ORDER BY t.reviewtemplate_name, t.reviewtemplate_id", values );
    }

    private List<ExternalLink> findExternalLinks( String condition, Object... values )
    {
        return findOncePerId( ExternalLink.class, rs -> new ExternalLink( this, rs ), "SELECT " + ExternalLink.COLUMNS
                           + " FROM externallink l " + condition + " ORDER BY l.externallink_title, l.externallink_id", values );
    }

    private List<Subscription> findSubscriptions( String condition, Object... values )
    {
        return findOncePerId( Subscription.class, rs -> new Subscription( this, rs ), "SELECT " + Subscription.COLUMNS
                           + " FROM subscription s " + condition + " ORDER BY s.subscription_id", values );
    }

    /** The role, review template, automatic link or subscription with the id, null if none. */
    private EngineObjectBase loadStored( Class<?> type, int id )
    {
        // The cache answers first; only a miss queries.
        final EngineObjectBase known = loadedOfClass( type ).get( id );
        if ( known != null )
            return known;
        final List<? extends EngineObjectBase> found;
        // Any class other than the first three is read as a subscription; loadEngineObjectById
        // sends only these four.
        if ( type == Role.class )
            found = findRoles( "WHERE r.role_id = ?", id );
        else if ( type == ReviewTemplate.class )
            found = findReviewTemplates( "WHERE t.reviewtemplate_id = ?", id );
        else if ( type == ExternalLink.class )
            found = findExternalLinks( "WHERE l.externallink_id = ?", id );
        else
            found = findSubscriptions( "WHERE s.subscription_id = ?", id );
        return found.isEmpty() ? null : found.get( 0 );
    }

    /** The values of the query's first column, in order. */
    private <T> List<T> queryFirstColumn( Class<T> type, String sql, Object... values )
    {
        // Each value is cast with type.cast, so a driver type unlike the one requested throws
        // ClassCastException.
        final List<T> result = new ArrayList<T>();
        try ( PreparedStatement query = connection().prepareStatement( sql ) )
        {
            for ( int i = 0; i < values.length; i++ )
                query.setObject( i + 1, values[i] );
            try ( ResultSet rs = query.executeQuery() )
            {
                while ( rs.next() )
                    result.add( type.cast( rs.getObject( 1 ) ) );
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not query the data model", e );
        }
        return result;
    }

    private int updateRows( String sql, Object... values )
    {
        // Returns the number of rows changed.
        try ( PreparedStatement statement = connection().prepareStatement( sql ) )
        {
            for ( int i = 0; i < values.length; i++ )
                statement.setObject( i + 1, values[i] );
            return statement.executeUpdate();
        }
        catch ( SQLException e )
        {
            throw failure( "Could not change the data model", e );
        }
    }

    /** The role with the id, null if none. */
    public Role loadRoleById( Integer id )
    {
        return loadEngineObjectById( Role.class, id );
    }

    /**
     * The roles of the role template with the name (of every template when the name is null), only
     * the enabled ones when onlyEnabled; by id, so a template's roles come in the order of
     * Role.SYSTEM_NAMES.
     */
    public List<Role> rolesFind( String template, boolean onlyEnabled )
    {
        // enabled carries its leading space, so "WHERE" + enabled reads "WHERE r.role_enabled =
        // ?".
        final String enabled = onlyEnabled ? " r.role_enabled = ?" : "";
        if ( template == null )
            return onlyEnabled ? findRoles( "WHERE" + enabled, Engine.CHAR_Y.toString() ) : findRoles( "" );
        if ( onlyEnabled )
            return findRoles( "WHERE r.role_template = ? AND" + enabled, template, Engine.CHAR_Y.toString() );
        return findRoles( "WHERE r.role_template = ?", template );
    }

    /** The names of the role templates, the oldest first. */
    public List<String> roleTemplates()
    {
        // Each template appears once, ordered by its first role's id, which the doc comment reads
        // as oldest first.
        return queryFirstColumn( String.class, "SELECT role_template FROM role GROUP BY role_template ORDER BY MIN(role_id)" );
    }

    /** The name of the standard role template: the one that comes with a new data model (of the first role); null if none. */
    public String roleStandardTemplateName()
    {
        // The template of the role with the smallest id.
        final List<String> names = queryFirstColumn( String.class, "SELECT role_template FROM role WHERE role_id = (SELECT MIN(role_id) FROM role)" );
        return names.isEmpty() ? null : names.get( 0 );
    }

    /** Renames the role template, at once. */
    public void roleTemplateRename( String oldName, String newName )
    {
        // The database first, then the loaded roles, so cached instances don't keep the old name.
        updateRows( "UPDATE role SET role_template = ? WHERE role_template = ?", newName, oldName );
        for ( EngineObjectBase role : loadedOfClass( Role.class ).values() )
            if ( oldName.equals( ( (Role) role ).getTemplate() ) )
                ( (Role) role ).setTemplate( newName );
    }

    /**
     * A new role of the role template, saved at once. Its system name follows the roles the template
     * has (Moderator, Author, Reviewer, Observer); the name is its display name, and the description
     * defaults to it. A role with a blank name is disabled.
     */
    public Role roleCreate( String template, String name, String description, int minimumRequiredInReview, int maximumAllowedInReview,
                            Boolean allowedToFinishReviews, Boolean requiredToFinishReviews, Role.DefectPrivilege ownDefectPrivileges,
                            Role.DefectPrivilege otherDefectPrivileges, Boolean forcedToReadAllComments, Boolean allowedToModifyReviewGeneralInfo,
                            Boolean allowedToModifyChecklist, Boolean allowedToModifyParticipants, int minimumNumberRequiredToFinish,
                            Boolean requiredElectronicSignature )
    {
        // The template's role count picks the system name: a template with two roles gives its
        // third role SYSTEM_NAMES[2].
        final int existing = rolesFind( template, false ).size();
        // A template with as many roles as SYSTEM_NAMES has room for no more.
        if ( existing >= Role.SYSTEM_NAMES.length )
            throw new IllegalStateException( "role template " + template + " has all its roles" );
        final Role role = new Role( this, template, Role.SYSTEM_NAMES[existing], name );
        // A null or empty description falls back to the name.
        role.setDescription( description == null || description.isEmpty() ? name : description );
        role.setMinimumRequiredInReview( minimumRequiredInReview );
        role.setMaximumAllowedInReview( maximumAllowedInReview );
        // Boolean.TRUE.equals treats null as false, here and in the setters below.
        role.setAllowedToFinishReviews( Boolean.TRUE.equals( allowedToFinishReviews ) );
        role.setRequiredToFinishReviews( Boolean.TRUE.equals( requiredToFinishReviews ) );
        role.setOwnDefectPrivileges( ownDefectPrivileges );
        role.setOtherDefectPrivileges( otherDefectPrivileges );
        role.setForcedToReadAllComments( Boolean.TRUE.equals( forcedToReadAllComments ) );
        role.setAllowedToModifyReviewGeneralInfo( Boolean.TRUE.equals( allowedToModifyReviewGeneralInfo ) );
        role.setAllowedToModifyChecklist( Boolean.TRUE.equals( allowedToModifyChecklist ) );
        role.setAllowedToModifyParticipants( Boolean.TRUE.equals( allowedToModifyParticipants ) );
        role.setMinimumNumberRequiredToFinish( minimumNumberRequiredToFinish );
        role.setRequiredElectronicSignature( Boolean.TRUE.equals( requiredElectronicSignature ) );
        // A blank name makes the role disabled, but it is still stored.
        if ( name == null || name.trim().isEmpty() )
            role.disable();
        role.save( true );
        return role;
    }

    /** The names of the role templates that templates of reviews use. */
    public List<String> getInUseRoleTemplates()
    {
        // Templates reach roles through reviewtemplate_roleid, and reviews reach templates through
        // review_customfieldtemplateid.
        return queryFirstColumn( String.class, "SELECT DISTINCT r.role_template FROM role r INNER JOIN reviewtemplate t ON (t.reviewtemplate_roleid = r.role_id)"
                                          + " INNER JOIN review v ON (v.review_customfieldtemplateid = t.reviewtemplate_id) ORDER BY r.role_template" );
    }

    /**
     * A new active review template with the name and description, of the standard role template,
     * saved according to the save mode.
     */
    public ReviewTemplate reviewTemplateCreate( String name, String description )
    {
        final List<Role> standard = rolesFind( roleStandardTemplateName(), false );
        // Without standard roles the template gets role id 0.
        final ReviewTemplate template = new ReviewTemplate( this, name, description, standard.isEmpty() ? 0 : standard.get( 0 ).getId() );
        template.save();
        return template;
    }

    public ReviewTemplate reviewTemplateById( Integer id )
    {
        return loadEngineObjectById( ReviewTemplate.class, id );
    }

    /** The templates with the name, by id. */
    public List<ReviewTemplate> reviewTemplatesByName( String name )
    {
        return findReviewTemplates( "WHERE t.reviewtemplate_name = ?", name );
    }

    /** The active or the disabled templates, by name, at most max of them (all when max is 0 or less). */
    public List<ReviewTemplate> getReviewTemplatesList( ReviewTemplateActiveState state, int max )
    {
        // The stored flag is Y or N by the state.
        return firstAtMost( findReviewTemplates( "WHERE t.reviewtemplate_active = ?",
                                         ( state == ReviewTemplateActiveState.onlyActive ? CHAR_Y : CHAR_N ).toString() ), max );
    }

    /** All templates, by name, at most max of them (all when max is 0 or less). */
    public List<ReviewTemplate> getReviewTemplatesList( int max )
    {
        return firstAtMost( findReviewTemplates( "" ), max );
    }

    /** The templates whose name holds the text (ignoring case), active or not, by name; at most max of them. */
    public List<ReviewTemplate> getTemplateDropdownData( String text, int max )
    {
        // Lower-cased and escaped like the other LIKE searches.
        final String pattern = "%" + text.toLowerCase( java.util.Locale.ROOT ).replace( "!", "!!" ).replace( "%", "!%" ).replace( "_", "!_" ) + "%";
        return firstAtMost( findReviewTemplates( "WHERE LOWER(t.reviewtemplate_name) LIKE ? ESCAPE '!'", pattern ), max );
    }

    private static <T> List<T> firstAtMost( List<T> list, int max )
    {
        // Returns the list itself when no cut is needed; a cut is copied so the result doesn't
        // depend on the source list.
        return max > 0 && list.size() > max ? new ArrayList<T>( list.subList( 0, max ) ) : list;
    }

    /** The ids of the templates that reviews use. */
    public Set<Integer> getInUseReviewTemplates()
    {
        // The TreeSet gives ascending ids without repeats.
        return new java.util.TreeSet<Integer>( queryFirstColumn( Integer.class,
            "SELECT DISTINCT review_customfieldtemplateid FROM review WHERE review_customfieldtemplateid IS NOT NULL" ) );
    }

    /** The templates made available to the group's members (table grouptemplates), by name. */
    public List<ReviewTemplate> templatesByGroup( GroupDescription group )
    {
        if ( group.getId() == null )
            return new ArrayList<ReviewTemplate>();
        // Templates offered to the group, by name.
        return findReviewTemplates( "INNER JOIN grouptemplates g ON (g.grouptemplates_templateid = t.reviewtemplate_id) WHERE g.grouptemplates_groupid = ?",
                                    group.getId() );
    }

    /** Offers the template to the group's members (table grouptemplates), at once; a template offered already stays so. */
    public void groupTemplateAdd( GroupDescription group, ReviewTemplate template )
    {
        // Both sides need ids for the grouptemplates row.
        if ( group.getId() == null )
            group.save( true );
        if ( template.getId() == null )
            template.save( true );
        // contains relies on one template instance per id, which findOncePerId keeps.
        if ( !templatesByGroup( group ).contains( template ) )
            updateRows( "INSERT INTO grouptemplates (grouptemplates_groupid, grouptemplates_templateid) VALUES (?, ?)", group.getId(), template.getId() );
    }

    /** The group's reviews may use every review template from now on (no templates given one by one); saved at once. */
    public void groupTemplatesAddAll( GroupDescription group )
    {
        // Individual offers are removed first, since the all-templates flag replaces them.
        for ( ReviewTemplate template : templatesByGroup( group ) )
            groupTemplateRemove( group, template );
        group.setAllTemplates( true );
        group.save( true );
    }

    /** The group's reviews may use no review template (and the group has no default one) from now on; saved at once. */
    public void groupTemplatesRemoveAll( GroupDescription group )
    {
        for ( ReviewTemplate template : templatesByGroup( group ) )
            groupTemplateRemove( group, template );
        group.setAllTemplates( false );
        // No template also means no default template.
        group.setDefaultReviewTemplateId( 0 );
        group.save( true );
    }

    /** No longer offers the template to the group's members, at once. */
    public void groupTemplateRemove( GroupDescription group, ReviewTemplate template )
    {
        if ( group.getId() == null || template.getId() == null )
            return;
        updateRows( "DELETE FROM grouptemplates WHERE grouptemplates_groupid = ? AND grouptemplates_templateid = ?", group.getId(), template.getId() );
    }

    /**
     * Puts the new template in the place of the old one, at once: in the groups that offer the old
     * one, and as the default template of groups.
     */
    public void reviewTemplateReplaceInGroups( ReviewTemplate oldTemplate, ReviewTemplate newTemplate )
    {
        if ( newTemplate.getId() == null )
            newTemplate.save( true );
        // Groups that already offer the new template are skipped so no second row is made.
        final List<Integer> groupIds = queryFirstColumn( Integer.class, "SELECT grouptemplates_groupid FROM grouptemplates WHERE grouptemplates_templateid = ?",
                                                    oldTemplate.getId() );
        final List<Integer> alreadyOffering = queryFirstColumn( Integer.class,
            "SELECT grouptemplates_groupid FROM grouptemplates WHERE grouptemplates_templateid = ?", newTemplate.getId() );
        for ( Integer groupId : groupIds )
            if ( !alreadyOffering.contains( groupId ) )
                updateRows( "INSERT INTO grouptemplates (grouptemplates_groupid, grouptemplates_templateid) VALUES (?, ?)", groupId, newTemplate.getId() );
        // The old offers are deleted only after the new ones exist.
        updateRows( "DELETE FROM grouptemplates WHERE grouptemplates_templateid = ?", oldTemplate.getId() );
        // The stored defaults are updated here, the loaded groups below.
        updateRows( "UPDATE groupdescription SET groupdescription_defaulttemplateid = ? WHERE groupdescription_defaulttemplateid = ?", newTemplate.getId(),
                oldTemplate.getId() );
        // Loaded groups get the new default too, so a later save doesn't write the old one back.
        for ( GroupDescription group : groups.values() )
            if ( group.getDefaultReviewTemplateId() == oldTemplate.getId() )
                group.setDefaultReviewTemplateId( newTemplate.getId() );
    }

    /** The automatic links the template disables, by title. */
    List<ExternalLink> externalLinksDisabledBy( ReviewTemplate template )
    {
        if ( template.getId() == null )
            return new ArrayList<ExternalLink>();
        return findExternalLinks( "INNER JOIN reviewtemplatelinks d ON (d.reviewtemplatelinks_linkid = l.externallink_id) WHERE d.reviewtemplatelinks_templateid = ?",
                                  template.getId() );
    }

    /** The remote systems whose links the template disables, by id (a remote system since deleted is left out). */
    List<RemoteSystem> remoteSystemsDisabledBy( ReviewTemplate template )
    {
        final List<RemoteSystem> result = new ArrayList<RemoteSystem>();
        if ( template.getId() == null )
            return result;
        // Remote system ids in ascending order.
        for ( Integer id : queryFirstColumn( Integer.class, "SELECT reviewtemplateremotesystems_remotesystemid FROM reviewtemplateremotesystems "
                                                            + "WHERE reviewtemplateremotesystems_templateid = ? ORDER BY reviewtemplateremotesystems_remotesystemid",
                                             template.getId() ) )
        {
            final RemoteSystem remoteSystem = loadEngineObjectById( RemoteSystem.class, id );
            if ( remoteSystem != null )
                result.add( remoteSystem );
        }
        return result;
    }

    /**
     * The automatic links of the remote system with the id (0: those an administrator made; null:
     * all), by title; at most max of them (all when max is 0 or less).
     */
    public List<ExternalLink> externalLinksFind( int max, Integer remoteSystemId )
    {
        // Null lists every link; 0 filters for links with remote system id 0.
        if ( remoteSystemId == null )
            return firstAtMost( findExternalLinks( "" ), max );
        return firstAtMost( findExternalLinks( "WHERE l.externallink_remotesystemid = ?", remoteSystemId ), max );
    }

    /** A new automatic link, saved according to the save mode. */
    public ExternalLink externalLinkCreate( String title, String regex, Boolean caseSensitive, String urlFormat, String tooltip, int remoteSystemId )
    {
        // A null caseSensitive means false.
        final ExternalLink link = new ExternalLink( this, title, regex, Boolean.TRUE.equals( caseSensitive ), urlFormat, tooltip, remoteSystemId );
        link.save();
        return link;
    }

    /**
     * A new subscription, saved at once, of the user or the group in the role: to reviews of the
     * author, to files matching the pattern or to reviews of the template (one of the three).
     */
    public Subscription subscriptionCreate( User user, GroupDescription group, Role role, User author, String filePattern, ReviewTemplate template )
    {
        // Written at once.
        final Subscription subscription = new Subscription( this, user, group, role, author, filePattern, template );
        subscription.save( true );
        return subscription;
    }

    /** Every subscription, of users and of groups, the oldest first. */
    public List<Subscription> subscriptionsFind()
    {
        return findSubscriptions( "" );
    }

    /** The user's own subscriptions (not those of the user's groups), the oldest first. */
    public List<Subscription> findSubscriptionsBySubscribedUser( User user )
    {
        if ( user.getId() == null )
            return new ArrayList<Subscription>();
        return findSubscriptions( "WHERE s.subscription_userid = ?", user.getId() );
    }

    /** The group's subscriptions, the oldest first. */
    public List<Subscription> findSubscriptionsBySubscribedGroup( GroupDescription group )
    {
        if ( group.getId() == null )
            return new ArrayList<Subscription>();
        return findSubscriptions( "WHERE s.subscription_groupid = ?", group.getId() );
    }

    /**
     * The checklists the template uses, in the order they were added; when onlyEnabled, only those
     * of enabled checklists (table checklist).
     */
    public List<ReviewTemplateChecklists> reviewTemplateChecklistsFind( boolean onlyEnabled, Integer templateId )
    {
        // With onlyEnabled, a join keeps only relations whose checklist is enabled.
        final String sql = "SELECT " + ReviewTemplateChecklists.COLUMNS + " FROM reviewtemplatechecklists c"
                           + ( onlyEnabled ? " INNER JOIN checklist k ON (k.checklist_id = c.reviewtemplatechecklists_checklistid AND k.checklist_enabled = ?)" : "" )
                           + " WHERE c.reviewtemplatechecklists_templateid = ? ORDER BY c.reviewtemplatechecklists_id";
        final RowReader<ReviewTemplateChecklists> reader = rs -> new ReviewTemplateChecklists( this, rs );
        // Parameter order follows the placeholders: the join's Y flag comes before the template
        // id.
        return onlyEnabled ? findOncePerId( ReviewTemplateChecklists.class, reader, sql, CHAR_Y.toString(), templateId )
            : findOncePerId( ReviewTemplateChecklists.class, reader, sql, templateId );
    }

    /** The template uses the checklist from now on (saved at once). */
    public ReviewTemplateChecklists reviewTemplateChecklistCreate( int templateId, int checklistId, boolean mandatory, boolean isDefault )
    {
        final ReviewTemplateChecklists relation = new ReviewTemplateChecklists( this, templateId, checklistId, mandatory, isDefault );
        relation.save( true );
        return relation;
    }

    /** The stored template of the notification type, else the type's default (not stored until saved). */
    public NotificationTemplate notificationTemplateByTemplateType( NotificationTemplate.TemplateType type )
    {
        // Goes through the cache, so a stored template is one instance per id.
        final List<NotificationTemplate> found = findOncePerId( NotificationTemplate.class, rs -> new NotificationTemplate( this, rs ),
            "SELECT " + NotificationTemplate.COLUMNS + " FROM notificationtemplate n WHERE n.notificationtemplate_type = ?", type.name() );
        // A type with no stored template yields an unsaved default, never null.
        return found.isEmpty() ? new NotificationTemplate( this, type ) : found.get( 0 );
    }

    void notificationTemplatesDeleteAll()
    {
        // The table is emptied and the cache with it.
        updateRows( "DELETE FROM notificationtemplate" );
        loadedOfClass( NotificationTemplate.class ).clear();
    }

    /** The column of a review template property named in a search, checked against the table's columns. */
    private String reviewTemplateColumn( String property )
    {
        // Lower-cased before the check; id is accepted besides ReviewTemplateData.FIELDS.
        final String field = property.toLowerCase( java.util.Locale.ROOT );
        if ( !field.equals( "id" ) && !java.util.Arrays.asList( ReviewTemplateData.FIELDS ).contains( field ) )
            throw new IllegalArgumentException( "review templates have no property " + property );
        // The t. alias matches the queries that use this column.
        return "t." + impl.getDialect().getNormalizedFieldName( ReviewTemplateData.TABLE, field );
    }

    /** The WHERE clause (or "") of the filters on review template properties; their values are added to the parameters. */
    private String reviewTemplateWhere( List<CriteriaFilter> filters, List<Object> parameters )
    {
        final StringBuilder where = new StringBuilder();
        for ( CriteriaFilter filter : filters )
        {
            where.append( where.length() == 0 ? " WHERE " : " AND " );
            final String column = reviewTemplateColumn( filter.getField() );
            if ( filter.isValueField() )
            {
                where.append( column ).append( ' ' ).append( filter.getOperator().getSql() ).append( ' ' )
                     .append( reviewTemplateColumn( String.valueOf( filter.getValue() ) ) );
            }
            else if ( filter.getOperator() == CriteriaFilter.Operator.LIKE )
            {
                where.append( "LOWER(" ).append( column ).append( ") LIKE ? ESCAPE '!'" );
                parameters.add( "%" + String.valueOf( filter.getValue() ).toLowerCase( java.util.Locale.ROOT )
                                                            .replace( "!", "!!" ).replace( "%", "!%" ).replace( "_", "!_" ) + "%" );
            }
            else
            {
                where.append( column ).append( ' ' ).append( filter.getOperator().getSql() ).append( " ?" );
                // Characters are bound as text, like the stored flags.
                parameters.add( filter.getValue() instanceof Character ? filter.getValue().toString() : filter.getValue() );
            }
        }
        return where.toString();
    }

    /**
     * The review templates that meet every filter, sorted by the properties in the given direction
     * ("ASC" or "DESC", then by id), from offset on, at most limit of them (all when limit is 0 or less).
     */
    private List<ReviewTemplate> reviewTemplatesSearch( List<CriteriaFilter> filters, Pair<List<String>, String> sort, int offset, int limit )
    {
        final List<Object> parameters = new ArrayList<Object>();
        final StringBuilder sql = new StringBuilder( "SELECT " ).append( ReviewTemplateData.COLUMNS ).append( " FROM reviewtemplate t" )
                                                                 .append( reviewTemplateWhere( filters, parameters ) ).append( " ORDER BY " );
        final String direction = sort == null ? "ASC" : sort.getB();
        if ( !"ASC".equalsIgnoreCase( direction ) && !"DESC".equalsIgnoreCase( direction ) )
            throw new IllegalArgumentException( "no sort direction " + direction );
        if ( sort != null )
            for ( String property : sort.getA() )
                sql.append( reviewTemplateColumn( property ) ).append( ' ' ).append( direction ).append( ", " );
        // The template id is the final sort key.
        sql.append( "t.reviewtemplate_id " ).append( direction ).append( " LIMIT ? OFFSET ?" );
        parameters.add( limit > 0 ? limit : Integer.MAX_VALUE );
        parameters.add( Math.max( offset, 0 ) );
        // Runs through findOncePerId, so results share cached instances.
        return findOncePerId( ReviewTemplate.class, rs -> new ReviewTemplate( this, ReviewTemplateData.read( rs ) ), sql.toString(), parameters.toArray() );
    }

    /**
     * The standard role template (ids 1 to 4 in a new data model: Moderator, Author, Reviewer,
     * Observer) and the Default review template, which uses it; saved at once.
     */
    private void createStandardRolesAndTemplate()
    {
        final String standard = "Standard";
        final Role.DefectPrivilege delete = Role.DefectPrivilege.DELETE;
        // The moderator is kept so the Default template's roles can point at it.
        final Role moderator = roleCreate( standard, "Moderator", "Runs the review and decides when it moves on", 0, 1, true, true, delete, delete,
                                           false, true, true, true, 0, false );
        roleCreate( standard, "Author", "Wrote the material under review and fixes its defects", 1, 999, true, true, delete, Role.DefectPrivilege.FIX,
                    true, true, true, true, 1, false );
        roleCreate( standard, "Reviewer", "Inspects the material and opens defects", 1, 999, true, true, delete, Role.DefectPrivilege.FIX, false, true,
                    true, true, 0, false );
        roleCreate( standard, "Observer", "Follows the review without obligations", 0, 999, false, false, delete, Role.DefectPrivilege.NONE, false,
                    false, false, false, 0, false );
        // The template starts with the first standard role and is then pointed at the moderator's
        // example.
        final ReviewTemplate template = reviewTemplateCreate( "Default", "The workflow of reviews that name no other template" );
        // Written at once after setRolesByExampleId.
        template.setRolesByExampleId( moderator.getId() );
        template.save( true );
    }

    /**
     * The number of reviews created from createdAfter (inclusive) to createdBefore (exclusive), by the creator, in the
     * phase, whose title contains the text and that belong to the group; a null argument doesn't restrict.
     */
    public int reviewsCount( Date createdAfter, Date createdBefore, User creator, com.welvitro.ccollab.datamodel.client.Phase phase, String titleContains,
                             GroupDescription group )
    {
        // WHERE 1 = 1 lets each given criterion begin with AND.
        final StringBuilder sql = new StringBuilder( "SELECT COUNT(*) FROM review r WHERE 1 = 1" );
        final List<Object> values = new ArrayList<Object>();
        if ( createdAfter != null )
        {
            sql.append( " AND r.review_creationdate >= ?" );
            values.add( createdAfter );
        }
        if ( createdBefore != null )
        {
            sql.append( " AND r.review_creationdate < ?" );
            values.add( createdBefore );
        }
        if ( creator != null )
        {
            sql.append( " AND r.review_creatorid = ?" );
            values.add( creator.getId() );
        }
        if ( phase != null )
        {
            sql.append( " AND r.review_phaseid = ?" );
            values.add( phase.getDbCode() );
        }
        if ( titleContains != null )
        {
            // The text is lower-cased and wrapped in %.
            sql.append( " AND LOWER(r.review_title) LIKE ?" );
            values.add( "%" + titleContains.toLowerCase( java.util.Locale.ROOT ) + "%" );
        }
        if ( group != null )
        {
            sql.append( " AND r.review_groupid = ?" );
            values.add( group.getId() );
        }
        // Dates are bound as timestamps by bind.
        try ( PreparedStatement query = connection().prepareStatement( sql.toString() ) )
        {
            bind( query, values );
            try ( ResultSet rs = query.executeQuery() )
            {
                rs.next();
                return rs.getInt( 1 );
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not count the reviews", e );
        }
    }

    /** The template whose custom fields the review has (review_customfieldtemplateid), null when it has none. */
    ReviewTemplate reviewTemplateOf( Review review )
    {
        try ( PreparedStatement query = connection().prepareStatement( "SELECT review_customfieldtemplateid FROM review WHERE review_id = ?" ) )
        {
            query.setInt( 1, review.getId() );
            try ( ResultSet rs = query.executeQuery() )
            {
                // getObject keeps NULL as null instead of 0.
                final Integer id = rs.next() ? (Integer) rs.getObject( 1 ) : null;
                return id == null ? null : reviewTemplateById( id );
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the template of a review", e );
        }
    }

    /** The templates that use the checklist (only the active ones when onlyActive), by name. */
    public List<ReviewTemplate> getTemplatesUsingChecklist( boolean onlyActive, Checklist checklist )
    {
        // The subquery keeps templates that have a relation to the checklist.
        final String uses = "WHERE t.reviewtemplate_id IN (SELECT reviewtemplatechecklists_templateid FROM reviewtemplatechecklists "
                            + "WHERE reviewtemplatechecklists_checklistid = ?)";
        return onlyActive ? findReviewTemplates( uses + " AND t.reviewtemplate_active = ?", checklist.getId(), CHAR_Y.toString() )
            : findReviewTemplates( uses, checklist.getId() );
    }

    /** The custom fields of the kind the template selects, in the order they were given (a field since deleted is left out). */
    List<MetaDataDescription> metaDataDescriptionsOfTemplate( ReviewTemplate template, String kind )
    {
        final List<MetaDataDescription> fields = new ArrayList<MetaDataDescription>();
        if ( template.getId() == null )
            return fields;
        // Field ids by position for the kind.
        for ( Integer id : queryFirstColumn( Integer.class, "SELECT reviewtemplatefields_fieldid FROM reviewtemplatefields WHERE reviewtemplatefields_templateid = ?"
                                                            + " AND reviewtemplatefields_kind = ? ORDER BY reviewtemplatefields_position", template.getId(), kind ) )
        {
            final MetaDataDescription field = loadEngineObjectById( MetaDataDescription.class, id );
            if ( field != null )
                fields.add( field );
        }
        return fields;
    }

    // ---------------------------------------------------------------- review materials: local files, version-control servers

    /** The server of the files uploaded without a version-control system (NoneSystem), recorded at its first use. */
    public Scm scmNone()
    {
        // Empty connection values identify the server of local uploads.
        return scmByServerConfiguration( com.welvitro.scm.impl.none.NoneSystem.INSTANCE,
                                         com.welvitro.scm.impl.common.ScmConnectionParameters.fromList( java.util.Collections.emptyList() ) );
    }

    /**
     * The server the changelist comes from: its client configuration's system with the connection
     * values the configuration gives for the changelist (see scmByServerConfiguration).
     */
    public Scm scmByAtomicChange( com.welvitro.scm.IScmChangelist atomicChange )
    {
        final com.welvitro.scm.IScmClientConfiguration configuration = atomicChange.getClientConfiguration();
        try
        {
            // Connection values derived for this changelist.
            return scmByServerConfiguration( configuration.getScmSystem(), configuration.getServerConfiguration( null, null, atomicChange ) );
        }
        catch ( com.welvitro.scm.ScmConfigurationException | com.welvitro.cmdline.ScmCommunicationException e )
        {
            throw new DataModelException( "Could not tell the server of changelist " + atomicChange.getId() + ": " + e.getMessage(), e );
        }
    }

    /** The number of configurations scmConfigsFind finds with the same arguments. */
    public int scmConfigsGetQuantity( IScmSystem scmSystem, Boolean allowAttachFromServer )
    {
        // Counted by reading the full list.
        return scmConfigsFind( scmSystem, allowAttachFromServer ).size();
    }

    /**
     * The reviews that hold a changelist with the SCM's identifier, of a server mapped to the
     * configuration (any server when null), created by the creator (anyone when null); the latest
     * first, at most max of them (all when max is 0 or less).
     */
    public List<Review> reviewsFind( int max, User creator, String scmIdentifier, ScmConfig scmConfig )
    {
        final List<Object> values = new ArrayList<Object>();
        // The identifier binds first, matching the first placeholder in the subquery.
        values.add( scmIdentifier );
        String condition = "WHERE r.review_id IN (SELECT j.joinreviewchangelist_reviewid FROM joinreviewchangelist j "
                           + "INNER JOIN changelist c ON (c.changelist_id = j.joinreviewchangelist_changelistid) ";
        // With a configuration the subquery joins scm and binds its id second.
        if ( scmConfig != null )
        {
            condition += "INNER JOIN scm s ON (s.scm_id = c.changelist_scmid) WHERE c.changelist_scmidentifier = ? AND s.scm_scmconfigid = ?)";
            values.add( scmConfig.getId() );
        }
        else
            condition += "WHERE c.changelist_scmidentifier = ?)";
        // The creator filter binds last, outside the subquery.
        if ( creator != null )
        {
            condition += " AND r.review_creatorid = ?";
            values.add( creator.getId() );
        }
        final List<Review> found = findReviews( condition, values.toArray() );
        // The limit is applied in Java.
        return max > 0 && found.size() > max ? new ArrayList<Review>( found.subList( 0, max ) ) : found;
    }

    /**
     * The local paths of the files in the review's changelists that were uploaded from the host,
     * each once, by path.
     */
    public List<String> reviewLocalFilePaths( Review review, String hostGuid )
    {
        if ( review.getId() == null )
            return new ArrayList<String>();
        // Only versions uploaded from the host, each path once.
        return queryFirstColumn( String.class, "SELECT DISTINCT v.version_localpath FROM version v "
                                               + "INNER JOIN changelist c ON (c.changelist_id = v.version_changelistid) "
                                               + "INNER JOIN joinreviewchangelist j ON (j.joinreviewchangelist_changelistid = c.changelist_id) "
                                               + "WHERE j.joinreviewchangelist_reviewid = ? AND c.changelist_hostguid = ? "
                                               + "AND v.version_localpath IS NOT NULL ORDER BY v.version_localpath", review.getId(), hostGuid );
    }

    /** The review's changelist log (see Review.getChangelistLog), the first entry first. */
    List<String> reviewChangelistLog( Review review )
    {
        if ( review.getId() == null )
            return new ArrayList<String>();
        // Entries by position.
        return queryFirstColumn( String.class, "SELECT reviewchangelistlog_entry FROM reviewchangelistlog WHERE reviewchangelistlog_reviewid = ? "
                                               + "ORDER BY reviewchangelistlog_position", review.getId() );
    }

    /** Replaces the review's changelist log with the entries, in their order, at once. */
    void reviewChangelistLogSet( Review review, List<String> entries )
    {
        if ( review.getId() == null )
            review.save( true );
        updateRows( "DELETE FROM reviewchangelistlog WHERE reviewchangelistlog_reviewid = ?", review.getId() );
        // Positions start at 0; each entry is a separate insert.
        for ( int i = 0; i < entries.size(); i++ )
            updateRows( "INSERT INTO reviewchangelistlog (reviewchangelistlog_reviewid, reviewchangelistlog_position, reviewchangelistlog_entry) "
                        + "VALUES (?, ?, ?)", review.getId(), i, entries.get( i ) );
    }

    /** The ids of the review's versions that are hidden in its materials. */
    public List<Integer> reviewHiddenVersionIds( Review review )
    {
        return queryFirstColumn( Integer.class, "SELECT hiddenversion_versionid FROM hiddenversion WHERE hiddenversion_reviewid = ? "
                                                + "ORDER BY hiddenversion_versionid", review.getId() );
    }

    /** Makes the versions with the ids the review's hidden ones, at once. */
    public void reviewHiddenVersionsSet( Review review, Collection<Integer> versionIds )
    {
        // Replaces all hidden versions: delete, then insert each id.
        updateRows( "DELETE FROM hiddenversion WHERE hiddenversion_reviewid = ?", review.getId() );
        for ( Integer versionId : versionIds )
            updateRows( "INSERT INTO hiddenversion (hiddenversion_reviewid, hiddenversion_versionid) VALUES (?, ?)", review.getId(), versionId );
    }

    /** Takes the changelist out of the review's materials, at once (the changelist stays). */
    public void reviewChangelistUnlink( Review review, Changelist changelist )
    {
        // Only the link row goes; the changelist and its versions stay.
        updateRows( "DELETE FROM joinreviewchangelist WHERE joinreviewchangelist_reviewid = ? AND joinreviewchangelist_changelistid = ?",
                    review.getId(), changelist.getId() );
    }

    /** Deletes the version (one whose content never came, of a changelist in no review yet), at once. */
    public void versionDelete( Version version )
    {
        updateRows( "DELETE FROM version WHERE version_id = ?", version.getId() );
        // Removed from the caches so no stale instance is returned.
        purgeFromCache( java.util.Collections.singletonList( version ) );
    }

    /** The review's assignments, review pool assignments nobody took included, the first made first. */
    List<Assignment> assignmentsByReviewWithPools( Review review )
    {
        if ( review.getId() == null )
            return new ArrayList<Assignment>();
        return findContent( Assignment.class, "WHERE a.assignment_reviewid = ? ORDER BY a.assignment_id", review.getId() );
    }

    /** Deletes the assignment, at once. */
    void assignmentDelete( Assignment assignment )
    {
        if ( assignment.getId() == null )
            return;
        // Row deleted and cache entry dropped; an unwritten assignment is skipped.
        updateRows( "DELETE FROM assignment WHERE assignment_id = ?", assignment.getId() );
        contentObjects.remove( contentKey( Assignment.class, assignment.getId() ) );
    }

    /** Saves the notification, at once, and hands it to the engine's notifier (if any) to deliver later. */
    void notificationSend( Notification notification )
    {
        // Written first, so the notifier receives a stored notification.
        notification.save( true );
        if ( notifier != null )
            notifier.sendNotification( notification, false );
    }

    // ---------------------------------------------------------------- links of reviews to remote work items

    /**
     * Links the review to the work item with the key (an issue key, a work item's number) on the
     * remote system, with the title, address and state the system gives for it; saved at once. A
     * link of the review to that item stays as it is.
     *
     * @throws com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException when the
     *             system does not exist, it or its kind of integration is switched off, the review's
     *             template links no remote items, or the system can't give the item
     */
    public void addRemoteSystemLink( Review review, Integer remoteSystemId, String ref )
        throws com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException
    {
        // Loaded through the cache; an unknown id throws.
        final RemoteSystem remoteSystem = loadEngineObjectById( RemoteSystem.class, remoteSystemId );
        if ( remoteSystem == null )
            throw new com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException( "Remote system with ID " + remoteSystemId
                                                                                                   + " does not exist." );
        // An inactive system and a switched-off integration both throw.
        if ( !remoteSystem.isActive() || !remoteSystem.isIntegrationEnabled() )
            throw new com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException( "The integration with " + remoteSystem.getTitle()
                                                                                                   + " is switched off." );
        final ReviewTemplate template = review.getTemplate();
        // A review without template is not restricted here.
        if ( template != null && !template.isRemoteSystemLinksEnabled() )
            throw new com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException( "Reviews of the template \"" + template.getName()
                                                                                                   + "\" are not linked to remote items." );
        // The key is trimmed before the duplicate check and before it is stored.
        final String key = ref.trim();
        // An existing link to the same key is left as it is.
        if ( !remoteSystemReviewRelationFind( 1, null, review.getId(), remoteSystem.getId(), key, null, null ).isEmpty() )
            return;
        // Title, address and state, in that order.
        final String[] item = readRemoteItem( remoteSystem, key );
        remoteSystemReviewRelationCreate( review, remoteSystem, key, item[0], item[1], item[2] );
    }

    /**
     * Reads the title, address and state of the linked item with the id from its remote system
     * again; saved at once.
     *
     * @throws com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException when there
     *             is no such link or the system can't give the item
     */
    public void refreshRemoteSystemLink( Integer id ) throws com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException
    {
        final RemoteSystemReviewRelation relation = requireRemoteSystemLink( id );
        // Read again through the stored system and key.
        final String[] item = readRemoteItem( relation.getRemoteSystem(), relation.getRemoteId() );
        relation.setTitle( item[0] );
        relation.setUrl( item[1] );
        relation.setStatus( item[2] );
        relation.save( true );
    }

    /**
     * Deletes the link of a review to a remote item with the id, at once.
     *
     * @throws com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException when there
     *             is no such link
     */
    public void removeRemoteSystemLink( Integer id ) throws com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException
    {
        // Throws for an unknown id before deleting.
        remoteSystemReviewRelationDelete( requireRemoteSystemLink( id ) );
    }

    private RemoteSystemReviewRelation requireRemoteSystemLink( Integer id ) throws com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException
    {
        final RemoteSystemReviewRelation relation = loadEngineObjectById( RemoteSystemReviewRelation.class, id );
        if ( relation == null )
            throw new com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException( "Remote system item with ID " + id
                                                                                                   + " does not exist." );
        return relation;
    }

    /**
     * The title, web address and state of the work item with the key, as the work-item system
     * (Jira or Azure DevOps / TFS) gives them; a Jira issue must be of one of the system's projects
     * when it names some.
     */
    private static String[] readRemoteItem( RemoteSystem remoteSystem, String key )
        throws com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException
    {
        final com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemConfig config = remoteSystem.getJsonConfig();
        // Dispatches on the configuration class; other classes throw.
        if ( config instanceof com.welvitro.ccollab.datamodel.remotesystem.azure.workitem.AzureWorkItemConfig )
        {
            final com.welvitro.ccollab.datamodel.remotesystem.azure.workitem.AzureWorkItemConfig azure =
                (com.welvitro.ccollab.datamodel.remotesystem.azure.workitem.AzureWorkItemConfig) config;
            // A blank collection URL throws before any call.
            if ( azure.getUrl() == null || azure.getUrl().trim().isEmpty() )
                throw new com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException( "The collection URL of "
                                                                                                       + remoteSystem.getTitle() + " is not set." );
            final com.welvitro.ccollab.datamodel.remotesystem.azure.domain.workitem.AzureWorkItem workItem =
                com.welvitro.ccollab.datamodel.remotesystem.azure.api.AzureAPI.build( azure.getUrl(), azure.getUser(), azure.getPassword() ).getWorkItem( key );
            return new String[] { workItem.getTitle(), workItem.getWebUrl(), workItem.getState() };
        }
        if ( config instanceof com.welvitro.ccollab.datamodel.remotesystem.jira.JiraConfigJson )
        {
            final com.welvitro.ccollab.datamodel.remotesystem.jira.JiraConfigJson jira = (com.welvitro.ccollab.datamodel.remotesystem.jira.JiraConfigJson) config;
            // The project is the text before the last dash: "ABC-123" gives "ABC", "A-B-7" gives
            // "A-B"; a key without a dash is taken whole.
            final String project = key.contains( "-" ) ? key.substring( 0, key.lastIndexOf( '-' ) ) : key;
            // An empty project list allows every project.
            if ( !jira.getProjectList().isEmpty() && !jira.getProjectList().contains( project ) )
                throw new com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException( key + " is not an issue of the projects of "
                                                                                                       + remoteSystem.getTitle() + "." );
            final com.fasterxml.jackson.databind.JsonNode issue =
                new com.welvitro.ccollab.datamodel.remotesystem.jira.service.JiraService().getIssue( jira, key );
            // asText(null) gives null for missing fields; the URL uses the issue's own key, else
            // the given one.
            return new String[] { issue.path( "fields" ).path( "summary" ).asText( null ),
                                  com.welvitro.ccollab.datamodel.remotesystem.jira.service.JiraService.getIssueUrl( jira, issue.path( "key" ).asText( key ) ),
                                  issue.path( "fields" ).path( "status" ).path( "name" ).asText( null ) };
        }
        throw new com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException( remoteSystem.getTitle()
                                                                                               + " is no work-item system that reviews link items of." );
    }

    // ---------------------------------------------------------------- checklists of reviews

    private List<ReviewChecklistItem> findReviewChecklistItems( String condition, Object... values )
    {
        // Items by id, cached through findOncePerId.
        return findOncePerId( ReviewChecklistItem.class, rs -> new ReviewChecklistItem( this, rs ), "SELECT " + ReviewChecklistItem.COLUMNS
                              + " FROM reviewchecklistitem i " + condition + " ORDER BY i.reviewchecklistitem_id", values );
    }

    /**
     * The items of the checklists added to the review with the id (only those of the checklist with
     * checklistId; of all when null), in the order the checklists were added and their items' order.
     */
    public List<ReviewChecklistItem> getReviewChecklistItems( Integer reviewId, Integer checklistId )
    {
        // Items by id, which the doc comment reads as the order checklists and items were added.
        return checklistId == null ? findReviewChecklistItems( "WHERE i.reviewchecklistitem_reviewid = ?", reviewId )
            : findReviewChecklistItems( "WHERE i.reviewchecklistitem_reviewid = ? AND i.reviewchecklistitem_checklistid = ?", reviewId, checklistId );
    }

    /** The checklists added to the review, in the order they were added (a checklist since deleted is left out). */
    List<Checklist> reviewChecklists( Review review )
    {
        final List<Checklist> checklists = new ArrayList<Checklist>();
        if ( review.getId() == null )
            return checklists;
        // Groups by checklist and orders by each one's first item id; only the first column, the
        // checklist id, is read.
        for ( Integer id : queryFirstColumn( Integer.class, "SELECT reviewchecklistitem_checklistid, MIN(reviewchecklistitem_id) FROM reviewchecklistitem "
                                                            + "WHERE reviewchecklistitem_reviewid = ? GROUP BY reviewchecklistitem_checklistid ORDER BY 2",
                                             review.getId() ) )
        {
            final Checklist checklist = checklistById( id );
            if ( checklist != null )
                checklists.add( checklist );
        }
        return checklists;
    }

    /** Adds an unchecked copy of each of the checklist's items to the review, at once; a checklist the review has already stays as it is. */
    void reviewChecklistAdd( Review review, Checklist checklist )
    {
        if ( review.getId() == null )
            review.save( true );
        if ( reviewChecklists( review ).contains( checklist ) )
            return;
        for ( ChecklistItem item : getItemsForChecklist( checklist ) )
        {
            final ReviewChecklistItem reviewItem = new ReviewChecklistItem( this, review, checklist, item.getItemName() );
            reviewItem.save( true );
            // Each new item is registered so later lookups reuse it.
            loadedOfClass( ReviewChecklistItem.class ).put( reviewItem.getId(), reviewItem );
        }
    }

    /** Deletes the review's items of the checklist with their history, at once. */
    void reviewChecklistRemove( Review review, Checklist checklist )
    {
        if ( review.getId() == null || checklist.getId() == null )
            return;
        // Cached items are forgotten before their rows go.
        for ( ReviewChecklistItem item : getReviewChecklistItems( review.getId(), checklist.getId() ) )
            forgetDeleted( item );
        updateRows( "DELETE FROM reviewchecklistitem WHERE reviewchecklistitem_reviewid = ? AND reviewchecklistitem_checklistid = ?", review.getId(),
                    checklist.getId() );
    }

    /** Records in the history of the item's checklist that the actor checked (or unchecked) it now. */
    void reviewChecklistEventCreate( ReviewChecklistItem item, boolean checked, User actor )
    {
        try ( PreparedStatement insert = connection().prepareStatement(
            "INSERT INTO reviewchecklistevent (reviewchecklistevent_itemid, reviewchecklistevent_checked, reviewchecklistevent_actorid, "
            + "reviewchecklistevent_datemodified) VALUES (?, ?, ?, ?)" ) )
        {
            insert.setInt( 1, item.getId() );
            // The check is stored as Y or N text.
            insert.setString( 2, ( checked ? CHAR_Y : CHAR_N ).toString() );
            insert.setInt( 3, actor.getId() );
            // The item's modification date is used when it has one, else now.
            UserData.setTimestamp( insert, 4, item.getDateModified() != null ? item.getDateModified() : new Date() );
            insert.executeUpdate();
        }
        catch ( SQLException e )
        {
            throw failure( "Could not record the change of " + item, e );
        }
    }

    /**
     * Each check and uncheck of the items of the review's checklist with the id (of all its
     * checklists when null), the first first.
     */
    public Collection<ReviewChecklistEvent> getReviewChecklistEvents( Review review, Integer checklistId )
    {
        final List<ReviewChecklistEvent> events = new ArrayList<ReviewChecklistEvent>();
        if ( review.getId() == null )
            return events;
        final String sql = "SELECT i.reviewchecklistitem_title, e.reviewchecklistevent_checked, e.reviewchecklistevent_actorid, "
                           + "e.reviewchecklistevent_datemodified FROM reviewchecklistevent e INNER JOIN reviewchecklistitem i "
                           + "ON (i.reviewchecklistitem_id = e.reviewchecklistevent_itemid) WHERE i.reviewchecklistitem_reviewid = ?"
                           + ( checklistId == null ? "" : " AND i.reviewchecklistitem_checklistid = ?" ) + " ORDER BY e.reviewchecklistevent_id";
        try ( PreparedStatement query = connection().prepareStatement( sql ) )
        {
            query.setInt( 1, review.getId() );
            if ( checklistId != null )
                query.setInt( 2, checklistId );
            try ( ResultSet rs = query.executeQuery() )
            {
                // Events in the order recorded; the Y/N flag becomes a boolean.
                while ( rs.next() )
                    events.add( new ReviewChecklistEvent( this, rs.getString( 1 ), CHAR_Y.toString().equals( rs.getString( 2 ) ), rs.getInt( 3 ),
                                                          UserData.toDate( rs.getTimestamp( 4, DatabaseEngineImplementation.utcCalendar() ) ) ) );
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the checklist history of " + review, e );
        }
        return events;
    }

    // ---------------------------------------------------------------- group synchronization

    /**
     * Makes the groups the XML document describes as it describes them and answers what could not
     * be done, one message each (none when all went well). The document:
     *
     * <pre>
     * &lt;groups&gt;
     *   &lt;group guid="eng" title="Engineering" description="..."&gt;
     *     &lt;member login="alice" name="Alice Smith" email="alice@example.com"/&gt;
     *     &lt;admin login="bob"/&gt;
     *     &lt;subgroup guid="eng-web"/&gt;
     *   &lt;/group&gt;
     * &lt;/groups&gt;
     * </pre>
     *
     * A group is found by its guid, or made (type SYNC, titled with the guid unless a title is
     * given) when there is none; it takes the title and description given, and its members,
     * administrators and child groups become exactly those listed (a subgroup may be described
     * later in the document). A listed
     * user who does not exist is made with the name and e-mail address given when createUsers, else
     * left out. With deleteGroups, the groups made by a synchronization that the document does not
     * describe are deleted. The built-in groups stay as they are. user: who synchronizes (for the
     * log; may be null).
     */
    public List<String> groupSync( org.xml.sax.InputSource source, boolean deleteGroups, boolean createUsers, User user )
    {
        // Errors are collected and returned, never thrown.
        final List<String> errors = new ArrayList<String>();
        final org.w3c.dom.Element root;
        try
        {
            final javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
            // External entities, external DTDs and XInclude are switched off, so parsing reads
            // only the given document.
            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
            factory.setXIncludeAware( false );
            factory.setExpandEntityReferences( false );
            root = factory.newDocumentBuilder().parse( source ).getDocumentElement();
        }
        catch ( javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException | java.io.IOException e )
        {
            errors.add( "The group document can't be read: " + e.getMessage() );
            return errors;
        }
        // The root element must be groups.
        if ( !"groups".equals( root.getTagName() ) )
        {
            errors.add( "The group document must have the element groups at its top, not " + root.getTagName() + "." );
            return errors;
        }
        // LinkedHashMap keeps document order; the key is the group instance.
        final Map<GroupDescription, org.w3c.dom.Element> described = new java.util.LinkedHashMap<GroupDescription, org.w3c.dom.Element>();
        for ( org.w3c.dom.Element element : childElements( root, "group" ) )
        {
            final String guid = element.getAttribute( "guid" ).trim();
            // A group without a guid is skipped with an error.
            if ( guid.isEmpty() )
            {
                errors.add( "A group has no guid." );
                continue;
            }
            GroupDescription group = groupByGuid( guid );
            // Built-in groups are not synchronized.
            if ( group != null && group.getType().isBuiltIn() )
            {
                errors.add( "The group " + guid + " is built in and is not synchronized." );
                continue;
            }
            if ( group == null )
            {
                // A new group is titled with its guid until a title is given.
                group = new GroupDescription( this, guid, GroupDescription.GroupType.SYNC );
                group.setTitle( guid );
            }
            // A blank title leaves the current one.
            if ( !element.getAttribute( "title" ).trim().isEmpty() )
                group.setTitle( element.getAttribute( "title" ).trim() );
            // hasAttribute lets an empty description clear the existing one.
            if ( element.hasAttribute( "description" ) )
                group.setDescription( element.getAttribute( "description" ) );
            // Written at once, so every group has an id before the second pass links them.
            group.save( true );
            described.put( group, element );
        }
        // The second pass runs after all groups exist, so a subgroup may be described later in the
        // document.
        for ( Map.Entry<GroupDescription, org.w3c.dom.Element> entry : described.entrySet() )
        {
            final GroupDescription group = entry.getKey();
            final Set<User> members = syncUsers( entry.getValue(), "member", group, createUsers, errors );
            // Whatever remains after removal are listed users not yet members.
            for ( User member : usersByGroup( group ) )
                if ( !members.remove( member ) )
                    groupMemberRemove( group, member );
            for ( User member : members )
                groupMemberAdd( group, member );
            final Set<User> admins = syncUsers( entry.getValue(), "admin", group, createUsers, errors );
            // The same difference for administrators.
            for ( User admin : usersGroupAdmins( group ) )
                if ( !admins.remove( admin ) )
                    groupMemberAdminRemove( group, admin );
            for ( User admin : admins )
                groupMemberAdminAdd( group, admin );
            final Set<GroupDescription> children = new LinkedHashSet<GroupDescription>();
            for ( org.w3c.dom.Element element : childElements( entry.getValue(), "subgroup" ) )
            {
                // Subgroups are found by guid; unknown ones are errors.
                final GroupDescription child = groupByGuid( element.getAttribute( "guid" ).trim() );
                if ( child == null )
                    errors.add( "The group " + element.getAttribute( "guid" ) + " of the group " + group.getGuid() + " does not exist." );
                else
                    children.add( child );
            }
            // The same difference for child groups; each change rewrites the ancestry.
            for ( GroupDescription child : groupsByParentGroup( group ) )
                if ( !children.remove( child ) )
                    groupMemberRemove( group, child );
            for ( GroupDescription child : children )
                groupMemberAdd( group, child );
        }
        // Only SYNC groups absent from the document are deleted.
        if ( deleteGroups )
            for ( GroupDescription group : groupsFind() )
                if ( group.getType() == GroupDescription.GroupType.SYNC && !described.containsKey( group ) )
                    group.delete();
        // Logged with the count of groups and errors.
        org.apache.commons.logging.LogFactory.getLog( Engine.class ).info( ( user == null ? "The server" : user.getLogin() ) + " synchronized "
                                                                           + described.size() + " groups (" + errors.size() + " errors)" );
        return errors;
    }

    /** The users the elements of the name (with a login) below the group's element list; those who don't exist are made when create. */
    private Set<User> syncUsers( org.w3c.dom.Element groupElement, String name, GroupDescription group, boolean create, List<String> errors )
    {
        final Set<User> result = new LinkedHashSet<User>();
        for ( org.w3c.dom.Element element : childElements( groupElement, name ) )
        {
            final String login = element.getAttribute( "login" ).trim();
            User listed = userByLogin( login );
            // Users are created only when create is on and the login isn't blank.
            if ( listed == null && create && !login.isEmpty() )
            {
                listed = userCreate( login );
                if ( element.hasAttribute( "name" ) )
                    listed.setRealName( element.getAttribute( "name" ) );
                if ( element.hasAttribute( "email" ) )
                    listed.setEmail( element.getAttribute( "email" ) );
                // Written at once.
                listed.save( true );
            }
            // A blank login also ends up here as an error.
            if ( listed == null )
                errors.add( "The user \"" + login + "\" (" + name + " of the group " + group.getGuid() + ") does not exist." );
            else
                result.add( listed );
        }
        return result;
    }

    /** The child elements of the element with the name, in document order. */
    private static List<org.w3c.dom.Element> childElements( org.w3c.dom.Element parent, String name )
    {
        final List<org.w3c.dom.Element> elements = new ArrayList<org.w3c.dom.Element>();
        // Direct children only; deeper elements are ignored.
        for ( org.w3c.dom.Node node = parent.getFirstChild(); node != null; node = node.getNextSibling() )
            if ( node instanceof org.w3c.dom.Element && name.equals( ( (org.w3c.dom.Element) node ).getTagName() ) )
                elements.add( (org.w3c.dom.Element) node );
        return elements;
    }

    /**
     * The page coordinates that meet each filter given (null: any): id, page, x, y, one of the
     * versions, pin number; by version, page and pin number, at most max of them.
     */
    public List<PageCoordinate> pageCoordinatesFind( int max, Integer id, Integer page, Integer x, Integer y, List<Integer> versionIds,
                                                     Integer pinNumber )
    {
        final List<Object> values = new ArrayList<Object>();
        final StringBuilder condition = new StringBuilder( "WHERE 1 = 1" );
        final String[] columns = { "p.pagecoordinate_id", "p.pagecoordinate_page", "p.pagecoordinate_x", "p.pagecoordinate_y",
                                   "p.pagecoordinate_pinnumber" };
        final Integer[] filters = { id, page, x, y, pinNumber };
        // Parallel arrays: each given value adds its column.
        for ( int i = 0; i < columns.length; i++ )
            if ( filters[i] != null )
            {
                condition.append( " AND " ).append( columns[i] ).append( " = ?" );
                values.add( filters[i] );
            }
        if ( versionIds != null )
        {
            // An empty list of versions matches nothing, without a query.
            if ( versionIds.isEmpty() )
                return new ArrayList<PageCoordinate>();
            condition.append( " AND p.pagecoordinate_versionid IN (" );
            for ( int i = 0; i < versionIds.size(); i++ )
            {
                condition.append( i == 0 ? "?" : ", ?" );
                values.add( versionIds.get( i ) );
            }
            condition.append( ")" );
        }
        final List<PageCoordinate> found = findContent( PageCoordinate.class, condition
            + " ORDER BY p.pagecoordinate_versionid, p.pagecoordinate_page, p.pagecoordinate_pinnumber, p.pagecoordinate_id", values.toArray() );
        // Cut to the first max entries after reading all.
        return found.size() > max ? new ArrayList<PageCoordinate>( found.subList( 0, max ) ) : found;
    }

    /** Removes the defect's row and the recorded changes of its state (see Workflow.deleteDefect). */
    /** Moves the comments and defects of the conversation into the other one (defects repeat its version and place). */
    void conversationMove( Conversation from, Conversation to )
    {
        // Comments are moved first.
        updateRows( "UPDATE comment SET comment_conversationid = ? WHERE comment_conversationid = ?", to.getId(), from.getId() );
        // Defects also take the target's version, locator type and line, which they repeat in
        // their rows.
        updateRows( "UPDATE defect SET defect_conversationid = ?, defect_versionid = ?, defect_locatortype = ?, defect_linenumber = ? "
                    + "WHERE defect_conversationid = ?", to.getId(), to.getVersionId(), String.valueOf( to.getLocatorType().getCode() ), to.getLine(),
                    from.getId() );
        // Every cached content object is dropped, since loaded comments and defects still hold the
        // old conversation.
        contentObjects.clear();
    }

    /** Deletes the comment's row (nothing refers to a comment). */
    void commentDelete( Comment comment )
    {
        // The cache entry is dropped too.
        updateRows( "DELETE FROM comment WHERE comment_id = ?", comment.getId() );
        contentObjects.remove( contentKey( Comment.class, comment.getId() ) );
    }

    void defectDelete( Defect defect )
    {
        // State change events go first.
        updateRows( "DELETE FROM reviewevent WHERE reviewevent_defectid = ?", defect.getId() );
        updateRows( "DELETE FROM defect WHERE defect_id = ?", defect.getId() );
        contentObjects.remove( contentKey( Defect.class, defect.getId() ) );
    }

    /**
     * The ids of the user's assignments in the review whose roles sign it: with signatures for
     * all reviews the SystemGlobals' signature roles (by role id modulo 4), with signatures by
     * template the roles that require them; none while signatures are off.
     */
    private List<Integer> signingAssignmentIds( Review review, User user )
    {
        // The settings are read once.
        final SystemGlobals.ESigEnableStatus enabled = getSystemGlobals().getESignatureEnableStatus();
        final Set<Integer> signingTypes = new java.util.HashSet<Integer>();
        for ( SystemGlobals.ESigRole role : getSystemGlobals().getESigRoles() )
            signingTypes.add( role.getRoleId() );
        final List<Integer> signing = new ArrayList<Integer>();
        for ( Assignment assignment : assignmentsByReviewAndUser( review, user ) )
        {
            final Role role = assignment.getRole();
            // Globally, a role signs when its id modulo 4 is among the signature roles (role 6 has
            // type 2); by template, the role's own flag decides.
            if ( role != null && ( enabled == SystemGlobals.ESigEnableStatus.GLOBAL ? signingTypes.contains( role.getId() % 4 )
                : enabled == SystemGlobals.ESigEnableStatus.TEMPLATE && role.isRequiredElectronicSignature() ) )
                signing.add( assignment.getId() );
        }
        return signing;
    }

    /** The signature of the user in the review (of the first of the user's signing assignments), null when the user signs nothing there. */
    com.welvitro.ccollab.datamodel.client.SignatureStatus participantSignatureStatus( Review review, User user )
    {
        final List<Integer> signing = signingAssignmentIds( review, user );
        if ( signing.isEmpty() )
            return null;
        // Reads the first signing assignment's stored code.
        final String code = queryFirstColumn( String.class, "SELECT assignment_signaturestatus FROM assignment WHERE assignment_id = ?",
                                              signing.get( 0 ) ).get( 0 );
        // The first character of the code is used.
        return com.welvitro.ccollab.datamodel.client.SignatureStatus.fromCharCode( code.charAt( 0 ) );
    }

    /** The signature of the review as the reports read it (review_signatures_view, see refreshViews). */
    com.welvitro.ccollab.datamodel.client.SignatureStatus reviewSignatureStatus( Review review )
    {
        // No row means UNSIGNED.
        final List<String> codes = queryFirstColumn( String.class, "SELECT review_signatures_view_signaturestatus FROM review_signatures_view "
                                                                   + "WHERE review_signatures_view_reviewid = ?", review.getId() );
        return codes.isEmpty() ? com.welvitro.ccollab.datamodel.client.SignatureStatus.UNSIGNED
            : com.welvitro.ccollab.datamodel.client.SignatureStatus.fromCharCode( codes.get( 0 ).charAt( 0 ) );
    }

    /** Gives the user's signing assignments in the review (see signingAssignmentIds) the signature status. */
    void assignmentsSign( Review review, User user, com.welvitro.ccollab.datamodel.client.SignatureStatus status )
    {
        // Each signing assignment gets the status's character.
        for ( Integer id : signingAssignmentIds( review, user ) )
            updateRows( "UPDATE assignment SET assignment_signaturestatus = ? WHERE assignment_id = ?", String.valueOf( status.getCharCode() ), id );
    }

    /** The roles the user takes part in the review in (those that still exist), once each. */
    List<Role> rolesOfUserInReview( Review review, User user )
    {
        final List<Role> roles = new ArrayList<Role>();
        for ( Assignment assignment : assignmentsByReviewAndUser( review, user ) )
        {
            final Role role = assignment.getRole();
            // Each role once, in assignment order.
            if ( role != null && !roles.contains( role ) )
                roles.add( role );
        }
        return roles;
    }

    // ---------------------------------------------------------------- the review's fields, copies and deletion

    /** The tables whose rows belong to one review (column <table>_reviewid), deleted with it. */
    private static final String[] REVIEW_TABLES = { "reviewevent", "notification", "activity", "assignment", "defect", "comment", "conversation",
                                                    "joinreviewchangelist", "reviewchangelistlog", "remotesystemreviewrelation", "reviewchecklistitem", "todo",
                                                    "hiddenversion" };

    /** The review's own upload restriction (review_uploadrestricted), null when it has none. */
    Boolean reviewUploadRestricted( Review review )
    {
        if ( review.getId() == null )
            return null;
        final List<String> values = queryFirstColumn( String.class, "SELECT review_uploadrestricted FROM review WHERE review_id = ?", review.getId() );
        // NULL or a missing review gives null; any text other than Y gives false.
        return values.isEmpty() || values.get( 0 ) == null ? null : "Y".equals( values.get( 0 ) );
    }

    /** The review's deadline (review_deadline), null when it has none. */
    Date reviewDeadline( Review review )
    {
        if ( review.getId() == null )
            return null;
        try ( PreparedStatement query = connection().prepareStatement( "SELECT review_deadline FROM review WHERE review_id = ?" ) )
        {
            query.setInt( 1, review.getId() );
            try ( ResultSet rs = query.executeQuery() )
            {
                // Read as UTC.
                return rs.next() ? UserData.toDate( rs.getTimestamp( 1, DatabaseEngineImplementation.utcCalendar() ) ) : null;
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the deadline of " + review, e );
        }
    }

    /**
     * Sets the review's column (review_deadline, review_groupid or review_customfieldtemplateid)
     * to the value (null: none), at once; a review not written yet is written first.
     */
    void reviewColumnSet( Review review, String column, Object value )
    {
        // The review needs an id.
        if ( review.getId() == null )
            review.save( true );
        // The column is put into the SQL text; callers pass one of the three names.
        try ( PreparedStatement update = connection().prepareStatement( "UPDATE review SET " + column + " = ? WHERE review_id = ?" ) )
        {
            // Dates as timestamps; null with a type matching the column; other values through
            // setObject.
            if ( value instanceof Date )
                UserData.setTimestamp( update, 1, (Date) value );
            else if ( value == null )
                update.setNull( 1, column.equals( "review_deadline" ) ? java.sql.Types.TIMESTAMP : java.sql.Types.INTEGER );
            else
                update.setObject( 1, value );
            update.setInt( 2, review.getId() );
            update.executeUpdate();
        }
        catch ( SQLException e )
        {
            throw failure( "Could not change " + column + " of " + review, e );
        }
    }

    /**
     * The time of the latest of the review's recorded activity, comments, defects, review events
     * and uploads of its changelists; null when none is recorded.
     */
    Date reviewLastRecordedActivity( Review review )
    {
        if ( review.getId() == null )
            return null;
        // The latest of five maxima.
        final String[] queries = { "SELECT MAX(activity_lastdate) FROM activity WHERE activity_reviewid = ?",
                                   "SELECT MAX(comment_createdon) FROM comment WHERE comment_reviewid = ?",
                                   "SELECT MAX(defect_createdon) FROM defect WHERE defect_reviewid = ?",
                                   "SELECT MAX(reviewevent_timestamp) FROM reviewevent WHERE reviewevent_reviewid = ?",
                                   "SELECT MAX(c.changelist_uploadeddate) FROM changelist c INNER JOIN joinreviewchangelist j "
                                   + "ON (j.joinreviewchangelist_changelistid = c.changelist_id) WHERE j.joinreviewchangelist_reviewid = ?" };
        Date latest = null;
        try
        {
            for ( String sql : queries )
                try ( PreparedStatement query = connection().prepareStatement( sql ) )
                {
                    query.setInt( 1, review.getId() );
                    try ( ResultSet rs = query.executeQuery() )
                    {
                        // A null maximum is skipped by the test below.
                        final Date date = rs.next() ? UserData.toDate( rs.getTimestamp( 1, DatabaseEngineImplementation.utcCalendar() ) ) : null;
                        if ( date != null && ( latest == null || date.after( latest ) ) )
                            latest = date;
                    }
                }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the activity of " + review, e );
        }
        return latest;
    }

    /**
     * Deletes the review with everything that belongs to it (REVIEW_TABLES, the custom field
     * values of it and of its checklist items), at once; its changelists stay, as other reviews may
     * hold them.
     */
    void reviewDelete( Review review )
    {
        // An unwritten review is only dropped from the queue.
        if ( review.getId() == null )
        {
            unsaved.remove( review );
            return;
        }
        // Loaded before the rows are deleted, so the caches can be cleared of exactly these.
        final List<IEngineObject> loaded = new ArrayList<IEngineObject>();
        loaded.addAll( review.getComments() );
        loaded.addAll( review.getDefects() );
        loaded.addAll( review.getAllAssignments() );
        // Conversations are collected from the cache.
        for ( EngineObjectBase object : contentObjects.values() )
            if ( object instanceof Conversation && ( (Conversation) object ).getReviewId() == review.getId() )
                loaded.add( object );
        for ( ReviewChecklistItem item : getReviewChecklistItems( review.getId(), null ) )
            forgetDeleted( item );
        // Custom field values go first: the checklist item subquery needs the reviewchecklistitem
        // rows that the REVIEW_TABLES loop deletes.
        for ( String table : new String[] { "metadatavaluestring", "metadatavaluestringbig", "metadatavalueinteger" } )
        {
            updateRows( "DELETE FROM " + table + " WHERE " + table + "_targetid = ? AND " + table + "_fieldid IN (SELECT metadatadescription_id "
                        + "FROM metadatadescription WHERE metadatadescription_category IN (?, ?))", review.getId(), "AdminReviewFields",
                        "AdminReviewParticipantFields" );
            updateRows( "DELETE FROM " + table + " WHERE " + table + "_targetid IN (SELECT reviewchecklistitem_id FROM reviewchecklistitem WHERE "
                        + "reviewchecklistitem_reviewid = ?) AND " + table + "_fieldid IN (SELECT metadatadescription_id FROM metadatadescription "
                        + "WHERE metadatadescription_category = ?)", review.getId(), "AdminChecklistFields" );
        }
        // Every dependent table, then the review row.
        for ( String table : REVIEW_TABLES )
            updateRows( "DELETE FROM " + table + " WHERE " + table + "_reviewid = ?", review.getId() );
        updateRows( "DELETE FROM review WHERE review_id = ?", review.getId() );
        loaded.add( review );
        // Cached instances are purged.
        purgeFromCache( loaded );
    }

    /**
     * Copies the review with the id into a new review of the owner with the title (the
     * original's when blank), in planning, with the original's group, template and access; what
     * else it gets as each flag (null: false) says: its participants in their roles (and the review
     * pools nobody took), the values of its custom fields, its participants' values of the
     * participant fields, its materials (changelists and their log), its links to remote items,
     * and the participants the subscriptions give it (those of its authors, its template and the
     * files of its materials). The result is the new review's id.
     *
     * @throws IllegalArgumentException for an unknown review or owner
     */
    public int copyReview( Integer reviewId, Integer ownerId, String title, Boolean copyParticipants, Boolean copyCustomFields,
                           Boolean copyParticipantCustomFields, Boolean copyMaterials, Boolean copyRemoteSystemLinks, Boolean copySubscriptions )
    {
        final Review original = loadEngineObjectById( Review.class, reviewId );
        final User owner = loadEngineObjectById( User.class, ownerId );
        // An unknown review or owner throws.
        if ( original == null || owner == null )
            throw new IllegalArgumentException( original == null ? "There is no review " + reviewId + "." : "There is no user " + ownerId + "." );
        // A blank title takes the original's.
        final Review copy = new Review( this, owner, title == null || title.trim().isEmpty() ? original.getTitle() : title, original.getReviewAccess() );
        // Written at once for its id before the rest is copied.
        copy.save( true );
        if ( original.getGroup() != null )
            copy.setGroup( original.getGroup() );
        // The template id is copied straight into the column.
        if ( original.getTemplate() != null )
            reviewColumnSet( copy, "review_customfieldtemplateid", original.getTemplate().getId() );
        // Assignments and pool assignments on the owner's behalf.
        if ( Boolean.TRUE.equals( copyParticipants ) )
        {
            copy.setAssignments( owner, original.getUserAssignmentInfos() );
            copy.setPoolAssignments( owner, original.getUnassignedReviewPoolAssignmentInfos() );
        }
        if ( Boolean.TRUE.equals( copyCustomFields ) )
            copyFieldValues( original, copy, "AdminReviewFields" );
        if ( Boolean.TRUE.equals( copyParticipantCustomFields ) )
            copyFieldValues( original, copy, "AdminReviewParticipantFields" );
        if ( Boolean.TRUE.equals( copyMaterials ) )
        {
            // Changelists are added by the owner with the same flags.
            for ( Changelist changelist : original.getChangelists() )
                copy.addChangelist( changelist, owner, false, true, false, false );
            copy.setChangelistLog( original.getChangelistLog() );
        }
        // Links are copied row by row.
        if ( Boolean.TRUE.equals( copyRemoteSystemLinks ) )
            for ( Object[] link : queryRows( "SELECT remotesystemreviewrelation_remotesystemid, remotesystemreviewrelation_remoteid, "
                                             + "remotesystemreviewrelation_title, remotesystemreviewrelation_url, remotesystemreviewrelation_status "
                                             + "FROM remotesystemreviewrelation WHERE remotesystemreviewrelation_reviewid = ? "
                                             + "ORDER BY remotesystemreviewrelation_id", 5, original.getId() ) )
                updateRows( "INSERT INTO remotesystemreviewrelation (remotesystemreviewrelation_reviewid, remotesystemreviewrelation_remotesystemid, "
                            + "remotesystemreviewrelation_remoteid, remotesystemreviewrelation_title, remotesystemreviewrelation_url, "
                            + "remotesystemreviewrelation_status) VALUES (?, ?, ?, ?, ?, ?)", copy.getId(), link[0], link[1], link[2], link[3], link[4] );
        // Subscribers are added after everything else.
        if ( Boolean.TRUE.equals( copySubscriptions ) )
            assignSubscribers( copy, owner );
        return copy.getId();
    }

    /** The rows (each of the first width columns) the query with its parameters finds, in order. */
    private List<Object[]> queryRows( String sql, int width, Object... values )
    {
        // width fixes how many columns are read.
        final List<Object[]> rows = new ArrayList<Object[]>();
        try ( PreparedStatement query = connection().prepareStatement( sql ) )
        {
            bind( query, java.util.Arrays.asList( values ) );
            try ( ResultSet rs = query.executeQuery() )
            {
                while ( rs.next() )
                {
                    final Object[] row = new Object[width];
                    for ( int i = 0; i < width; i++ )
                        row[i] = rs.getObject( i + 1 );
                    rows.add( row );
                }
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not query the data model", e );
        }
        return rows;
    }

    /** Gives the copy the original's values (of every user) of the custom fields of the category. */
    private void copyFieldValues( Review original, Review copy, String category )
    {
        // Each value table is copied, keeping field and user.
        for ( String table : new String[] { "metadatavaluestring", "metadatavaluestringbig", "metadatavalueinteger" } )
            for ( Object[] value : queryRows( "SELECT " + table + "_fieldid, " + table + "_userid, " + table + "_value FROM " + table + " WHERE "
                                              + table + "_targetid = ? AND " + table + "_fieldid IN (SELECT metadatadescription_id FROM "
                                              + "metadatadescription WHERE metadatadescription_category = ?)", 3, original.getId(), category ) )
                updateRows( "INSERT INTO " + table + " (" + table + "_fieldid, " + table + "_targetid, " + table + "_userid, " + table + "_value) "
                            + "VALUES (?, ?, ?, ?)", value[0], copy.getId(), value[1], value[2] );
    }

    /**
     * Makes the subscribers whose subscriptions cover the review (of one of its authors, of its
     * template, or of a file of its materials) participants in the subscription's kind of role of
     * the review's roles, on the actor's behalf; a user who takes part already keeps the part.
     */
    public void assignSubscribers( Review review, User actor )
    {
        // Author ids for matching subscriptions.
        final Set<Integer> authorIds = new java.util.HashSet<Integer>();
        for ( User author : review.getAuthors() )
            authorIds.add( author.getId() );
        final ReviewTemplate template = review.getTemplate();
        // The current assignments; new subscribers are appended.
        final List<Review.AssignmentInfo> infos = review.getUserAssignmentInfos();
        final Set<User> taking = new java.util.HashSet<User>();
        for ( Review.AssignmentInfo info : infos )
            taking.add( info.user );
        // Subscriptions by id, with their user and group ids.
        for ( Object[] row : queryRows( "SELECT subscription_id, subscription_userid, subscription_groupid FROM subscription ORDER BY subscription_id", 3 ) )
        {
            final Subscription subscription = loadEngineObjectById( Subscription.class, ( (Number) row[0] ).intValue() );
            // An author or template match.
            boolean covers = subscription.getAuthor() != null && authorIds.contains( subscription.getAuthor().getId() )
                             || template != null && template.equals( subscription.getTemplate() );
            // A file subscription matches any version path.
            if ( subscription.isFileSubscription() )
            {
                final com.welvitro.util.FilePatternList patterns = com.welvitro.util.FilePatternList.fromString( subscription.getFilePattern() );
                for ( Version version : review.getAllVersions() )
                    covers |= patterns.matches( version.getFilePath() );
            }
            Role role = null;
            // The review's role of the same system name; the last match wins.
            for ( Role possible : review.getPossibleRoles() )
                if ( possible.getSystemName().equals( subscription.getRole().getSystemName() ) )
                    role = possible;
            // Skipped when nothing matches or no role fits.
            if ( !covers || role == null )
                continue;
            final List<User> subscribers = new ArrayList<User>();
            // A user subscription adds that user; a group one adds its members.
            if ( row[1] != null )
                subscribers.add( subscription.getSubscriber() );
            else if ( row[2] != null )
                subscribers.addAll( usersByGroup( loadEngineObjectById( GroupDescription.class, ( (Number) row[2] ).intValue() ) ) );
            // taking.add avoids duplicate users.
            for ( User subscriber : subscribers )
                if ( subscriber != null && taking.add( subscriber ) )
                    infos.add( new Review.AssignmentInfo( subscriber, role ) );
        }
        // One setAssignments call with all of them.
        review.setAssignments( actor, infos );
    }

    // ---------------------------------------------------------------- users: todos, finders of their work, the default template

    /** Adds "AND condition" (or "WHERE condition") with its value when the value is not null. */
    private static void whereIfGiven( StringBuilder where, List<Object> values, String condition, Object value )
    {
        // A null value adds nothing.
        if ( value == null )
            return;
        where.append( where.length() == 0 ? "WHERE " : " AND " ).append( condition );
        values.add( value );
    }

    /** A new open todo of the user about the review (null: none); saved at once. */
    Todo todoCreate( User user, Review review, Todo.Action action )
    {
        final Todo todo = new Todo( this, user, review, action );
        todo.save( true );
        return todo;
    }

    /**
     * The todos of the user about the review, in the status, of the action (each null: any), the
     * latest first, at most max of them (all when max is 0 or less).
     */
    public List<Todo> todoFind( User user, Review review, Todo.Status status, Todo.Action action, int max )
    {
        // Unsaved objects match nothing.
        if ( ( user != null && user.getId() == null ) || ( review != null && review.getId() == null ) )
            return new ArrayList<Todo>();
        final StringBuilder where = new StringBuilder();
        final List<Object> values = new ArrayList<Object>();
        whereIfGiven( where, values, "o.todo_userid = ?", user == null ? null : user.getId() );
        whereIfGiven( where, values, "o.todo_reviewid = ?", review == null ? null : review.getId() );
        whereIfGiven( where, values, "o.todo_status = ?", status == null ? null : status.name() );
        whereIfGiven( where, values, "o.todo_action = ?", action == null ? null : action.name() );
        // Latest first by id; the limit is applied in Java.
        return firstAtMost( findOncePerId( Todo.class, rs -> new Todo( this, rs ), "SELECT " + Todo.COLUMNS + " FROM todo o " + where
                                                                                + " ORDER BY o.todo_id DESC", values.toArray() ), max );
    }

    /**
     * The assignments in the review of the user (each null: any; without a user, the review pool
     * assignments nobody took come too), the first made first, at most max of them (all when max
     * is 0 or less).
     */
    public List<Assignment> assignmentsFind( int max, Review review, User user )
    {
        if ( ( review != null && review.getId() == null ) || ( user != null && user.getId() == null ) )
            return new ArrayList<Assignment>();
        final StringBuilder where = new StringBuilder();
        final List<Object> values = new ArrayList<Object>();
        whereIfGiven( where, values, "a.assignment_reviewid = ?", review == null ? null : review.getId() );
        whereIfGiven( where, values, "a.assignment_userid = ?", user == null ? null : user.getId() );
        // Assignments by id; without a user, pools come too.
        return firstAtMost( findContent( Assignment.class, where + " ORDER BY a.assignment_id", values.toArray() ), max );
    }

    /**
     * The defects of the review created by the user (each null: any), the oldest first, at most
     * max of them (all when max is 0 or less).
     */
    public List<Defect> defectsFind( int max, Review review, User creator )
    {
        if ( ( review != null && review.getId() == null ) || ( creator != null && creator.getId() == null ) )
            return new ArrayList<Defect>();
        final StringBuilder where = new StringBuilder();
        final List<Object> values = new ArrayList<Object>();
        whereIfGiven( where, values, "d.defect_reviewid = ?", review == null ? null : review.getId() );
        whereIfGiven( where, values, "d.defect_userid = ?", creator == null ? null : creator.getId() );
        return firstAtMost( findContent( Defect.class, where + " ORDER BY d.defect_id", values.toArray() ), max );
    }

    /**
     * The comments of every type (MARK_READ records too) in the review, by the user, in the
     * conversation, of the type (each null: any), the oldest first, at most max of them (all when
     * max is 0 or less).
     */
    public List<Comment> commentsFind( int max, Review review, User creator, Conversation conversation,
                                       com.welvitro.ccollab.datamodel.client.CommentType type )
    {
        if ( ( review != null && review.getId() == null ) || ( creator != null && creator.getId() == null )
             || ( conversation != null && conversation.getId() == null ) )
            return new ArrayList<Comment>();
        final StringBuilder where = new StringBuilder();
        final List<Object> values = new ArrayList<Object>();
        whereIfGiven( where, values, "m.comment_reviewid = ?", review == null ? null : review.getId() );
        whereIfGiven( where, values, "m.comment_userid = ?", creator == null ? null : creator.getId() );
        whereIfGiven( where, values, "m.comment_conversationid = ?", conversation == null ? null : conversation.getId() );
        whereIfGiven( where, values, "m.comment_type = ?", type == null ? null : type.name() );
        return firstAtMost( findContent( Comment.class, where + " ORDER BY m.comment_id", values.toArray() ), max );
    }

    /**
     * The reviews created by the creator, that hold a changelist with the SCM identifier of an
     * SCM of the configuration, that belong to the group, in the phase (each null: any), the
     * latest first, at most max of them (all when max is 0 or less).
     */
    public List<Review> reviewsFind( int max, User creator, String scmIdentifier, ScmConfig scmConfig, GroupDescription group,
                                     com.welvitro.ccollab.datamodel.client.Phase phase )
    {
        if ( ( creator != null && creator.getId() == null ) || ( scmConfig != null && scmConfig.getId() == null )
             || ( group != null && group.getId() == null ) )
            return new ArrayList<Review>();
        final StringBuilder where = new StringBuilder();
        final List<Object> values = new ArrayList<Object>();
        whereIfGiven( where, values, "r.review_creatorid = ?", creator == null ? null : creator.getId() );
        whereIfGiven( where, values, "r.review_groupid = ?", group == null ? null : group.getId() );
        whereIfGiven( where, values, "r.review_phaseid = ?", phase == null ? null : phase.getDbCode() );
        // Changelist criteria go into a subquery; their values bind after the review criteria, in
        // placeholder order.
        if ( scmIdentifier != null || scmConfig != null )
        {
            final StringBuilder changelists = new StringBuilder();
            whereIfGiven( changelists, values, "c.changelist_scmidentifier = ?", scmIdentifier );
            whereIfGiven( changelists, values, "s.scm_scmconfigid = ?", scmConfig == null ? null : scmConfig.getId() );
            where.append( where.length() == 0 ? "WHERE " : " AND " )
                 .append( "r.review_id IN (SELECT j.joinreviewchangelist_reviewid FROM joinreviewchangelist j "
                          + "INNER JOIN changelist c ON (c.changelist_id = j.joinreviewchangelist_changelistid) INNER JOIN scm s ON (s.scm_id = c.changelist_scmid) " )
                 .append( changelists ).append( ')' );
        }
        return firstAtMost( findReviews( where.toString(), values.toArray() ), max );
    }

    /**
     * The participants (role and user) of the latest reviews that the user takes part in (with
     * the review template and in the group, each null: any), the user left out: each pair once,
     * the latest assigned first, at most max of them (all when max is 0 or less).
     */
    public List<Pair<Role, User>> assignmentsRecent( int max, User user, ReviewTemplate template, GroupDescription group )
    {
        final List<Pair<Role, User>> result = new ArrayList<Pair<Role, User>>();
        if ( user.getId() == null || ( template != null && template.getId() == null ) || ( group != null && group.getId() == null ) )
            return result;
        // The user's own assignments are left out; only reviews where the user takes part are
        // included.
        final StringBuilder where = new StringBuilder( "WHERE a.assignment_userid <> ? AND a.assignment_reviewid IN (SELECT o.assignment_reviewid FROM assignment o "
                                                       + "WHERE o.assignment_userid = ?)" );
        final List<Object> values = new ArrayList<Object>( java.util.Arrays.<Object>asList( user.getId(), user.getId() ) );
        whereIfGiven( where, values, "r.review_customfieldtemplateid = ?", template == null ? null : template.getId() );
        whereIfGiven( where, values, "r.review_groupid = ?", group == null ? null : group.getId() );
        // Grouped by role and user, latest first.
        final String sql = "SELECT a.assignment_roleid, a.assignment_userid FROM assignment a INNER JOIN review r ON (r.review_id = a.assignment_reviewid) "
                           + where + " GROUP BY a.assignment_roleid, a.assignment_userid ORDER BY MAX(a.assignment_id) DESC";
        try ( PreparedStatement query = connection().prepareStatement( sql ) )
        {
            bind( query, values );
            try ( ResultSet rs = query.executeQuery() )
            {
                // Stops at max.
                while ( rs.next() && ( max <= 0 || result.size() < max ) )
                {
                    final Role role = loadRoleById( rs.getInt( 1 ) );
                    final User participant = loadEngineObjectById( User.class, rs.getInt( 2 ) );
                    // Roles or users no longer found are skipped.
                    if ( role != null && participant != null )
                        result.add( Pair.of( role, participant ) );
                }
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read the recent participants of " + user, e );
        }
        return result;
    }

    /**
     * The row class with the name (e.g. com.welvitro.ccollab.datamodel.ReviewData), whose objects
     * the searches of custom field values find.
     *
     * @throws IllegalArgumentException for a name that names no row class of a table of the data model
     */
    public static Class<?> getDataObjectClass( String name )
    {
        final Class<?> dataClass;
        try
        {
            dataClass = Class.forName( name );
        }
        catch ( ClassNotFoundException e )
        {
            throw new IllegalArgumentException( "not a row class of the data model: " + name, e );
        }
        // Checks that the table exists; throws otherwise.
        dataObjectTable( dataClass );
        return dataClass;
    }

    /**
     * The table of the row class (XyzData keeps its rows in table xyz).
     *
     * @throws IllegalArgumentException for a class whose table is not one of the data model's
     */
    public static String dataObjectTable( Class<?> dataClass )
    {
        final String name = dataClass.getSimpleName();
        // e.g. ReviewData gives "review".
        final String table = name.endsWith( "Data" ) ? name.substring( 0, name.length() - 4 ).toLowerCase( java.util.Locale.ROOT ) : "";
        if ( !DatabaseEngineImplementation.getDataTables().contains( table ) )
            throw new IllegalArgumentException( "no table of the data model holds " + dataClass.getName() );
        return table;
    }

    /** The first active template (the Default one, or the copy that an edit made of it), null when there is none. */
    public ReviewTemplate reviewTemplateGetDefault()
    {
        // The smallest id among active templates.
        final List<ReviewTemplate> first = findReviewTemplates( "WHERE t.reviewtemplate_id = (SELECT MIN(reviewtemplate_id) FROM reviewtemplate "
                                                                + "WHERE reviewtemplate_active = ?)", CHAR_Y.toString() );
        return first.isEmpty() ? null : first.get( 0 );
    }


    /** The review pool assignments nobody took yet that review pools the user is a member of are given, the first made first. */
    List<Assignment> poolAssignmentsOpenTo( User user )
    {
        if ( user.getId() == null )
            return new ArrayList<Assignment>();
        // Pool assignments without a user whose pool group the user is directly a member of.
        return findContent( Assignment.class, "WHERE a.assignment_userid IS NULL AND a.assignment_poolgroupid IN (SELECT groupusers_groupid "
                                              + "FROM groupusers WHERE groupusers_userid = ?) ORDER BY a.assignment_id", user.getId() );
    }

    /**
     * The active templates the user may choose for new reviews, by name: those the user's groups
     * offer (the active groups that are not for reports only; see GroupDescription.getEnabledTemplates),
     * every active one for an administrator or a user of no such group.
     */
    public List<ReviewTemplate> getReviewTemplatesList( User user )
    {
        // The active templates come first.
        final List<ReviewTemplate> all = getReviewTemplatesList( ReviewTemplateActiveState.onlyActive, 0 );
        if ( user.isAdministrator() )
            return all;
        final Set<ReviewTemplate> offered = new java.util.HashSet<ReviewTemplate>();
        // Whether the user is in an active group that is not for reports only.
        boolean grouped = false;
        for ( GroupDescription group : groupsByUser( user ) )
            if ( group.isActive() && !group.isReportingOnly() )
            {
                grouped = true;
                offered.addAll( group.getEnabledTemplates() );
            }
        // With no such group, all are returned.
        if ( !grouped )
            return all;
        final List<ReviewTemplate> result = new ArrayList<ReviewTemplate>();
        for ( ReviewTemplate template : all )
            if ( offered.contains( template ) )
                result.add( template );
        return result;
    }

    // ---------------------------------------------------------------- file activity, reviews of a user

    /**
     * Records that the user opened the version in the review now (the file activity the detail
     * reports show); written at once. Returns the record's id.
     */
    public int userVersionActionCreate( User user, Review review, Version version )
    {
        try ( PreparedStatement insert = connection().prepareStatement(
            "INSERT INTO userversionaction (userversionaction_userid, userversionaction_reviewid, userversionaction_versionid, userversionaction_actiondate) "
            + "VALUES (?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS ) )
        {
            insert.setInt( 1, user.getId() );
            insert.setInt( 2, review.getId() );
            insert.setInt( 3, version.getId() );
            UserData.setTimestamp( insert, 4, new Date() );
            insert.executeUpdate();
            // The generated id is returned.
            try ( ResultSet keys = insert.getGeneratedKeys() )
            {
                keys.next();
                return keys.getInt( 1 );
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not record that " + user + " opened " + version, e );
        }
    }

    /** Who opened the version and when, the first first. */
    List<UserVersionAction> userVersionActionsByVersion( Version version )
    {
        final List<UserVersionAction> result = new ArrayList<UserVersionAction>();
        if ( version.getId() == null )
            return result;
        // By action date, then id.
        try ( PreparedStatement query = connection().prepareStatement( "SELECT " + UserVersionAction.COLUMNS + " FROM userversionaction x "
                                                                       + "WHERE x.userversionaction_versionid = ? ORDER BY x.userversionaction_actiondate, x.userversionaction_id" ) )
        {
            query.setInt( 1, version.getId() );
            try ( ResultSet rs = query.executeQuery() )
            {
                while ( rs.next() )
                    result.add( new UserVersionAction( this, rs ) );
            }
        }
        catch ( SQLException e )
        {
            throw failure( "Could not read who opened " + version, e );
        }
        return result;
    }

    /**
     * The reviews the user created or takes part in, the latest first, at most max of them (all
     * when max is 0 or less); none for an unknown user.
     */
    public List<Review> allReviewDataFromUser( int max, Integer userId )
    {
        if ( userId == null )
            return new ArrayList<Review>();
        // The creator, or a user with an assignment.
        final List<Review> found = findReviews( "WHERE r.review_creatorid = ? OR EXISTS (SELECT a.assignment_id FROM assignment a "
                                                + "WHERE a.assignment_reviewid = r.review_id AND a.assignment_userid = ?)", userId, userId );
        return max > 0 && found.size() > max ? new ArrayList<Review>( found.subList( 0, max ) ) : found;
    }

    /** The code of the assignment's signature status (see Assignment.getSignatureStatus), null for no such assignment. */
    String assignmentSignatureStatusCode( int assignmentId )
    {
        // The first code.
        final List<String> codes = queryFirstColumn( String.class, "SELECT assignment_signaturestatus FROM assignment WHERE assignment_id = ?", assignmentId );
        return codes.isEmpty() ? null : codes.get( 0 );
    }
}
