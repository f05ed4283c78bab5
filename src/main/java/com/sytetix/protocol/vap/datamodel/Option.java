package com.sytetix.protocol.vap.datamodel;

/**
 * One node of the option tree sent in an option_resp.
 */
public class Option extends VapDataType
{
}
