/*
 * Application subclass that publishes itself and its application context through static getters
 * once onCreate has run, and can wipe the app's private data directory. clearApplicationData lists
 * the parent of the cache directory and passes each entry to deleteDir, except lib, databases and
 * any name containing shared_prefs. deleteDir deletes depth-first and leaves in place any child
 * whose name contains CommonUtils.PreferenceFileName.
 */
package com.ax.albumxpresslib;

import android.app.Application;
import android.content.Context;

import java.io.File;

public class AlbumXpress extends Application {

    /**
     * Set in onCreate, so getInstance and getContext return null if they are called before the
     * framework creates the application.
     */
    private static AlbumXpress instance;
    private static Context applicationContext ;
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        applicationContext = getApplicationContext();
    }

    public static AlbumXpress getInstance() {
        return instance;
    }

    public static Context getContext(){
        return applicationContext;
    }

    public void clearApplicationData() {
        File cache = getCacheDir();
        // The cache directory's parent is the app's own data directory, so listing it reaches
        // cache, files and any other top-level folders together.
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals("lib") && !s.equals("databases") && !s.contains("shared_prefs") ) {

                    deleteDir(new File(appDir, s));

                }
            }
        }
    }

    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                if(children[i].contains(CommonUtils.PreferenceFileName))
                {
                  // Preference files are kept
                }
                else {
                    // A child that cannot be deleted keeps this directory, and so the result,
                    // from being deleted; its siblings are still deleted.
                    deleteDir(new File(dir, children[i]));
                }
            }
        }
        // A directory that still holds a kept preference file is not empty, so deleting it fails
        // and false is returned even though its other contents are gone.
        return dir.delete();
    }

}
