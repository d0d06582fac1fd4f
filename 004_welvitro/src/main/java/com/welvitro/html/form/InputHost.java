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
        // A blank value passes here; whether the field may be blank is left to the superclass.
        if (addr == null || addr.length() == 0)
                return null;

        // Strip port
        int portPos = addr.indexOf(':');
        // Everything from the first colon on is dropped, e.g. "build:8080" is checked as "build".
        if (portPos >= 0) {
            addr = addr.substring(0, portPos);
        }

        try
        {
            // Resolves the name during validation, so this can wait on a DNS lookup.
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
            return "Server is not allowed to look up hostnames!";
        }
    }
}
