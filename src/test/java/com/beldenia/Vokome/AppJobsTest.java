package com.beldenia.Vokome;

import com.beldenia.Vokome.db.HistoryRecord;
import com.beldenia.Vokome.db.SipPhoneDBHelper;
import com.beldenia.jobs.AppJobs;
import com.beldenia.start.AppTestRunner;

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

    @Override
    protected String firstScreen() {
        return "LoginActivity";
    }

    @Override
    protected void toLogin() {
    }

    @Override
    protected void toSignUp() {
        link(R.id.newUserTxt);
    }

    /** The link first fetches the settings for the operator code typed, where the API is. */
    @Override
    protected void link(int id) {
        type(R.id.operatorCodeEdit, code);
        click(id);
        await("the link's screen", () -> !on("LoginActivity"));
    }
}
