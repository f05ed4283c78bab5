/*
 * Base for protocol data types: toString wraps the simple class name and braces around whatever a
 * subclass appends in appendFieldsToString, which adds nothing here.
 */
package com.sytetix.protocol.vap.datamodel;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class VapDataType implements Serializable {

	/* *************************************
	 *               Fields
	 ***************************************/
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Static, so it affects every instance at once; when true, the newline after "{" is left out
	 * of the printout.
	 */
	public static boolean abridgePrintouts = false;
	
	
	/* *************************************
	 *              Printing
	 ***************************************/
	
	public String toString() {
		StringBuffer builder = new StringBuffer();
		builder.append(this.getClass().getSimpleName());
		builder.append("{");
		if (!abridgePrintouts){
			builder.append("\n");
		}
		
		appendFieldsToString(builder);
		
		return builder.append("}").toString();
	}
	
	protected void appendFieldsToString(StringBuffer buffer){
		
	}
	
	public String getLogBegin(){
		return this.getClass().getSimpleName()+"{\n";
	}
	
	/**
	 * Returns an empty JSON object here.
	 */
	public JSONObject getLoggableJsonObject() throws JSONException{
		return new JSONObject();
	}
		
	public String getLogEnd(){
		return "}\n";
	}
	
}
