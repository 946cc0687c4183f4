/*
 * Lets the group host hand the back key to a child screen.
 */
package com.mirabex.tunekast3.activities;

/**
 * A child screen that closes itself (with its own animation) when the group host asks it to.
 */
public interface ResponsibleForClose {

    void closeActivity();
}
