/*
 * Callback through which SipService reports each state it sets while initialized.
 */
package com.beldenia.Vokome;

public interface StateChangeListener
{
    void onState(int state);
}
