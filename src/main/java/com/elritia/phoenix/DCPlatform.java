/*
 * Gathers device details for the native engine and handles platform requests from it. The
 * constructor builds a manufacturer-and-model label, giving readable names to one vendor's model
 * codes, and loads or creates a per-install UUID under the key UUID in shared preferences. It
 * passes these and the OS release to nativeInit. surfaceChanged records the display rotation and,
 * from the surface's aspect, an absolute Orientation that getOrientation reports. The other
 * methods open URLs, e-mail composers or the review page, report locale and screen size, and pass
 * advertising ID changes to native code.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.Locale;
import java.util.UUID;

public class DCPlatform
{
    ////////////////////////////////////////////////////////////////////////////
    // Defines
    ////////////////////////////////////////////////////////////////////////////

    public final static class Orientation
    {
        /**
         * These values start at 1, and getOrientation returns them minus one, so PORTRAIT is
         * reported as 0 and LANDSCAPE_RIGHT as 3.
         */
        public final static int PORTRAIT            = 1;
        public final static int PORTRAIT_FLIPPED    = 2;
        public final static int LANDSCAPE_LEFT      = 3;
        public final static int LANDSCAPE_RIGHT     = 4;
    };

    ////////////////////////////////////////////////////////////////////////////
    // Members
    ////////////////////////////////////////////////////////////////////////////

    private int     mRelativeOrientation = Surface.ROTATION_0;
    /**
     * Only surfaceChanged changes these fields; until its first call they report portrait with no
     * rotation.
     */
    private int     mAbsoluteOrientation = Orientation.PORTRAIT;

    ////////////////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////////////////

    // Constructor
    public DCPlatform()
    {
        // Setup the Platform
        try
        {
            // Get the Manufacturer
            String l_mfg = Build.MANUFACTURER;

            // Get the Model
            String l_model = Build.MODEL;

            // Only this manufacturer's listed model codes are rewritten. Unlisted codes and other
            // manufacturers keep Build.MODEL as it is.
            if (l_mfg.equals("Amazon"))
            {
                if (l_model.equals("Kindle Fire"))
                {
                    l_model = "Kindle Fire 2011";
                }
                else if (l_model.equals("KFOT"))
                {
                    l_model = "Kindle Fire 2012";
                }
                else if  (l_model.equals("KFTT"))
                {
                    l_model = "Kindle Fire HD7 2012";
                }
                else if (l_model.equals("KFJWA"))
                {
                    l_model = "Kindle Fire HD8.9 WAN 2012";
                }
                else if (l_model.equals("KFJWI"))
                {
                    l_model = "Kindle Fire HD8.9 WiFi 2012"; 
                }
                else if  (l_model.equals("KFSOWI"))
                {
                    l_model = "Kindle Fire HD7 2013";
                }
                else if (l_model.equals("KFTHWA"))
                {
                    l_model = "Kindle Fire HDX7 WAN 2013";
                }
                else if (l_model.equals("KFTHWI"))
                {
                    l_model = "Kindle Fire HDX7 WiFi 2013";
                }
                else if  (l_model.equals("KFAPWA"))  
                {
                    l_model = "Kindle Fire HDX8.9 WAN 2013";
                }
                else if (l_model.equals("KFAPWI"))
                {
                    l_model = "Kindle Fire HDX8.9 WiFi 2013";
                }
                else if  (l_model.equals("KFASWI"))
                {
                    l_model = "Fire HD7 2014";
                }
                else if  (l_model.equals("KFARWI"))
                {
                    l_model = "Fire HD6 2014";
                }
                else if  (l_model.equals("KFSAWA"))
                {
                    l_model = "Fire HDX8.9 WAN 2014";
                }
                else if  (l_model.equals("KFSAWI"))
                {
                    l_model = "Fire HDX8.9 WiFi 2014";
                }
                else if  (l_model.equals("KFFOWI"))
                {
                    l_model = "Fire 2015";
                }
                else if  (l_model.equals("KFMEWI"))
                {
                    l_model = "Fire HD8 2015";
                }
                else if  (l_model.equals("KFTBWI"))
                {
                    l_model = "Fire HD10 2015";
                }                                
            }

            // l_fullText joins manufacturer and model with a space, and l_combineText removes all
            // whitespace. For example, manufacturer Acme with model Tab 10 gives Acme Tab 10 and
            // AcmeTab10.
            String l_fullText = l_mfg + " " + l_model;
            String l_combineText = l_fullText.replaceAll("\\s+", "");

            // Get the UUID (it is per install)
            String l_uuid = "";

            // Get the file system
            SharedPreferences l_system = DCCore.getInstance().getSharedPreferences();

            // Read the UUID
            l_uuid = l_system.getString("UUID", "");

            // Check we have a valid UUID
            if (l_uuid.isEmpty())
            {
                // Create one
                l_uuid = UUID.randomUUID().toString();

                // Save this new UUID
                SharedPreferences.Editor l_editor = l_system.edit();

                // Create the UUID
                l_editor.putString("UUID", l_uuid);

                // Commit the change
                l_editor.commit();
            }

            // Initialise native
            nativeInit(l_fullText,
                       l_combineText,
                       l_uuid,
                       Build.VERSION.RELEASE);
        }
        catch (Exception e)
        {
        }
    }

    public void showAppReviewPage()
    {
        DCCore.getInstance().getDCAppRate().showAppStorePage();
    }

    public void gotoURL(String p_url)
    {
        try
        {
            // Add the prefix if missing
            if (!p_url.contains("://") && !p_url.contains("mailto:"))
            {
                p_url = "http://" + p_url;
            }

            // Open the URL
            Intent l_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(p_url));
            DCCore.getInstance().getActivity().startActivity(l_intent);
        }
        catch(Exception e)
        {
        }
    }

    public boolean composeEmail(String p_recipient, String p_subject, String p_body)
    {
        // Starts true and is cleared only when no activity can handle the chooser; other
        // exceptions propagate to the caller.
        boolean l_success = true;

        // Construct Intent
        final Intent l_intent = new Intent(android.content.Intent.ACTION_SEND);

        // Set type
        l_intent.setType("message/rfc822");

        // Setup recipient
        l_intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {p_recipient});

        // Setup subject
        l_intent.putExtra(android.content.Intent.EXTRA_SUBJECT, p_subject);

        // Setup body
        l_intent.putExtra(android.content.Intent.EXTRA_TEXT, p_body);

        // Send the intent
        Activity l_activity = DCCore.getInstance().getActivity();

        try
        {
            // The chooser title and the failure toast use the string resources named sendemail and
            // noemail when they exist, and the English defaults otherwise.
            l_activity.startActivity(Intent.createChooser(l_intent, getResourceString(l_activity.getResources(), "sendemail", "Send email...")));
        }
        catch (ActivityNotFoundException ex)
        {
            Toast.makeText(l_activity, getResourceString(l_activity.getResources(), "noemail", "There are no email clients installed."), Toast.LENGTH_SHORT).show();
            l_success = false;
        }

        return l_success;
    }

    /**
     * ISO country code of the default locale; it is empty when the locale has no country.
     */
    public String getCountryCode()
    {
        // Get the ISO country code and return the string
        return Locale.getDefault().getCountry();
    }

    public String getLanguageCode()
    {
        // Get the ISO language code and return the string
        return Locale.getDefault().getLanguage();
    }

    public int getOrientation()
    {
        return mAbsoluteOrientation - 1;
    }

    /**
     * Raw Surface rotation constant, 0 to 3, from the last surfaceChanged call.
     */
    public int getRelativeOrientation()
    {
        return mRelativeOrientation;
    }

    /**
     * Diagonal in inches. For 1080 by 1920 pixels at 480 dpi on both axes, the sides are 2.25 and
     * 4.0 inches and the result is about 4.59.
     */
    public float getScreenSize()
    {
        float   l_size = 0.0f;

        DisplayMetrics l_metrics = DCCore.getInstance().getActivity().getResources().getDisplayMetrics();

        // Use the sqrt of x^2 + y^2

        float   l_inchesX = (float)l_metrics.widthPixels / l_metrics.xdpi;
        float   l_inchesY = (float)l_metrics.heightPixels / l_metrics.ydpi;

        l_size = (float)Math.sqrt((l_inchesX * l_inchesX) + (l_inchesY * l_inchesY));

        return l_size;
    }

    /**
     * The same rotation gives different absolute orientations depending on aspect: ROTATION_0 on a
     * surface wider than tall is LANDSCAPE_LEFT, but otherwise it is PORTRAIT.
     */
    public void surfaceChanged(int p_width,
                               int p_height)
    {
        WindowManager l_windowManager = (WindowManager)DCCore.getInstance().getApplication().getSystemService(Context.WINDOW_SERVICE);

        Display l_display = l_windowManager.getDefaultDisplay();

        mRelativeOrientation = l_display.getRotation();

        // Landscape only when width is strictly greater than height; a square surface takes the
        // portrait branch.
        if (p_width > p_height)
        {
            // Landscape
            switch (mRelativeOrientation)
            {
                // ROTATION_90 and ROTATION_180 give LANDSCAPE_RIGHT here and PORTRAIT_FLIPPED
                // below, while ROTATION_0 and ROTATION_270 give LANDSCAPE_LEFT and PORTRAIT. Any
                // other value keeps the previous orientation.
                case Surface.ROTATION_0:
                mAbsoluteOrientation = Orientation.LANDSCAPE_LEFT;
                break;

                case Surface.ROTATION_90:
                mAbsoluteOrientation = Orientation.LANDSCAPE_RIGHT;
                break;

                case Surface.ROTATION_180:
                mAbsoluteOrientation = Orientation.LANDSCAPE_RIGHT;
                break;

                case Surface.ROTATION_270:
                mAbsoluteOrientation = Orientation.LANDSCAPE_LEFT;
            }
        }
        else
        {
            // Portrait
            switch (mRelativeOrientation)
            {
                case Surface.ROTATION_0:
                mAbsoluteOrientation = Orientation.PORTRAIT;
                break;

                case Surface.ROTATION_90:
                mAbsoluteOrientation = Orientation.PORTRAIT_FLIPPED;
                break;

                case Surface.ROTATION_180:
                mAbsoluteOrientation = Orientation.PORTRAIT_FLIPPED;
                break;

                case Surface.ROTATION_270:
                mAbsoluteOrientation = Orientation.PORTRAIT;
            }
        }
    }

    /**
     * Passes the ID straight to native code; disableAdvertisingID tells native code to stop using
     * it.
     */
    public void enableAdvertisingID(String p_advertisingID)
    {
        nativeEnableAdvertisingID(p_advertisingID);
    }

    public void disableAdvertisingID()
    {
        nativeDisableAdvertisingID();
    }

    ////////////////////////////////////////////////////////////////////////////
    // Statics
    ////////////////////////////////////////////////////////////////////////////

    private static String getResourceString(Resources p_resources,
                                            String    p_name,
                                            String    p_default)
    {
        // Is the string in the resources?
        int     l_resourceID = p_resources.getIdentifier(p_name, "string", DCCore.getInstance().getDCApp().getPackageName());

        // getIdentifier returns 0 when the app's package has no string resource with that name,
        // and then the default is kept.
        String  l_result = p_default;

        if (l_resourceID != 0)
        {
            // Use the loaded string
            l_result = p_resources.getString(l_resourceID);
        }

        return l_result;
    }

    ////////////////////////////////////////////////////////////////////////////
    // From C
    ////////////////////////////////////////////////////////////////////////////

    private native void nativeInit(String p_mfgModel,
                                   String p_mfgModelShort,
                                   String p_uuid,
                                   String p_osVersion);

    private native void nativeEnableAdvertisingID(String p_advertisingID);
    private native void nativeDisableAdvertisingID();

}
