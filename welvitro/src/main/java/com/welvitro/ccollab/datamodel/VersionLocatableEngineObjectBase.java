/*
 * Gives comments and defects their shared read access: the ids of the conversation and creator,
 * the creation date and the text are kept as given, while the review, version, location and
 * creator objects are looked up through the engine on each call. Review, version and location all
 * come by way of the conversation, so they follow it rather than being stored here. isOutdated
 * combines these lookups to tell whether a later upload of the same file has replaced the version
 * written about.
 */
package com.welvitro.ccollab.datamodel;

import java.util.Date;

import com.welvitro.ccollab.datamodel.client.ILocator;

/**
 * The common part of what users write in a conversation (comments, defects): the conversation,
 * and through it the review, version and location; the creator, the creation date and the text.
 */
public abstract class VersionLocatableEngineObjectBase extends EngineObjectBase
{
    final int conversationId;
    final int creatorId;
    final Date creationDate;
    /**
     * The only field that is not final, so the text can change after construction while the ids
     * and the date stay fixed.
     */
    String text;

    VersionLocatableEngineObjectBase( Engine engine, int conversationId, int creatorId, Date creationDate, String text )
    {
        super( engine );
        this.conversationId = conversationId;
        this.creatorId = creatorId;
        this.creationDate = creationDate;
        this.text = text;
    }

    /**
     * Loads the conversation by id on every call; getReviewId, getVersionId, getLocator and
     * getLocatorType all go through it.
     */
    private Conversation getConversation()
    {
        return getEngine().loadEngineObjectById( Conversation.class, conversationId );
    }

    public int getReviewId()
    {
        return getConversation().getReviewId();
    }

    /** The review of the conversation, null when it no longer exists. */
    public Review getReview()
    {
        return getEngine().loadEngineObjectById( Review.class, getReviewId() );
    }

    /** The version written about, null when it is the review overall. */
    public Integer getVersionId()
    {
        return getConversation().getVersionId();
    }

    /** The version written about, null when it is the review overall. */
    public Version getVersion()
    {
        return getEngine().loadEngineObjectById( Version.class, getVersionId() );
    }

    public ILocator getLocator()
    {
        return getConversation().getLocator();
    }

    public User getCreator()
    {
        return getEngine().loadEngineObjectById( User.class, creatorId );
    }

    public Date getCreationDate()
    {
        return creationDate;
    }

    /** The text as written. */
    public String getText()
    {
        return text;
    }

    /** The text formatted for display (see TextFormattingProcessor). */
    public String getHTMLText()
    {
        // The creator is loaded and passed along with the text, so the formatting can depend on
        // who wrote it.
        return TextFormattingProcessor.process( text, getCreator() );
    }

    /** The id of the conversation the comment or defect is in. */
    public Integer getConversationId()
    {
        return conversationId;
    }

    /** The kind of location written about (OVERALL for the review or a version as a whole). */
    public com.welvitro.ccollab.datamodel.client.LocatorType getLocatorType()
    {
        return getConversation().getLocatorType();
    }

    /**
     * Whether it is written about a version of which the review holds a later upload: the latest
     * version of the file's path in the review is another one. What is written about the review
     * overall is never outdated.
     */
    public boolean isOutdated()
    {
        // Without a version the item is about the review overall, which is never outdated.
        final Version version = getVersion();
        if ( version == null )
            return false;
        final Review review = getReview();
        if ( review == null )
            return false;
        // Example: a comment on version 9 of path src/A.java, while the review's most recent
        // versions hold version 12 for src/A.java, gives true; if the most recent one is version 9
        // itself, false; if no most recent version has that path, the loop ends and false is
        // returned.
        for ( Version latest : review.getMostRecentVersions() )
            if ( latest.getFilePath().equals( version.getFilePath() ) )
                return !latest.equals( version );
        return false;
    }
}
