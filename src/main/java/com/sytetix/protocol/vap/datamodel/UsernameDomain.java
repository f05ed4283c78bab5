/*
 * Pairs a username with a domain as a value object. equals and hashCode compare both fields and
 * treat two nulls as equal, and appendFieldsToString adds both fields to the VapDataType printout.
 */
package com.sytetix.protocol.vap.datamodel;

public class UsernameDomain extends VapDataType {
	
	private String username;
	private String domain;
	
	public UsernameDomain(String username, String domain){
		this.username = username;
		this.domain = domain;
	}
	
	public String getDomain() {
		return domain;
	}

	public String getUsername(){
		return username;
	}

    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means a subclass instance never equals a plain UsernameDomain.
        if (o == null || getClass() != o.getClass()) return false;

        UsernameDomain that = (UsernameDomain) o;

        if (domain != null ? !domain.equals(that.domain) : that.domain != null) return false;
        if (username != null ? !username.equals(that.username) : that.username != null) return false;

        return true;
    }

    public int hashCode() {
        // A null field counts as 0, so (null, d) hashes to 31 * 0 + d.hashCode().
        int result = username != null ? username.hashCode() : 0;
        result = 31 * result + (domain != null ? domain.hashCode() : 0);
        return result;
    }

    protected void appendFieldsToString(StringBuffer buffer) {
		super.appendFieldsToString(buffer);
		buffer.append("    username: ");
		buffer.append(username);
		buffer.append("\n");
		buffer.append("    domain: ");
		buffer.append(domain);
		buffer.append("\n");
	}

}
