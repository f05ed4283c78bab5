/*
 * Holds one history entry: the original request, the reply it received and a status string, all
 * fixed at construction and exposed only through getters. Its debug text prints all three, while
 * its loggable JSON keeps only the request's short log and the status.
 */
package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.VapDataType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request item within WctpHistoryResponse.
 */
public class WctpHistoryItemType extends VapDataType {

	private WctpRequest request;
	private WctpReply reply;
	private String status;


	public WctpHistoryItemType(WctpRequest request, WctpReply reply, String status) {
		this.request = request;
		this.reply = reply;
		this.status = status;
	}

	@Override
	protected void appendFieldsToString(StringBuffer buff) {
		super.appendFieldsToString(buff);
		buff.append("  request: ");
		buff.append(request);
		buff.append("\n");
		buff.append("  reply: ");
		buff.append(reply);
		buff.append("\n");
		buff.append("  status: ");
		buff.append(status);
		buff.append("\n");
	}

	//Getters
	public WctpRequest getRequest() {
		return request;
	}

	public WctpReply getReply() {
		return reply;
	}

	public String getStatus() {
		return status;
	}

	@Override
	public JSONObject getLoggableJsonObject() throws JSONException {
		JSONObject loggableFields = new JSONObject();
		loggableFields.put("request", request.getMinimumLog());
		loggableFields.put("status", status);

		return loggableFields;
	}

}
