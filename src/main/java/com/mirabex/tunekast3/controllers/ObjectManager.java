/*
 * Only a nested interface is defined here, and the private constructor keeps the outer class from
 * ever being created, so ObjectManager serves purely as a namespace for ManagedObject.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;

/**
 * Objects that live as long as the app: configured, then initialized once until disposed.
 */
public final class ObjectManager {

    private ObjectManager() {
    }

    public interface ManagedObject {

        void configure(Context context, Object parameter);

        void initialize(Context context, int applicationLifespan);

        boolean isInitialized();

        void dispose();

        int getName();
    }
}
