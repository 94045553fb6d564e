package com.beldenia.admsipphone;

import com.beldenia.jobs.ServiceJobs;
import com.beldenia.start.AppTestRunner;

import org.junit.runner.RunWith;

/** The service's notification and registration in admsipphone (the tests are in ServiceJobs). */
@RunWith(AppTestRunner.class)
public class ServiceJobsTest extends ServiceJobs {
}
