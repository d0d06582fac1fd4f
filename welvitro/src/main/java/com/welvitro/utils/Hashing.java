/*
 * Produces random identifiers and MD5 hex digests using the JDK's UUID and MessageDigest with
 * Commons Codec's Hex.
 */
package com.welvitro.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;

/**
 * Unique ids and content digests.
 */
public final class Hashing
{
    private Hashing()
    {
    }

    /**
     * A new random id of 32 lower-case hex digits. It has no '-', so it can also stand in HTML ids
     * and JavaScript names.
     */
    public static String getGuid()
    {
        // Removing the four dashes from the 36-character UUID text leaves its 32 hex digits.
        return UUID.randomUUID().toString().replace( "-", "" );
    }

    /** The MD5 digest of the bytes as 32 lower-case hex digits. */
    public static String getMD5( byte[] bytes )
    {
        try
        {
            return Hex.encodeHexString( MessageDigest.getInstance( "MD5" ).digest( bytes ) );
        }
        catch ( NoSuchAlgorithmException e )
        {
            // Every Java SE platform must provide MD5, so this branch is not expected to run.
            // Wrapping the exception keeps the signature free of checked exceptions.
            throw new IllegalStateException( e );
        }
    }
}
