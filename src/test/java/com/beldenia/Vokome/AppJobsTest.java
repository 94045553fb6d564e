package com.beldenia.Vokome;

import com.beldenia.Vokome.db.HistoryRecord;
import com.beldenia.Vokome.db.SipPhoneDBHelper;
import com.beldenia.jobs.AppJobs;
import com.beldenia.start.AppTestRunner;
import com.beldenia.stubs.StandIns;

import org.junit.runner.RunWith;

/** The shared jobs in Vokome (its operator-code login: VokomeLoginTest). */
@RunWith(AppTestRunner.class)
public class AppJobsTest extends AppJobs {
    public AppJobsTest() {
        super("com.beldenia.Vokome", "OperatorTel", "4242", "7777888899", "carol", "carol123", "dave", "dave1234");
    }

    @Override
    protected void called(String number) {
        new SipPhoneDBHelper(app).insertHistoryRecord(HistoryRecord.createRecord(HistoryRecord.CallDirection.OUTGOING_TYPE, number));
    }

    /** An earlier operator-code login left the operator's settings, where the API is. */
    @Override
    protected void returning() {
        OperatorSettings.save(app, StandIns.store().operators.get(0).toString());
    }
}
