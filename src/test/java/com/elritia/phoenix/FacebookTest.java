/*
 * Drives FacebookManager under Robolectric against FacebookSdk. In these tests, setAccount picks
 * the signed-in user (first name and id pair) and their friends (the later pairs), and getShared
 * collects share contents in order. ShadowFacebookManager records the manager's callbacks in
 * Engine.calls alongside the core shadows. Each test drives the manager, lets queued work run with
 * Program.idle or program.frames, and then checks the recorded lines. Calls are cleared before
 * each test and the account is reset after it, so neither carries into the next.
 */
package com.elritia.phoenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.KeyStore;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Facebook: sign-in, me and friends, shares, invite, profile images, auto sign-in at start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Engine.ShadowDCCore.class, Engine.ShadowDCApp.class, FacebookTest.ShadowFacebookManager.class })
public class FacebookTest
{
    @Implements(FacebookManager.class)
    public static class ShadowFacebookManager
    {
        @Implementation protected void nativeProcessMe(String name, String id) { Engine.call("nativeProcessMe", name, id); }
        @Implementation protected void nativeProcessFriendsList(String[] names, String[] ids) { Engine.call("nativeProcessFriendsList", names, ids); }
        @Implementation protected void nativeProcessImageRequest(String userID, int requestID, ByteBuffer buffer, int width, int height)
        {
            // The buffer's capacity is recorded rather than the buffer itself, so the line can be
            // compared as text; a missing image records null.
            Engine.call("nativeProcessImageRequest", userID, requestID, buffer == null ? null : buffer.capacity(), width, height);
        }
    }

    @Before
    public void clear()
    {
        Engine.calls.clear();
    }

    @After
    public void noAccount()
    {
        // Clears the account after every test, so a later sign-in or launch never finds a leftover
        // user.
        FacebookSdk.setAccount(null, null);
    }

    @Test
    public void signInReportsMeAndFriendsAndSignOutEndsIt()
    {
        Program program = Program.started();
        FacebookManager facebook = FacebookManager.getInstance();

        // With no account, sign-in ends once queued work runs, and neither the signing-in flag nor
        // the signed-in flag stays set.
        FacebookSdk.setAccount(null, null);
        facebook.signIn();
        Program.idle();
        assertFalse(facebook.isSigningIn());
        assertFalse(facebook.isSignedIn());

        FacebookSdk.setAccount("Ann", "1", "Bob", "2", "Cid", "3");
        facebook.signIn();
        // Signing-in stays true until Program.idle runs the queued sign-in work.
        assertTrue(facebook.isSigningIn());
        Program.idle();
        assertTrue(facebook.isSignedIn());
        assertEquals("Ann", facebook.getCurrentUserDisplayName());
        assertEquals("1", facebook.getCurrentUserID());
        assertEquals(1, Engine.count("nativeProcessMe Ann 1"));
        // The user's own details arrive during idle, but the friends list reaches the engine only
        // on the next frame.
        assertEquals(0, Engine.count("nativeProcessFriendsList"));
        program.frames(1);
        // Names and ids arrive as two parallel arrays, printed by Engine.call as bracketed lists.
        assertEquals(1, Engine.count("nativeProcessFriendsList [Bob, Cid] [2, 3]"));

        facebook.signOut();
        Program.idle();
        assertFalse(facebook.isSignedIn());
        // A fresh launch after sign-out does not sign in again, so the me callback count stays at
        // the one from the earlier sign-in.
        Program.launch();
        Program.idle();
        assertFalse(FacebookManager.getInstance().isSignedIn());
        assertEquals(1, Engine.count("nativeProcessMe"));
    }

    @Test
    public void restartWithAStoredTokenSignsIn()
    {
        Program.started();
        FacebookSdk.setAccount("Ann", "1");
        FacebookManager.getInstance().signIn();
        Program.idle();

        // Relaunching without signing out signs in by itself, so the me callback fires a second
        // time, once per sign-in.
        Program.launch();
        Program.idle();
        assertTrue(FacebookManager.getInstance().isSignedIn());
        assertEquals(2, Engine.count("nativeProcessMe Ann 1"));
    }

    @Test
    public void sharesAPostTheScreenshotAndAnInvite()
    {
        Program program = Program.started();
        FacebookManager facebook = FacebookManager.getInstance();
        FacebookSdk.setAccount("Ann", "1");
        // The app counts as available only after the com.facebook.katana package is installed on
        // the shadow package manager.
        assertFalse(facebook.isFacebookAppAvailable());
        PackageInfo app = new PackageInfo();
        app.packageName = "com.facebook.katana";
        shadowOf(program.activity.getPackageManager()).installPackage(app);
        assertTrue(facebook.isFacebookAppAvailable());

        facebook.sharePost("Title", "https://example.com/x", null, null, "About");
        // takeScreenshot leaves a file on the activity for shareScreenshot to use; the shared
        // bitmap's width of 480 shows the first parameter sets that width.
        Program.core().setScreenshotParameters(480, 0.8f);
        Program.core().takeScreenshot();
        File screenshot = program.activity.getScreenshot();
        facebook.shareScreenshot("Look");
        facebook.invite("Come", "Join");
        Program.idle();

        // Shares are recorded in call order: the link post, then the photo, then the invite.
        assertEquals(3, FacebookSdk.getShared().size());
        ShareLinkContent post = (ShareLinkContent) FacebookSdk.getShared().get(0);
        assertEquals("Title", post.getContentTitle());
        assertEquals("https://example.com/x", post.getContentUrl().toString());
        assertEquals("About", post.getContentDescription());
        SharePhotoContent photo = (SharePhotoContent) FacebookSdk.getShared().get(1);
        assertEquals("Look", photo.getPhotos().get(0).getCaption());
        assertEquals(480, photo.getPhotos().get(0).getBitmap().getWidth());
        // The invite's app link is the Play Store page built from the activity's package name.
        assertEquals("https://play.google.com/store/apps/details?id=" + program.activity.getPackageName(),
            ((AppInviteContent) FacebookSdk.getShared().get(2)).getApplinkUrl());
        // Shared, so the screenshot is dropped.
        assertNull(program.activity.getScreenshot());
        assertFalse(screenshot.exists());
    }

    @Test
    public void profileImagesArriveOnLaterUpdatesAndAMissingOneWithoutPixels() throws Exception
    {
        // A blank 64 by 64 PNG; the buffer sizes asserted at the end show it arrives at each
        // requested size.
        byte[] picture = png(64, 64);
        // One key store supplies both the key managers the server presents and the trust managers
        // the client checks against, so the handshake succeeds with this certificate alone.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/graph.facebook.com.p12"))
        {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        // Listens on loopback port 443. Paths /2/picture and /3/picture get the PNG; every other
        // path gets a 404 with no body (length -1).
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            boolean known = exchange.getRequestURI().getPath().matches("/[23]/picture");
            exchange.sendResponseHeaders(known ? 200 : 404, known ? picture.length : -1);
            if (known)
                exchange.getResponseBody().write(picture);
            exchange.close();
        });
        server.start();
        // The process-wide default factory is saved and swapped for one that trusts the test key
        // store, so HttpsURLConnection requests accept this server. The finally block restores it
        // and stops the server, so later tests see neither.
        SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        try
        {
            Program program = Program.started();
            FacebookManager facebook = FacebookManager.getInstance();
            // Request IDs are handed out in order from 0, and each callback carries its ID back.
            assertEquals(0, facebook.requestProfileImage("2", 32, 32));
            assertEquals(1, facebook.requestProfileImage("3", 16, 16));
            assertEquals(2, facebook.requestProfileImage("9", 32, 32));
            // Results reach the engine only as frames run and downloads finish off the test
            // thread. Frames are therefore stepped every 10 ms until three image callbacks are
            // recorded or 5 seconds pass.
            for (long end = System.currentTimeMillis() + 5000; Engine.count("nativeProcessImageRequest") < 3 && System.currentTimeMillis() < end; Thread.sleep(10))
                program.frames(1);
        }
        finally
        {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
            server.stop(0);
        }
        // The capacity is width times height times 4: 32*32*4 = 4096 and 16*16*4 = 1024.
        assertEquals(1, Engine.count("nativeProcessImageRequest 2 0 4096 32 32"));
        assertEquals(1, Engine.count("nativeProcessImageRequest 3 1 1024 16 16"));
        // The 404 for user 9 still answers its request, with no buffer and a zero size.
        assertEquals(1, Engine.count("nativeProcessImageRequest 9 2 null 0 0"));
    }

    private static byte[] png(int width, int height) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // TYPE_INT_ARGB with nothing drawn gives a fully transparent image; only its size matters
        // here.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }
}
