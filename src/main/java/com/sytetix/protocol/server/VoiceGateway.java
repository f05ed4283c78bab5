/*
 * Registers four handlers with the router at construction. Each one runs the default handling
 * first and then replies on the same connection with the request's message key: call history
 * requests get a CallHistoryResponse, and the other three requests get an Ack.
 */
package com.sytetix.protocol.server;

import com.sytetix.protocol.vap.DefaultVapMessageHandler;
import com.sytetix.protocol.vap.VapServerRouter;
import com.sytetix.protocol.vap.message.Ack;
import com.sytetix.protocol.vap.message.CallHistoryClearRequest;
import com.sytetix.protocol.vap.message.CallHistoryReadReceipt;
import com.sytetix.protocol.vap.message.CallHistoryRequest;
import com.sytetix.protocol.vap.message.CallHistoryResponse;
import com.sytetix.protocol.vap.message.NullMessage;
import com.sytetix.protocol.vap.message.RejectCall;

import java.util.ArrayList;

/**
This class is a dummy class that places no calls: it answers call history requests with an empty history, and
acknowledges call rejections and the clearing and reading of the call history.
*/
public class VoiceGateway {
	private SytetixServerStorage storage;
	private VapServerRouter router;
	
	public VoiceGateway(VapServerRouter router, SytetixServerStorage storage) {
		this.storage = storage;
		this.router = router;
		router.registerHandler(new CallHistoryHandler());
		router.registerHandler(new RejectCallHandler());
		router.registerHandler(new CallHistoryClearHandler());
		router.registerHandler(new CallHistoryReadReceiptHandler());
	}
	
	private void receivedCallHistoryReq(CallHistoryRequest req, long connectionId){
		// The response echoes the requested maximum with an empty entry list, so the client always
		// sees no history.
		CallHistoryResponse response = new CallHistoryResponse(req.getMsgKey(), req.getMaxEntries(), new ArrayList<>());
		router.sendMessage(response, connectionId);
	}
	
	private class CallHistoryHandler extends DefaultVapMessageHandler<CallHistoryResponse, CallHistoryRequest> {
		@Override
		public void receivedMessage(CallHistoryRequest req, long connectionId) {
			// Default handling runs before the reply is sent; the three handlers below follow the
			// same order.
			super.receivedMessage(req, connectionId);
			receivedCallHistoryReq(req, connectionId);
		}
	}
	
	private class RejectCallHandler extends DefaultVapMessageHandler<NullMessage, RejectCall> {
		@Override
		public void receivedMessage(RejectCall req, long connectionId) {
			super.receivedMessage(req, connectionId);
			// A rejection is only acknowledged; nothing else happens to the call.
			router.sendMessage(new Ack(req.getMsgKey()), connectionId);
		}
	}
	
	private class CallHistoryClearHandler extends DefaultVapMessageHandler<NullMessage, CallHistoryClearRequest> {
		@Override
		public void receivedMessage(CallHistoryClearRequest req, long connectionId) {
			super.receivedMessage(req, connectionId);
			router.sendMessage(new Ack(req.getMsgKey()), connectionId);
		}
	}
	
	private class CallHistoryReadReceiptHandler extends DefaultVapMessageHandler<NullMessage, CallHistoryReadReceipt> {
		@Override
		public void receivedMessage(CallHistoryReadReceipt req, long connectionId) {
			super.receivedMessage(req, connectionId);
			router.sendMessage(new Ack(req.getMsgKey()), connectionId);
		}
	}
}
