package com.cyrazo.care;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * The host's part: Robolectric's Network cannot open connections, so a connection on the hotspot
 * network is an ordinary one.
 */
@Implements(Network.class)
public class HotspotNetwork extends ShadowNetwork {
    @Implementation protected URLConnection openConnection(URL url) throws IOException { return url.openConnection(); }
}
