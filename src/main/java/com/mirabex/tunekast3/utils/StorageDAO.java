/*
 * Reads back Java-serialized objects from files in the app's cache directory, which the injected
 * Application supplies. Every read failure, a stored object of the wrong type included, becomes
 * null rather than an exception.
 */
package com.mirabex.tunekast3.utils;

import android.app.Application;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Cached copies of data objects, one file a type and parameter in the app's cache folder.
 */
@Singleton
public class StorageDAO {

    @Inject
    private Application application;

    /**
     * The cached copy of the object of this type stored with this parameter, or null when there is
     * none or it can't be read.
     */
    public Object restoreDataWithParam(Class<?> type, Object param) {
        // The name is the type's full name, an underscore and the parameter's toString:
        // StationProfile with param 5 reads com.mirabex.tunekast3.models.StationProfile_5, and a
        // null param gives the suffix null.
        File file = new File(application.getCacheDir(), type.getName() + "_" + param);
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return type.cast(in.readObject());
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }
}
