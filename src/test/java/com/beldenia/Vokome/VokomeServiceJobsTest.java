package com.beldenia.Vokome;

import com.beldenia.jobs.ServiceJobs;
import com.beldenia.start.AppTestRunner;

import org.junit.runner.RunWith;

/** The ServiceJobs tests in Vokome, with an operator's account. */
@RunWith(AppTestRunner.class)
public class VokomeServiceJobsTest extends ServiceJobs {
}
