/*
 * Text field for a host name or address. After the base checks pass, it strips any port and
 * resolves the remainder with InetAddress, rejecting names that cannot be resolved and multicast
 * addresses.
 */
package com.welvitro.html.form;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class InputHost extends InputText
{
    public InputHost()
    {
        setWidth(30);
        setMaxLength(64);
    }

    @Override
    public String validateImpl()
    {
        String problem = super.validateImpl();

        if (problem != null)
            return problem;

        String addr = getValue();
        // An empty or missing value passes here; whether blank is acceptable is left to the base
        // validation.
        if (addr == null || addr.length() == 0)
                return null;

        // Strip port
        int portPos = addr.startsWith("[") ? addr.indexOf("]:") + 1 : addr.indexOf(':');
        // A single colon, or one after a bracketed address, starts the port, e.g. "build:8080" is checked as "build".
        if (portPos > 0 && (addr.startsWith("[") || portPos == addr.lastIndexOf(':'))) {
            // For a bracketed form, "[::1]:80" cuts at index 5, leaving "[::1]". A bracketed form
            // without "]:" gives 0 and is left whole. A bare IPv6 address such as "fe80::1" has
            // several colons, so it is also left whole.
            addr = addr.substring(0, portPos);
        }

        try
        {
            // Resolving can mean a DNS query, so validation may block while the lookup runs.
            InetAddress address = InetAddress.getByName(addr);
            if (address.isMulticastAddress())
                return "This is a multicast address: " + addr;
            return null;
        }
        catch (UnknownHostException e)
        {
            return "Host cannot be found: " + addr;
        }
        catch (SecurityException e)
        {
            // Raised if a security manager forbids name lookups.
            return "Server is not allowed to look up hostnames!";
        }
    }
}
