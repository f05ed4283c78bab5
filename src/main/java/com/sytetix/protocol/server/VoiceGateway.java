package com.sytetix.protocol.server;

import com.sytetix.protocol.vap.DefaultVapMessageHandler;
import com.sytetix.protocol.vap.VapServerRouter;
import com.sytetix.protocol.vap.message.CallHistoryRequest;
import com.sytetix.protocol.vap.message.CallHistoryResponse;

import java.util.ArrayList;

/**
This class is a dummy class that handles only call history messages, answering with an empty history.
*/
public class VoiceGateway {
	private SytetixServerStorage storage;
	private VapServerRouter router;
	
	/**
	 * The storage is kept but never read; replies never depend on stored data.
	 */
	public VoiceGateway(VapServerRouter router, SytetixServerStorage storage) {
		this.storage = storage;
		this.router = router;
		router.registerHandler(new CallHistoryHandler());
	}
	
	private void receivedCallHistoryReq(CallHistoryRequest req, long connectionId){
		// Echoes the requested maxEntries with an empty entry list.
		CallHistoryResponse response = new CallHistoryResponse(req.getMsgKey(), req.getMaxEntries(), new ArrayList<>());
		router.sendMessage(response, connectionId);
	}
	
	private class CallHistoryHandler extends DefaultVapMessageHandler<CallHistoryResponse, CallHistoryRequest> {
		@Override
		public void receivedMessage(CallHistoryRequest req, long connectionId) {
			super.receivedMessage(req, connectionId);
			receivedCallHistoryReq(req, connectionId);
		}
	}
}
