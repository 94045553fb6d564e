/*
 * Routes all log4j output from TRACE level upward to logcat, with no file appender.
 */
package com.beldenia.admsipphone;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import org.apache.log4j.Level;

public class ConfigureLog4J {

    public static void configure() {

        LogConfigurator logConfigurator = new LogConfigurator();

        logConfigurator.setRootLevel(Level.TRACE);
        logConfigurator.setUseFileAppender(false);
        logConfigurator.setUseLogCatAppender(true);

        // None of the settings above take effect until this call applies them.
        logConfigurator.configure();

    }
}
