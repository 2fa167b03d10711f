/*
 * Turns the action string carried by a push notification into executable action objects. parse
 * walks a JSON array of alternating action ids and parameters and builds one subclass instance per
 * recognised id. Each subclass receives the user id and its string arguments through the shared
 * constructor, which calls readArgs, and carries out the action in perform. The chat-room action
 * is created by reflection from its class name, so it is only built when that class can be loaded.
 */
package im.getsocial.sdk.core.gcm;

import com.google.gson.JsonArray;

import im.getsocial.sdk.core.gcm.actions.OpenActivity;
import im.getsocial.sdk.core.gcm.actions.OpenProfile;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public abstract class NotificationAction {
    public static final String TAG = NotificationAction.class.getSimpleName();

    protected static final String ACTION_ID_OPEN_PROFILE = "1";
    protected static final String ACTION_ID_OPEN_ACTIVITY = "2";
    protected static final String ACTION_ID_OPEN_CHAT_ROOM = "3";

    public String userGuid;

    protected NotificationAction(String userGuid, String... args) {
        this.userGuid = userGuid;
        // readArgs runs inside the superclass constructor, before subclass field initializers, so
        // a subclass field with an explicit initializer would overwrite what readArgs stored
        // there.
        this.readArgs(args);
    }

    /**
     * A null string gives an empty list; when one of the caught exceptions occurs, it is logged
     * and the actions built before it are still returned.
     */
    protected static List<NotificationAction> parse(String userGuid, String actionString) {
        List<NotificationAction> actions = new ArrayList<NotificationAction>();
        if (actionString != null) {
            try {
                JsonArray actionJsonArray = GsonHelper.parseToJsonArray(actionString);
                // The array holds pairs of action id and action parameters
                for (int i = 0; i < actionJsonArray.size(); i += 2) {
                    String actionId = actionJsonArray.get(i).getAsString();
                    String[] args;
                    // Parameters are either an array of strings or a single value; an empty value
                    // gives no arguments. E.g. ["1","abc","2",["x","y"]] yields an OpenProfile
                    // with {"abc"} and an OpenActivity with {"x","y"}.
                    if (actionJsonArray.get(i + 1).isJsonArray()) {
                        JsonArray actionParams = actionJsonArray.get(i + 1).getAsJsonArray();
                        args = new String[actionParams.size()];
                        for (int j = 0; j < actionParams.size(); j++) {
                            args[j] = actionParams.get(j).getAsString();
                        }
                    } else {
                        String actionParam = GsonHelper.asString(actionJsonArray.get(i + 1), "");
                        if ("".equalsIgnoreCase(actionParam)) {
                            args = new String[0];
                        } else {
                            args = new String[]{
                                actionParam
                            };
                        }
                    }

                    // Ids are compared case-insensitively, and an unknown id is skipped without an
                    // error.
                    if (actionId.equalsIgnoreCase(NotificationAction.ACTION_ID_OPEN_PROFILE)) {
                        actions.add(new OpenProfile(userGuid, args));
                    } else if (actionId.equalsIgnoreCase(NotificationAction.ACTION_ID_OPEN_ACTIVITY)) {
                        actions.add(new OpenActivity(userGuid, args));
                    } else if (actionId.equalsIgnoreCase(NotificationAction.ACTION_ID_OPEN_CHAT_ROOM)) {
                        // getConstructor finds only a public (String, String[]) constructor; a
                        // missing class or constructor ends parsing through the catch blocks
                        // below.
                        NotificationAction action = (NotificationAction) Class.forName("im.getsocial.sdk.chat.gcm.actions.OpenDialog").getConstructor(String.class, String[].class).newInstance(userGuid, args);
                        actions.add(action);
                    }
                }
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "Error occurred while creating an action: wrong arguments.");
                e.printStackTrace();
            } catch (ParsingException e) {
                Log.d(TAG, "Error occurred while parsing the actions list.");
                e.printStackTrace();
            } catch (InstantiationException e) {
                Log.d(TAG, "Error occurred while instancing the action.");
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                Log.d(TAG, "Error occurred while instancing the action.");
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                Log.d(TAG, "Error occurred while instancing the action.");
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                Log.d(TAG, "Error occurred while instancing the action.");
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                Log.d(TAG, "Error occurred while instancing the action.");
                e.printStackTrace();
            }
        }

        return actions;
    }

    protected abstract void readArgs(String... strings);

    public abstract void perform();
}
