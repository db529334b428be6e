/*
 * Checks whether the device has any active network interface besides loopback; this says nothing
 * about whether the internet can be reached.
 */
package com.velvevia.laguandmesh.lengkapoffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class ConnectivityUtil
{
    /**
     * True when a network interface other than loopback is up.
     */
    static boolean isAvailable()
    {
        try
        {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when no interface is found, which counts as
            // unavailable.
            while(interfaces != null && interfaces.hasMoreElements())
            {
                final NetworkInterface networkInterface = interfaces.nextElement();
                if(networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        }
        catch(final SocketException e)
        {
        }
        // Also reached when listing the interfaces throws SocketException.
        return false;
    }
}
