/*
 * Wraps a JavaBeans property descriptor together with the ValidateBean.Property annotation on its
 * setter. The constructor copies the declared token, label, limits and hidden-character indexes
 * into fields; the remaining flags are read from the annotation each time they are asked for. The
 * optional TextArea and ClientAffinity annotations on the same setter decide the row count and
 * which clients edit the property. Instances order by label ignoring case, then by token, so a
 * sorted set of them lists properties in form order.
 */
package com.welvitro.beans;

import java.beans.PropertyDescriptor;
import java.util.Arrays;

/**
 * One form-editable property of a ValidateBean class, as declared by the annotations on its
 * setter. Properties sort by label, then token.
 */
public final class ValidateBeanProperty<B extends ValidateBean> implements Comparable<ValidateBeanProperty<?>>
{
    public final PropertyDescriptor beanProp;
    public final String token;
    public final String label;
    public final String description;
    public final int maxLength;
    /** Rows of the text area; 0 when the property is no text area. */
    public final int numRows;
    public final Integer firstHiddenCharIndex;
    public final Integer lastHiddenCharIndex;

    private final ValidateBean.Property declaration;
    private final ValidateBean.ClientAffinity affinity;

    ValidateBeanProperty( PropertyDescriptor beanProp, ValidateBean.Property declaration )
    {
        this.beanProp = beanProp;
        this.declaration = declaration;
        this.token = declaration.token();
        this.label = declaration.label();
        this.description = declaration.description();
        this.maxLength = declaration.maxLength();
        // Precondition: the descriptor has a write method, as getValidateBeanProperties ensures,
        // because both optional annotations are read from the setter and not from the getter.
        final ValidateBean.TextArea textArea = beanProp.getWriteMethod().getAnnotation( ValidateBean.TextArea.class );
        this.numRows = textArea == null ? 0 : textArea.rows();
        this.firstHiddenCharIndex = declaration.firstHiddenCharIndex();
        this.lastHiddenCharIndex = declaration.lastHiddenCharIndex();
        this.affinity = beanProp.getWriteMethod().getAnnotation( ValidateBean.ClientAffinity.class );
    }

    public boolean isRequired()
    {
        return declaration.required();
    }

    public boolean isPassword()
    {
        return declaration.password();
    }

    public boolean isAuthToken()
    {
        return declaration.authToken();
    }

    public boolean isUndocumented()
    {
        return declaration.undocumented();
    }

    /** True when the client edits this property: it is named, or the property names no client. */
    public boolean hasAffinity( ValidateBean.ClientAffinity.Client client )
    {
        // A null affinity means the setter has no annotation, so every client edits the property;
        // an annotation with an empty list excludes every client.
        return affinity == null || Arrays.asList( affinity.value() ).contains( client );
    }

    public Integer getFirstHiddenCharIndex()
    {
        return firstHiddenCharIndex;
    }

    public Integer getLastHiddenCharIndex()
    {
        return lastHiddenCharIndex;
    }

    @Override
    public int compareTo( ValidateBeanProperty<?> other )
    {
        // Example: labels "Port" and "port" compare equal ignoring case, so their tokens decide
        // the order; in a TreeSet, two properties with the same label and the same token collapse
        // into one.
        final int byLabel = label.compareToIgnoreCase( other.label );
        return byLabel != 0 ? byLabel : token.compareTo( other.token );
    }

    @Override
    public boolean equals( Object o )
    {
        if ( !( o instanceof ValidateBeanProperty ) )
            return false;
        final ValidateBeanProperty<?> other = (ValidateBeanProperty<?>) o;
        return beanProp.getWriteMethod().equals( other.beanProp.getWriteMethod() ) && token.equals( other.token );
    }

    @Override
    public int hashCode()
    {
        // Only the token is hashed, which stays consistent with equals because equal properties
        // always share a token.
        return token.hashCode();
    }

    @Override
    public String toString()
    {
        return token;
    }
}
