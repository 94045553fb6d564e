package com.beldenia.admsipphone;

import com.beldenia.start.StartProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the admsipphone app as a user would and prints its screens (see StartProgram); not a test. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        StartProgram.run();
    }
}
