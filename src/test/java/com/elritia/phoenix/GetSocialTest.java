/*
 * Drives GetSocialManager against GetSocial and FacebookSdk, covering five areas. Sign-in at
 * launch uses an app key from the manifest metadata. Cloud user IDs are kept as a dmcloudservices
 * identity. Invites go out per platform or through a pick-list window. Referral data from received
 * invites is also covered. ShadowGetSocialManager records the manager's nativeOn callbacks in
 * Engine.calls, and social joins them in order so whole sequences can be compared. Calls are
 * cleared before each test and the Facebook account is reset after it.
 */
package com.elritia.phoenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;

import im.getsocial.sdk.core.GetSocial;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

/** GetSocial: sign-in from the app key, cloud user id, invites out and invites received. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Engine.ShadowDCCore.class, Engine.ShadowDCApp.class, GetSocialTest.ShadowGetSocialManager.class })
public class GetSocialTest
{
    // Metadata key the program reads at launch to sign in; the first test removes it to force a
    // failure.
    private static final String APP_KEY = "com.elritia.phoenix.GetSocialAppKey";

    @Implements(GetSocialManager.class)
    public static class ShadowGetSocialManager
    {
        @Implementation protected void nativeOnSignInStart() { Engine.call("nativeOnSignInStart"); }
        @Implementation protected void nativeOnSignInFailed() { Engine.call("nativeOnSignInFailed"); }
        @Implementation protected void nativeOnSignInSucceeded() { Engine.call("nativeOnSignInSucceeded"); }
        @Implementation protected void nativeOnSignOut() { Engine.call("nativeOnSignOut"); }
        @Implementation protected void nativeOnCloudUserFailed() { Engine.call("nativeOnCloudUserFailed"); }
        @Implementation protected void nativeOnCloudUserSuccess() { Engine.call("nativeOnCloudUserSuccess"); }
    }

    @Before
    public void clear()
    {
        Engine.calls.clear();
    }

    @After
    public void noAccount()
    {
        FacebookSdk.setAccount(null, null);
    }

    /** What reached the engine from GetSocialManager, in order. */
    private static String social()
    {
        // Holding the list's lock while streaming keeps callbacks on other threads from changing
        // it mid-walk; only the manager's nativeOn lines are kept.
        synchronized (Engine.calls)
        {
            return Engine.calls.stream().filter(c -> c.startsWith("nativeOn")).collect(Collectors.joining(", "));
        }
    }

    @Test
    public void signsInFromTheAppKeyAndFailsWithoutIt() throws Exception
    {
        // Launch and idle run the automatic sign-in, and signOut adds the third callback.
        Program.launch();
        Program.idle();
        GetSocialManager.getInstance().signOut();
        assertEquals("nativeOnSignInStart, nativeOnSignInSucceeded, nativeOnSignOut", social());

        Engine.calls.clear();
        // The bundle is changed in place, so the next launch finds no key.
        Bundle metaData = Program.metaData();
        String key = metaData.getString(APP_KEY);
        metaData.remove(APP_KEY);
        try
        {
            Program.launch();
            Program.idle();
        }
        finally
        {
            // Restored in finally because later launches and tests read the same bundle.
            metaData.putString(APP_KEY, key);
        }
        assertEquals("nativeOnSignInStart, nativeOnSignInFailed", social());
    }

    @Test
    public void cloudUserIDIsAddedReplacedAndRemovedOneAtATime()
    {
        Program.launch();
        Program.idle();
        Engine.calls.clear();
        GetSocialManager manager = GetSocialManager.getInstance();
        // Fetched once and read after each step, so the checks rely on it tracking later changes
        // to the current user.
        Map<String, String> identities = GetSocial.getInstance().getCurrentUser().getIdentities();
        manager.addCloudUserID("A");
        Program.idle();
        assertEquals("A", identities.get("dmcloudservices"));
        manager.replaceCloudUserID("B");
        Program.idle();
        assertEquals("B", identities.get("dmcloudservices"));
        manager.removeCloudUserID();
        Program.idle();
        assertNull(identities.get("dmcloudservices"));
        assertEquals("nativeOnCloudUserSuccess, nativeOnCloudUserSuccess, nativeOnCloudUserSuccess", social());

        // Refused while one is pending, when one is set, and when signed out. A conflict keeps
        // the remote user, which holds the id.
        Engine.calls.clear();
        // Another user already holds C, so adding C conflicts; the current user becomes that
        // remote user and the add reports success.
        GetSocial.addRemoteUser("dmcloudservices", "C");
        manager.addCloudUserID("C");
        // The add and the replace made while the C add is pending are refused at once, giving the
        // first two failures.
        manager.addCloudUserID("D");
        manager.replaceCloudUserID("D");
        Program.idle();
        assertEquals("C", GetSocial.getInstance().getCurrentUser().getIdentities().get("dmcloudservices"));
        // Refused because an ID is already set; after signOut, the remove fails too.
        manager.addCloudUserID("D");
        manager.signOut();
        manager.removeCloudUserID();
        assertEquals("nativeOnCloudUserFailed, nativeOnCloudUserFailed, nativeOnCloudUserSuccess, nativeOnCloudUserFailed, "
            + "nativeOnSignOut, nativeOnCloudUserFailed", social());
    }

    @Test
    public void invitesGoOutOnEachPlatformAndThroughTheWindow()
    {
        Program program = Program.started();
        GetSocialManager manager = GetSocialManager.getInstance();
        FacebookSdk.setAccount("Ann", "1");
        manager.addCloudUserID("A");
        Program.idle();
        // Only Facebook is offered while the com.facebook.orca package is not installed.
        assertArrayEquals(new String[] { "facebook" }, manager.getInvitePlatforms());
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.facebook.orca";
        shadowOf(program.activity.getPackageManager()).installPackage(messenger);
        assertArrayEquals(new String[] { "facebook", "facebookmessenger" }, manager.getInvitePlatforms());

        // The arguments are timestamp, platform, location, text and title, as the checks below
        // read them back.
        manager.inviteOnPlatform(1000L, "facebook", "menu", "Play with me", "Champ");
        manager.inviteOnPlatform(2000L, "facebookmessenger", "menu", "Play with me", "Champ");
        Program.idle();
        ShareLinkContent post = (ShareLinkContent) FacebookSdk.getShared().get(0);
        assertEquals("Champ", post.getContentTitle());
        assertEquals("Play with me", post.getContentDescription());
        // The referrer parameter holds a query string of its own; prefixing "?" lets Uri parse its
        // inviter, timestamp and location.
        Uri referrer = Uri.parse("?" + post.getContentUrl().getQueryParameter("referrer"));
        assertEquals("A", referrer.getQueryParameter("inviterUserID"));
        assertEquals("1000", referrer.getQueryParameter("inviteTimestamp"));
        assertEquals("menu", referrer.getQueryParameter("location"));
        // Messenger invites go out as an intent aimed at that package, with the text followed by
        // the store link.
        Intent sent = shadowOf(program.activity).getNextStartedActivity();
        assertEquals("com.facebook.orca", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Play with me https://play.google.com/"));

        // Back closes the window without reaching the game; a platform picked in it invites.
        manager.openInviteWindow(3000L, "shop", "Join me", "Invite friends", "Champ");
        Program.idle();
        AlertDialog window = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(window.isShowing());
        // Back closes the open window, and after the next frame the game still has no back press.
        program.activity.onBackPressed();
        program.frames(1);
        assertFalse(window.isShowing());
        assertEquals(0, Engine.count("nativeBackPressed"));
        manager.openInviteWindow(3000L, "shop", "Join me", "Invite friends", "Champ");
        Program.idle();
        // Item 1 is the second entry in the list; picking it sends an invite whose text begins
        // with this call's text.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Program.idle();
        assertTrue(shadowOf(program.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).startsWith("Join me "));
    }

    @Test
    public void receivedInvitesAreKeptAcrossStartsUntilCleared()
    {
        Program.launch();
        // Referrals arrive after the first launch; the next launch reads them back, so they
        // persist across starts.
        GetSocial.receiveReferralData(Arrays.asList(Map.of("inviterUserID", "A", "inviteTimestamp", "1000", "location", "menu"),
            Map.of("inviterUserID", "B", "inviteTimestamp", "2000", "location", "shop")));

        Program.launch();
        GetSocialManager manager = GetSocialManager.getInstance();
        assertEquals(2, manager.getInviteCount());
        assertEquals("A", manager.getInviterCloudUserID(0));
        assertEquals(2000L, manager.getInviterTimestamp(1));
        assertEquals("shop", manager.getInviterLocation(1));
        // Clears the first entry, so after the next launch one invite remains, the former second.
        manager.clearInvites(1);

        Program.launch();
        assertEquals(1, GetSocialManager.getInstance().getInviteCount());
        assertEquals("B", GetSocialManager.getInstance().getInviterCloudUserID(0));
    }

    @Test
    public void aReceivedInviteLackingAFieldDoesNotLoseTheOthersAtTheNextStart()
    {
        Program.launch();
        // The middle referral lacks a location. The next launch drops it and keeps both complete
        // ones, with the later one at index 1.
        GetSocial.receiveReferralData(Arrays.asList(Map.of("inviterUserID", "A", "inviteTimestamp", "1000", "location", "menu"),
            Map.of("inviterUserID", "C", "inviteTimestamp", "1500"), Map.of("inviterUserID", "B", "inviteTimestamp", "2000", "location", "shop")));

        Program.launch();
        assertEquals(2, GetSocialManager.getInstance().getInviteCount());
        assertEquals("B", GetSocialManager.getInstance().getInviterCloudUserID(1));
    }
}
