/*
 * Carries a WCTP transparent payload as three strings: type, encoding and data. These are set once
 * in the constructor and read through getters, and the constants name the known types and
 * encodings. The data-only constructor defaults to OPAQUE type with base64 encoding.
 * appendFieldsToString adds the three fields, one per line, to the VapDataType printout.
 */
package com.sytetix.protocol.vap.datamodel;

public class WctpTransparentType extends VapDataType {
    
    public static final String OPAQUE_TYPE = "OPAQUE";
    public static final String FLEXSUITE_TYPE = "FLEXsuite";
    
    public static final String STANDARD_ENCODING = "standard";
    public static final String BASE64_ENCODING = "base64";

	/* *************************************
	 *               Fields
	 ***************************************/
    
    private String type;
    private String encoding;
    private String data;
    
    
	/* *************************************
	 *              Constructors
	 ***************************************/
	
    public WctpTransparentType(String type, String encoding, String data) {
        this.type = type;
        this.encoding = encoding;
        this.data = data;
    }
    
    public WctpTransparentType(String data) {
        // For example, new WctpTransparentType("abc") gives type "OPAQUE", encoding "base64" and
        // data "abc".
        this(OPAQUE_TYPE, BASE64_ENCODING, data);
    }


	/* *************************************
	 *              Printing
	 ***************************************/
    
    @Override
    protected void appendFieldsToString(StringBuffer buffer) {
        // Called first so that any base fields print before type, encoding and data.
        super.appendFieldsToString(buffer);
        buffer.append("  type: ");
        buffer.append(type);
        buffer.append("\n");
        buffer.append("  encoding: ");
        buffer.append(encoding);
        buffer.append("\n");
        buffer.append("  data: ");
        buffer.append(data);
        buffer.append("\n");
    }
    
    
	/* *************************************
	 *         Accessors and mutators
	 ***************************************/

    public String getType() {
        return type;
    }
    
    public String getEncoding() {
        return encoding;
    }
    
    public String getData() {
        return data;
    }
    

}
