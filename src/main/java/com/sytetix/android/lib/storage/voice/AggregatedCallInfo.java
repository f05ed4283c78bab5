/*
 * A CallInfo copy plus a count; CallStorage uses it for each party's latest call with its
 * missed-call tally.
 */
package com.sytetix.android.lib.storage.voice;

public class AggregatedCallInfo  extends CallInfo {
	  private int mNumCalls = 0;

	    protected AggregatedCallInfo() {
	        super();
	    }

	    public AggregatedCallInfo(CallInfo call, int numCalls) {
	        super(call);
	        mNumCalls = numCalls;
	    }

	    public int getNumCalls() {
	        return mNumCalls;
	    }
}
