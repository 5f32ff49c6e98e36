package com.telsaria.dovadobvsvdsdvhsd;

import android.content.Context;

/** The app's name, as the manifest labels the application.
 */
public class AppName {

    /** The string resource of the app's label, or -1 when it has none.
     */
    public static int getResourceId(Context context) {
        int id = context.getApplicationInfo().labelRes;
        return id != 0 ? id : -1;
    }

    /** The app's name from getResourceId's id; for -1, the label the package manager gives.
     */
    public static String getLabel(Context context, int id) {
        if (id != -1) return context.getString(id);
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
