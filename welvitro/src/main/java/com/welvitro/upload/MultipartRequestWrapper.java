/*
 * Parses the whole multipart body once, in the constructor, and from then on answers parameter
 * calls from its own map instead of the wrapped request. The map starts with the wrapped request's
 * own parameters. Each form field of the body is appended to the values of its name. Each field
 * that carries a file is kept as a FileItem in a second map by field name. Both maps keep
 * insertion order and are filled only during construction.
 */
package com.welvitro.upload;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * A multipart/form-data request read in full: its form fields answer getParameter like those of
 * an ordinary request (after the query-string parameters), and its files are kept by field name.
 * File fields sent without a file are left out.
 */
public class MultipartRequestWrapper extends HttpServletRequestWrapper
{
    /**
     * Field name to its values: the wrapped request's values first, then form-field values in body
     * order.
     */
    private final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
    /**
     * Field name to its uploaded file; a later file in the same field replaces an earlier one.
     */
    private final Map<String, FileItem> files = new LinkedHashMap<String, FileItem>();

    /** @throws IOException when the body can't be read or isn't well-formed multipart data */
    public MultipartRequestWrapper( HttpServletRequest request ) throws IOException
    {
        super( request );
        // Form-field bytes are decoded with the request's declared encoding, or with UTF-8 when it
        // declares none.
        final String encoding = request.getCharacterEncoding() != null ? request.getCharacterEncoding() : "UTF-8";
        // Taken before the body is parsed, so these values come first in each array and their
        // names first in getParameterNames.
        parameters.putAll( request.getParameterMap() );
        final List<FileItem> items;
        try
        {
            // The whole body is read here; DiskFileItemFactory decides for each item whether its
            // bytes stay in memory or go to a temporary file.
            items = new ServletFileUpload( new DiskFileItemFactory() ).parseRequest( request );
        }
        catch ( FileUploadException e )
        {
            // Keeps the cause, so the library's reason for rejecting the body is not lost.
            throw new IOException( "Could not read the uploaded form: " + e.getMessage(), e );
        }
        for ( FileItem item : items )
        {
            // A file input left empty still arrives as an item with an empty file name; the name
            // check drops it, so getUploadFile returns null for that field.
            if ( item.isFormField() )
                addParameter( item.getFieldName(), getString( item, encoding ) );
            else if ( item.getName() != null && !item.getName().isEmpty() )
                files.put( item.getFieldName(), item );
        }
    }

    private static String getString( FileItem item, String encoding ) throws UnsupportedEncodingException
    {
        return item.getString( encoding );
    }

    private void addParameter( String name, String value )
    {
        final String[] old = parameters.get( name );
        if ( old == null )
        {
            parameters.put( name, new String[] { value } );
            return;
        }
        // Grows the array by copying it into one a slot longer, so a name sent three times ends as
        // {a, b, c} in body order.
        final String[] values = new String[ old.length + 1 ];
        System.arraycopy( old, 0, values, 0, old.length );
        values[ old.length ] = value;
        parameters.put( name, values );
    }

    @Override
    public String getParameter( String name )
    {
        final String[] values = parameters.get( name );
        // An empty array is treated like a missing name.
        return values == null || values.length == 0 ? null : values[ 0 ];
    }

    @Override
    public String[] getParameterValues( String name )
    {
        final String[] values = parameters.get( name );
        // A copy, so callers can't change the stored values.
        return values == null ? null : values.clone();
    }

    @Override
    public Map<String, String[]> getParameterMap()
    {
        return Collections.unmodifiableMap( parameters );
    }

    @Override
    public java.util.Enumeration<String> getParameterNames()
    {
        // Names in map order: the wrapped request's names, then new form-field names as they came.
        return Collections.enumeration( parameters.keySet() );
    }

    /** The names of the fields that sent a file, in the order they came. */
    public Collection<String> getFileNames()
    {
        // A copy of the names, so the returned collection doesn't follow the map.
        return new ArrayList<String>( files.keySet() );
    }

    /** The files by field name. */
    public Map<String, FileItem> getFilesMap()
    {
        return Collections.unmodifiableMap( files );
    }

    /** The file sent in the field, or null. */
    public FileItem getUploadFile( String fieldName )
    {
        return files.get( fieldName );
    }
}
