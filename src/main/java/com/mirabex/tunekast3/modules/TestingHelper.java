package com.mirabex.tunekast3.modules;

import com.google.inject.Singleton;

/**
 * Shared by injection into the screens that tests drive; it holds nothing yet.
 */
@Singleton
public class TestingHelper {
}
