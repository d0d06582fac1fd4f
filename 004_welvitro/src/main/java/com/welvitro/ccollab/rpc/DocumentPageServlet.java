package com.welvitro.ccollab.rpc;

import javax.servlet.http.HttpServletRequest;

import com.welvitro.ccollab.datamodel.client.ImageReturnType;

/**
 * The request parameters that the web client's image and document page addresses share (see
 * LegacyUIPlace: "data/server?...&t=BASE64", "document?...&t=BASE64").
 */
public final class DocumentPageServlet
{
    /** The parameter naming how the image is returned (an ImageReturnType name). */
    private static final String IMAGE_RETURN_TYPE_PARAM = "t";

    private DocumentPageServlet()
    {
    }

    /**
     * How the request wants the image returned: as named by its "t" parameter, else (no or an
     * unknown name, e.g. from the command-line client) as the file's bytes.
     */
    public static ImageReturnType getImageReturnType( HttpServletRequest request )
    {
        final String name = request.getParameter( IMAGE_RETURN_TYPE_PARAM );
        for ( ImageReturnType type : ImageReturnType.values() )
            if ( type.name().equals( name ) )
                return type;
        return ImageReturnType.BINARY;
    }
}
