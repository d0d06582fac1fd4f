/*
 * Renders a cell whose value is a User: as plain text and HTML it shows the display name, and the
 * HTML may also be wrapped in a mailto link. As XML it returns the login as the element body and
 * fills the id, full-name and email attributes. Any value that is not a User falls through to the
 * DataColumn behaviour for that format.
 */
package com.welvitro.html.table;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.encoders.HtmlContentEncoder;
import com.welvitro.html.Browser;
import com.welvitro.html.HtmlWriter;
import com.welvitro.text.AbstractTextDecorator;

import java.util.Properties;

import org.owasp.esapi.ESAPI;

public class DataColumnUser
	extends DataColumn
{
    public DataColumnUser()
    {
    }

    public DataColumnUser( String title )
    {
        super( title );
    }

    /**
     * Returning true lets DataTable leave out the nowrap attribute, so long names can break across
     * lines.
     */
    public boolean canWrap()
    {
        return true;
    }

    public String getContent(Object obj)
    {
        if( obj instanceof User )
        {
            User user = (User)obj;
            return user.getDisplayName();
        }
        else
        {
            return super.getContent( obj );
        }
    }

    public String getHtmlContent( Engine engine, Object obj, AbstractTextDecorator decorator, Browser browser, boolean isCustomfield)
    {
        if( obj instanceof User )
        {
            User user = (User)obj;
            String result = ESAPI.encoder().encodeForHTML(user.getDisplayName());
            // indexOf > 0 needs an '@' after the first character. So "a@b" passes, while "@b"
            // (index 0) and an address with no '@' (-1) do not.
            if( user.getEmail().indexOf( '@' ) > 0 )
            {
                // The decorated text is only tested, never printed. The mailto link is added just
                // when the decorator turns the address into an anchor.
                String decoratedEmail = decorator.decorate( user.getEmail(), HtmlContentEncoder.INSTANCE );
                if( decoratedEmail.startsWith( "<a href" ) )
                {
                    result = "<a class=\"gridHyperlink\"  href=\"mailto:" + ESAPI.encoder().encodeForHTMLAttribute( user.getEmail() ) +
                        "\" title=\"Send email\">" + result + "</a>";
                }
            }
            return result;
        }
        else
        {
            // The isCustomfield argument is not passed on, and the superclass always receives
            // false.
            return super.getHtmlContent( engine, obj, decorator, browser, false );
        }
    }

    public String getXmlContent( Object obj, Properties attributes )
    {
        if( obj instanceof User )
        {
            User user = (User)obj;
            attributes.setProperty( "id", String.valueOf( user.getId() ) );
            attributes.setProperty( "full-name", user.getDisplayName() );
            attributes.setProperty( "email", user.getEmail() );
            return HtmlWriter.xmlEncode( user.getLogin() );
        }
        else
        {
            return super.getXmlContent( obj, attributes );
        }
    }
}
