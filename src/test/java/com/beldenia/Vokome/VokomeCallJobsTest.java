package com.beldenia.Vokome;

import com.beldenia.jobs.CallJobs;
import com.beldenia.start.AppTestRunner;

import org.junit.runner.RunWith;

/** The CallJobs tests in Vokome, with an operator's account. */
@RunWith(AppTestRunner.class)
public class VokomeCallJobsTest extends CallJobs {
}
