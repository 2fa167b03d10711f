/*
 * Wraps the Facebook SDK in a lazily created singleton that signs the user in, loads their profile
 * and friends, shows share and invite dialogs, and downloads profile pictures for native code.
 * Login results go through mLoginResult into startSession, which asks the Graph API for the
 * current user and then, when the friends permission was granted, for the friend list. Results
 * from SDK callbacks and from the image worker thread are parked in fields and queues, and
 * update() must be called repeatedly to hand them to the native methods. The login callback is
 * registered in create(), and activityResult() must forward results to the callback manager for
 * login and share callbacks to fire.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookManager {
    /**
     * The only extra permission requested at login; containsAll against it decides whether the
     * friend list is fetched.
     */
    private static final List<String> kExtraPermissions = Arrays.asList(new String[]{"user_friends"});
    /**
     * Set by the first getInstance call and kept for the rest of the process.
     */
    private static FacebookManager sInstance = null;

    private FacebookManager() {
        // Both queues are concurrent because the worker thread polls one and offers to the other
        // while update() reads them on the calling thread.
        mRequestedImageQueue = new ConcurrentLinkedQueue<ImageRequest>();
        mPendingImageQueue = new ConcurrentLinkedQueue<ImageRequest>();

        // Native state is initialised as soon as the singleton is built.
        nativeInit();
    }

    /**
     * Always true, so the isSupported checks below reduce to their other conditions.
     */
    public boolean isSupported() {
        return true;
    }

    public void signIn() {
        // Returns early while a session exists or a login or me request is still in flight;
        // mSigningIn stays true until the login is cancelled or fails, or the me request
        // completes.
        if (isSupported() && (isSignedIn() || isSigningIn())) {
            return;
        }

        mSigningIn = true;

        // The outcome arrives through mCallbackManager in mLoginResult.
        LoginManager.getInstance().logInWithReadPermissions(DCCore.getInstance().getActivity(), kExtraPermissions);
    }

    public void autoSignIn() {
        if (isSupported() && (isSignedIn() || isSigningIn())) {
            return;
        }

        // Reuses a cached token; if it is absent or expired nothing happens and mSigningIn stays
        // false.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken != null && !accessToken.isExpired()) {
            mSigningIn = true;

            startSession(accessToken);
        }
    }

    public void signOut() {
        // Does nothing unless both the token and the user are set.
        if (isSupported() && !isSignedIn()) {
            return;
        }

        // The fields are cleared on the UI thread, so isSignedIn can still report true until this
        // runnable runs.
        DCCore.runOnUiThread(new Runnable() {
            public void run() {
                LoginManager.getInstance().logOut();
        
                mAccessToken = null;
                mActiveUser = null;
            }
        });
    }

    /**
     * A token alone is not enough; the user is only set when the me request returns one.
     */
    public boolean isSignedIn() {
        return ((mAccessToken != null) && (mActiveUser != null));
    }

    public boolean isFacebookAppAvailable() {
        // Availability is judged by whether a photo share dialog can be shown.
        boolean isAvailable = ShareDialog.canShow(SharePhotoContent.class);
        
    
        return isAvailable;
    }
    
    public boolean isSigningIn() {
        return mSigningIn;
    }

    public String getCurrentUserDisplayName() {
        // optString gives an empty string when the key is missing.
        return ((mActiveUser == null)?(null):(mActiveUser.optString("name")));
    }

    public String getCurrentUserID() {
        return ((mActiveUser == null)?(null):(mActiveUser.optString("id")));
    }

    public void sharePost(final String name, final String link, final String caption, final String picture, final String description) {
        if (!isSupported() || !ShareDialog.canShow(ShareLinkContent.class)) {
            return;
        }

        final Activity activity = DCCore.getInstance().getActivity();

        DCCore.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShareLinkContent.Builder builder = new ShareLinkContent.Builder();

                if (name != null) {
                    builder.setContentTitle(name);
                }

                if (link != null) {
                    builder.setContentUrl(Uri.parse(link));
                }

                // Caption wins over description; description is used only when caption is null,
                // and both fill the same description field.
                if (caption != null) {
                    builder.setContentDescription(caption);
                } else if (description != null) {
                    builder.setContentDescription(description);                    
                }

                if (picture != null) {
                    builder.setImageUrl(Uri.parse(picture));
                }
    
                // Shown without a callback, so the outcome of a link share is not reported.
                ShareDialog.show(activity, builder.build());
            }
        });
    }

    public void shareScreenshot(final String comment) {
        if (!isSupported()) {
            return;
        }       

        final PhoenixActivity activity = (PhoenixActivity)DCCore.getInstance().getActivity();

        DCCore.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                File screenshot = activity.getScreenshot();
                Bitmap screenshotBitmap = BitmapFactory.decodeFile(screenshot.getAbsolutePath());
    
                // The comment text becomes the photo caption.
                SharePhoto photo = new SharePhoto.Builder().setBitmap(screenshotBitmap).setCaption(comment).build();
                SharePhotoContent.Builder builder = new SharePhotoContent.Builder();
        
                builder.addPhoto(photo);
    
                ShareDialog shareDialog = new ShareDialog(activity);
                // Registered so that a successful share clears the screenshot; the result reaches
                // it through activityResult.
                shareDialog.registerCallback(mCallbackManager, mScreenshotCallback);
    
                shareDialog.show(builder.build());
            }
        });
    }

    public void invite(final String message, final String title) {
        // Checks only whether the invite dialog can be shown, not isSupported.
        if (!AppInviteDialog.canShow()) {
            return;
        }

        final PhoenixActivity activity = (PhoenixActivity)DCCore.getInstance().getActivity();

        DCCore.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppInviteContent.Builder builder = new AppInviteContent.Builder();

                // The invite links to the game's store page.
                builder.setApplinkUrl("https://play.google.com/store/apps/details?id=" + activity.getPackageName());

                AppInviteDialog.show(activity, builder.build());        
            }
        });
    }
    
    /**
     * IDs run from zero in call order: the first call returns 0, the next 1. The request is only
     * queued; downloading starts on the next update().
     */
    public int requestProfileImage(String id, int width, int height) {
        ImageRequest imageRequest = new ImageRequest();
        
        imageRequest.requestID = mNextRequestID;
        imageRequest.userID = id;
        imageRequest.width = width;
        imageRequest.height = height;
        
        mRequestedImageQueue.offer(imageRequest);
        
        mNextRequestID += 1;
        
        return imageRequest.requestID;
    }

    public void create(Activity activity, Bundle savedInstanceState) {
        try {    
            Application application = activity.getApplication();
    
            // Any exception during SDK setup is printed and swallowed, and autoSignIn still runs
            // afterwards.
            FacebookSdk.sdkInitialize(activity.getApplicationContext());
            AppEventsLogger.activateApp(application);
    
            LoginManager loginManager = LoginManager.getInstance();
            
            loginManager.setDefaultAudience(DefaultAudience.EVERYONE);
            
            // If setup threw before this line, mCallbackManager stays null and activityResult
            // drops results.
            mCallbackManager = CallbackManager.Factory.create();
    
            loginManager.registerCallback(mCallbackManager, mLoginResult);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        autoSignIn();
    }

    public void pause() {
    }

    public void resume() {
    }
    
    public void destroy() {

    }

    public void saveInstanceState(Bundle outState) {

    }

    public void activityResult(int requestCode, int resultCode, Intent data) {
        if (mCallbackManager != null) {        
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static FacebookManager getInstance() {
        if (sInstance == null) {
            sInstance = new FacebookManager();
        }
        
        return sInstance;
    }

    /**
     * Drains results gathered since the last call: the friend list, the start of the image worker,
     * and finished image requests, each handed to native code.
     */
    public void update() {
        if (mPendingFriendList != null) {
            final int count = mPendingFriendList.length();

            String[] names = new String[count];
            String[] ids = new String[count];

            // An entry that fails to parse leaves null at index i in both arrays, keeping names
            // and ids aligned.
            for (int i = 0; i < count; i += 1) {
                try {
                    JSONObject friend = mPendingFriendList.getJSONObject(i);

                    names[i] = friend.optString("name");
                    ids[i] = friend.optString("id");
                } catch (Exception ex) {
                }
            }

            nativeProcessFriendsList(names, ids);

            // Clearing lets mFriendsCallback accept a new list.
            mPendingFriendList = null;
        }

        // Starts a worker only when none is running; the worker clears mImageThread when its queue
        // is empty.
        if ((mImageThread == null) && !mRequestedImageQueue.isEmpty()) {
            mImageThread = new Thread(mImageQueueProcessor);
            
            mImageThread.start();
        }

        if (!mPendingImageQueue.isEmpty()) {
            for (ImageRequest request = mPendingImageQueue.poll(); request != null; request = mPendingImageQueue.poll()) {
                Bitmap bitmap = request.bitmap;

                ByteBuffer buffer = null;

                if (bitmap != null) {
                    // Size is row bytes times height; a 64 by 64 ARGB_8888 bitmap has 256 row
                    // bytes, giving 16384 bytes. A direct buffer lets native code reach the
                    // memory.
                    buffer = ByteBuffer.allocateDirect(bitmap.getRowBytes() * bitmap.getHeight());

                    bitmap.copyPixelsToBuffer(buffer);

                    // The requested width and height are passed, which match the bitmap because
                    // the worker scales to them.
                    nativeProcessImageRequest(request.userID, request.requestID, buffer, request.width, request.height);
                } else {
                    // Failed downloads are still reported, with a null buffer and zero size.
                    nativeProcessImageRequest(request.userID, request.requestID, null, 0, 0);
                }
            }
        }
    }

    private native void nativeInit();
    private native void nativeSignedIn();
    private native void nativeProcessFriendsList(String[] names, String[] ids);
    private native void nativeProcessMe(String name, String id);
    private native void nativeProcessImageRequest(String userID, int requestID, ByteBuffer buffer, int width, int height);

    /**
     * The token is stored at once, but isSignedIn waits for mActiveUser from the me request.
     */
    private void startSession(final AccessToken accessToken) {
        mAccessToken = accessToken;

        DCCore.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GraphRequest request = GraphRequest.newMeRequest(accessToken, mMeCallback);

                request.executeAsync();
            }
        });
    }

    private FacebookCallback<LoginResult> mLoginResult = new FacebookCallback<LoginResult>() {
        @Override 
        public void onSuccess(LoginResult loginResult) {
            AccessToken accessToken = loginResult.getAccessToken();
        
            Set<String> grantedPermissions = accessToken.getPermissions();
        
            boolean friendsPermissionNotGranted = !grantedPermissions.containsAll(kExtraPermissions);
        
            // The session starts even when the friends permission was declined; the friend fetch
            // is skipped later.
            startSession(accessToken);
          }
      
          @Override
          public void onCancel() {
            mSigningIn = false;
        }
      
          @Override
          public void onError(FacebookException error) {
            mSigningIn = false;        
        }
      };

    private GraphRequest.GraphJSONObjectCallback mMeCallback = new GraphRequest.GraphJSONObjectCallback() {
        @Override
        public void onCompleted(JSONObject user, GraphResponse graphResponse) {
            // Sign-in ends whether or not a user came back; with a null user the token stays set
            // but isSignedIn is false, so signIn can run again.
            mSigningIn = false;
            
            if (user != null) {
                mActiveUser = user;

                nativeProcessMe(user.optString("name"), user.optString("id"));

                // The friend list is requested only when the granted permissions include every
                // extra permission.
                if (mAccessToken.getPermissions().containsAll(kExtraPermissions)) {
                    DCCore.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            GraphRequest request = GraphRequest.newMyFriendsRequest(mAccessToken, mFriendsCallback);

                            request.executeAsync();
                        }
                    });
                }
            }
        }
    };

    private GraphRequest.GraphJSONArrayCallback mFriendsCallback = new GraphRequest.GraphJSONArrayCallback() {
        @Override
        public void onCompleted(JSONArray friends, GraphResponse graphResponse) {
            // Keeps the first list until update() consumes it; lists arriving while one is pending
            // are dropped.
            if ((mPendingFriendList == null) && (friends != null)) {
                mPendingFriendList = friends;
            }
        }
    };

    private FacebookCallback<Sharer.Result> mScreenshotCallback = new FacebookCallback<Sharer.Result>() {
        @Override 
        public void onSuccess(Sharer.Result result) {
            PhoenixActivity activity = (PhoenixActivity)DCCore.getInstance().getActivity();

            // The screenshot is cleared only on success; cancel and error keep it.
            activity.clearScreenshot();
        }
      
        @Override
        public void onCancel() {

        }
      
        @Override
        public void onError(FacebookException error) {

        }
    };

    /**
     * Runs on its own thread, draining the requested queue and moving each request to the pending
     * queue with a bitmap or null.
     */
    private Runnable mImageQueueProcessor = new Runnable() {
        @Override
        public void run() {
            ImageRequest current = mRequestedImageQueue.poll();

            while (current != null) {            
                try {
                    final String surl = "https://graph.facebook.com/" + current.userID + "/picture?width=" + current.width + "&height=" + current.height;

                    URL url = new URL(surl);

                    BitmapFactory.Options options = new BitmapFactory.Options();

                    // Four bytes per pixel, which the buffer copy in update relies on.
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                    Bitmap bitmap;

                    try (InputStream stream = url.openConnection().getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(stream, null, options);
                    }

                    // A picture returned at another size is scaled to exactly the requested size;
                    // a null decode throws here and lands in the catch.
                    if ((bitmap.getWidth() != current.width) || (bitmap.getHeight() != current.height)) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, current.width, current.height, true);
                    }

                    current.bitmap = bitmap;
                } catch (Exception ex) {
                    current.bitmap = null;
                } finally {
                    // Runs on success and failure alike, so every request is reported to update().
                    mPendingImageQueue.offer(current);
                }

                current = mRequestedImageQueue.poll();
            }

            // Lets the next update() start a new worker.
            mImageThread = null;
        }
    };

    /**
     * One profile-image request, filled in by requestProfileImage and completed by the worker
     * thread.
     */
    private final class ImageRequest {
        public String userID = null;
        public Bitmap bitmap = null;

        public int requestID = -1;
        public int width = 0;
        public int height = 0;
    };

    private CallbackManager mCallbackManager = null;
    private AccessToken mAccessToken = null;
    private JSONObject mActiveUser = null;
    /**
     * Written by mFriendsCallback and consumed and cleared by update().
     */
    private JSONArray mPendingFriendList = null;
    private Queue<ImageRequest> mRequestedImageQueue = null;
    private Queue<ImageRequest> mPendingImageQueue = null;
    private Thread mImageThread = null;
    private int mNextRequestID = 0;
    /**
     * True from the start of a login until it fails or is cancelled, or the me request completes.
     */
    private boolean mSigningIn = false;

}
