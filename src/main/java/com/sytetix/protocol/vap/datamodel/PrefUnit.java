/*
 * Pairs a name with a Pref and prints both through the inherited string-building hook, after
 * whatever the superclass appends.
 */
package com.sytetix.protocol.vap.datamodel;

/**
 * Class to represent a prefs unit. 
 *
 */
public class PrefUnit extends VapDataType {
	private String name;
	private Pref data;
	public PrefUnit(final String name, final Pref data) {
		super();
		this.name = name;
		this.data = data;
	}
	@Override
	protected void appendFieldsToString(final StringBuffer sb) {
		super.appendFieldsToString(sb);
		sb.append(" name ");
		sb.append(name);
		sb.append("\n");
		sb.append(" data ");
		// Appending an object goes through String.valueOf, so null data prints "null" instead of
		// throwing.
		sb.append(data);
		sb.append("\n");
	}
	public void setName(final String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public void setData(final Pref data) {
		this.data = data;
	}
	public Pref getData() {
		return data;
	}
}
