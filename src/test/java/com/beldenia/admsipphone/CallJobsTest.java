package com.beldenia.admsipphone;

import com.beldenia.jobs.CallJobs;
import com.beldenia.start.AppTestRunner;

import org.junit.runner.RunWith;

/** The call tests in admsipphone (the tests are in CallJobs). */
@RunWith(AppTestRunner.class)
public class CallJobsTest extends CallJobs {
}
