/*
 * Tests that a ValidateBean's declared properties are found with the rules from their annotations,
 * that form text is converted into bean values or refused with a message naming the property's
 * label, and that a token sent back still masked keeps the stored one. Settings is the fixture for
 * all three tests. The property helper looks up its properties by token.
 */
package com.welvitro.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.ConvertUtils;
import org.junit.jupiter.api.Test;

import com.welvitro.html.beans.ValidateBeanHtmlUtils;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputText;

class ValidateBeanTest
{
    /**
     * Target of the enum conversion test: "PUSH" converts, while "SIDEWAYS" names no constant and
     * is refused.
     */
    enum Mode { PULL, PUSH }

    /** A settings bean as the integrations declare them. */
    public static class Settings implements ValidateBean
    {
        private URI url;
        /**
         * Starts at 30, so the refused sets below are seen to leave the last good value, 45,
         * rather than a default.
         */
        private int timeout = 30;
        private String token;
        private Mode mode;
        private String localPath;

        public URI getUrl() { return url; }

        @Property( token = "url", label = "Server URL", required = true )
        public void setUrl( URI url ) { this.url = url; }

        public int getTimeout() { return timeout; }

        @Property( token = "timeout", label = "Timeout (seconds)" )
        public void setTimeout( int timeout )
        {
            // The message of this exception must appear after the label in the conversion error
            // checked in the second test.
            if ( timeout <= 0 )
                throw new IllegalArgumentException( "must be positive" );
            this.timeout = timeout;
        }

        public String getToken() { return token; }

        /**
         * The only property marked as an auth token, with hidden-character indices, which the
         * first and third tests rely on.
         */
        @Property( token = "token", label = "API token", authToken = true, firstHiddenCharIndex = 2, lastHiddenCharIndex = 2 )
        public void setToken( String token ) { this.token = token; }

        public Mode getMode() { return mode; }

        @Property( token = "mode", label = "Mode" )
        @TextArea( rows = 1 )
        public void setMode( Mode mode ) { this.mode = mode; }

        public String getLocalPath() { return localPath; }

        @Property( token = "local-path", label = "Local path" )
        @ClientAffinity( ClientAffinity.Client.CLIENT )
        public void setLocalPath( String localPath ) { this.localPath = localPath; }

        /** Not declared, so no form shows it. */
        public void setInternal( String internal ) { }

        public String getInternal() { return null; }
    }

    @Test
    void declaredPropertiesAreFoundSortedWithTheirRules()
    {
        final List<ValidateBeanProperty<ValidateBean>> properties = new ArrayList<ValidateBeanProperty<ValidateBean>>(
            ValidateBeanUtils.getValidateBeanProperties( Settings.class ) );
        final List<String> tokens = new ArrayList<String>();
        for ( ValidateBeanProperty<ValidateBean> p : properties )
            tokens.add( p.token );
        // Fixes the order the properties come back in, which the index lookups below depend on: 0
        // is token, 1 local-path, 2 mode, 3 url, 4 timeout.
        assertEquals( java.util.Arrays.asList( "token", "local-path", "mode", "url", "timeout" ), tokens );

        final ValidateBeanProperty<ValidateBean> token = properties.get( 0 );
        assertTrue( token.isAuthToken() );
        assertEquals( Integer.valueOf( 2 ), token.getFirstHiddenCharIndex() );
        // local-path is annotated for CLIENT, so it must not report SERVER, while url, with no
        // affinity annotation, does.
        assertFalse( properties.get( 1 ).hasAffinity( ValidateBean.ClientAffinity.Client.SERVER ) );
        assertTrue( properties.get( 3 ).hasAffinity( ValidateBean.ClientAffinity.Client.SERVER ) );
        assertTrue( properties.get( 3 ).isRequired() );
        assertEquals( 1, properties.get( 2 ).numRows );
        // timeout declares no hidden indices, so the property reports -1 for them.
        assertEquals( Integer.valueOf( -1 ), properties.get( 4 ).firstHiddenCharIndex );
    }

    @Test
    void formTextIsConvertedOrRefusedWithTheLabel() throws Exception
    {
        final Settings bean = new Settings();
        // Looked up by token through the helper so each has the Settings type the set and get
        // calls need.
        final ValidateBeanProperty<Settings> url = property( "url" ), timeout = property( "timeout" ), mode = property( "mode" );

        ValidateBeanUtils.set( url, "https://git.example.com/api", bean );
        // The surrounding spaces are accepted: the value read back is 45.
        ValidateBeanUtils.set( timeout, " 45 ", bean );
        // as BeanFormConnectorEnum does before setting an enum
        ConvertUtils.register( EnumConverter.create( Mode.class ), Mode.class );
        ValidateBeanUtils.set( mode, "PUSH", bean );
        assertEquals( URI.create( "https://git.example.com/api" ), ValidateBeanUtils.get( url, bean ) );
        assertEquals( 45, ValidateBeanUtils.get( timeout, bean ) );
        assertEquals( Mode.PUSH, bean.getMode() );

        ValidateBeanConversionException e = assertThrows( ValidateBeanConversionException.class,
                                                          () -> ValidateBeanUtils.set( timeout, "soon", bean ) );
        // A text that does not parse gives "Invalid value for", the label, and the rejected text
        // in quotes.
        assertEquals( "Invalid value for Timeout (seconds): \"soon\"", e.getMessage() );
        e = assertThrows( ValidateBeanConversionException.class, () -> ValidateBeanUtils.set( timeout, "-1", bean ) );
        assertEquals( "Invalid value for Timeout (seconds): must be positive", e.getMessage() );
        // An empty text is refused for the int timeout, whereas for url below it clears the value
        // to null.
        assertThrows( ValidateBeanConversionException.class, () -> ValidateBeanUtils.set( timeout, "", bean ) );
        assertThrows( ValidateBeanConversionException.class, () -> ValidateBeanUtils.set( mode, "SIDEWAYS", bean ) );
        assertThrows( ValidateBeanConversionException.class, () -> ValidateBeanUtils.set( url, "http://bad host", bean ) );
        // None of the refused sets changed the bean.
        assertEquals( 45, bean.getTimeout() );

        ValidateBeanUtils.set( url, "", bean );
        assertNull( bean.getUrl() );
    }

    /** An edit form that comes back with the token still masked keeps the stored token. */
    @Test
    void maskedTokenLeftUntouchedKeepsTheStoredOne() throws Exception
    {
        final Settings stored = new Settings();
        stored.setToken( "ab1234cd" );
        final InputText token = new InputText();
        token.setName( "token" );
        token.setValue( "ab****cd" );
        final Form form = new Form();
        form.addInput( token );
        final Settings edited = new Settings();
        // The stored bean is passed alongside the edited one, so a value equal to the masked form
        // of the stored token can be replaced by the stored value.
        ValidateBeanHtmlUtils.setBeanFromForm( form, edited, stored );
        assertEquals( "ab1234cd", edited.getToken() );
    }

    /**
     * The properties come back typed for ValidateBean, so a raw loop and cast are needed to hand
     * one back as the caller's bean type.
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private static <B extends ValidateBean> ValidateBeanProperty<B> property( String token )
    {
        for ( ValidateBeanProperty p : ValidateBeanUtils.getValidateBeanProperties( Settings.class ) )
            if ( p.token.equals( token ) )
                return p;
        // An unknown token fails the test at once, with the token as the message.
        throw new IllegalArgumentException( token );
    }
}
