/*
 * HandlerWrapper checks this before each posted runnable runs.
 */
package com.mirabex.tunekast3.utils;

/**
 * An owner whose posted work must not run any more once it is closed.
 */
public interface ClosableEntity {

    boolean isClosed();
}
