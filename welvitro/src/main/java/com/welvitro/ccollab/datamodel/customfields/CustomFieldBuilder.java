/*
 * Collects the settings of a new custom field, then creates and saves it in one call to build. The
 * constructor is package-private, so builders come from CustomFieldUtils.getBuilder, which fixes
 * the title, type, category and per-user flag. The setters return the builder so optional values
 * can be chained before build.
 */
package com.welvitro.ccollab.datamodel.customfields;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.MetaDataDescription;

/**
 * Builds a new custom field of a category (see CustomFieldUtils.getBuilder): set what differs from
 * the type's defaults, then build it.
 */
public class CustomFieldBuilder
{
    /** The kinds of fields the builder makes. */
    public enum Type
    {
        /**
         * Each builder type maps to one MetaDataDescription.Type, which build reads through
         * fieldType.
         */
        STRING( MetaDataDescription.Type.STRING ),
        BIG_STRING( MetaDataDescription.Type.STRINGBIG ),
        SELECTION( MetaDataDescription.Type.SELECTION ),
        TREE_SELECTION( MetaDataDescription.Type.TREE_SELECTION ),
        MULTI_SELECTION( MetaDataDescription.Type.MULTI_SELECTION );

        private final MetaDataDescription.Type fieldType;

        private Type( MetaDataDescription.Type fieldType )
        {
            this.fieldType = fieldType;
        }
    }

    private final String title;
    private final Type type;
    private final String category;
    private final boolean perUser;
    /**
     * Empty unless setDescription is called; build always passes it on.
     */
    private String description = "";
    /**
     * Stays 0 unless setSequence is called; CustomFieldUtils.getMaxSequenceNumber gives the
     * highest position already in use.
     */
    private int sequence;
    /**
     * Boxed so that null means never set, in which case build leaves the field's own minimum, and
     * likewise its maximum, untouched.
     */
    private Integer min;
    private Integer max;
    /**
     * Null unless set; build passes it to setValidatorText either way.
     */
    private String validator;

    CustomFieldBuilder( String title, Type type, String category, boolean perUser )
    {
        this.title = title;
        this.type = type;
        this.category = category;
        this.perUser = perUser;
    }

    public CustomFieldBuilder setDescription( String description )
    {
        this.description = description;
        return this;
    }

    public CustomFieldBuilder setSequence( int sequence )
    {
        this.sequence = sequence;
        return this;
    }

    public CustomFieldBuilder setMin( int min )
    {
        this.min = min;
        return this;
    }

    public CustomFieldBuilder setMax( int max )
    {
        this.max = max;
        return this;
    }

    public CustomFieldBuilder setValidator( String validator )
    {
        this.validator = validator;
        return this;
    }

    /** The new active field, saved at once. */
    public MetaDataDescription build( Engine engine )
    {
        // Each call constructs a new MetaDataDescription and saves it. perUser is true only for
        // the participant category.
        final MetaDataDescription field = new MetaDataDescription( engine, category, title, type.fieldType, perUser );
        field.setDescription( description );
        field.setSequenceNumber( sequence );
        if ( min != null )
            field.setMinimum( min );
        if ( max != null )
            field.setMaximum( max );
        field.setValidatorText( validator );
        // Saving comes after every setter, so the saved record carries all the settings made
        // above.
        field.save( true );
        return field;
    }
}
