package com.beldenia.admsipphone;

import com.beldenia.start.AppTestRunner;
import com.beldenia.start.StartProgram;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Starts the admsipphone app as a user would and prints its screens (see StartProgram); not a test. */
@RunWith(AppTestRunner.class)
public class Start {
    @Test
    public void start() {
        StartProgram.run();
    }
}
