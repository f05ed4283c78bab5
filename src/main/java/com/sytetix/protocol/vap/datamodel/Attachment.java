/*
 * Describes an attached file by content type, URL and an optional metadata URL. A URL marked
 * absolute is rebuilt through UrlUtil.buildUrlWithHost from the static hostName, port and isSecure
 * shared by every instance. Those values must therefore be set before constructing, and a stored
 * URL does not follow later changes to them. Printouts show the content type but replace the URL
 * with a redacted marker.
 */
package com.sytetix.protocol.vap.datamodel;

import com.sytetix.protocol.util.UrlUtil;

public class Attachment extends VapDataType {
  public static final String JPEG_CONTENT_TYPE = "image/jpeg";
  public static final String PNG_CONTENT_TYPE = "image/png";
  public static final String INVALID_CONTENT_TYPE = "";
  private String content_type;
  private String url;
  private String metaurl;

  /**
   * This is shared process-wide state, read at each absolute URL build; port starts at 0 and
   * hostName at null until they are assigned.
   */
  public static String hostName;
  public static int port;
  public static boolean isSecure = true;

  public Attachment(String contentType, String url, String metaurl, boolean absolute){
    this.content_type = contentType;
    setUrl(url, absolute);
    setMetadataUrl(metaurl, absolute);
  }

  /**
   * Leaves metaurl null, so the printout omits the metaurl line.
   */
  public Attachment(String contentType, String url, boolean absolute){
    this.content_type = contentType;
    setUrl(url, absolute);
  }

  /**
   * URLs given without an absolute flag are treated as absolute and go through the host builder.
   */
  public Attachment(String contentType, String url, String metaurl){
    this(contentType, url, metaurl, true);
  }

  public Attachment(String contentType, String url){
    this(contentType, url, null);
  }

  public Attachment(String contentType){
    this(contentType, null, null);
  }

  @Override
  protected void appendFieldsToString(StringBuffer buffer) {
    super.appendFieldsToString(buffer);

    buffer.append("  content_type: ");
    buffer.append(this.content_type);
    buffer.append("\n");
    buffer.append("  url: ");
    //The URL is redacted in printouts.
    buffer.append("[redacted]");
    buffer.append("\n");
    if (metaurl != null) {
      buffer.append("  metaurl: ");
      buffer.append(this.metaurl);
      buffer.append("\n");
    }
  }

  public String getContentType(){
    return this.content_type;
  }

  public void setContentType(String contentType) {
    this.content_type = contentType;
  }

  public String getUrl() {
    return this.url;
  }

  public void setUrl(String url, boolean absolute) {
    if (absolute) {
      this.url = UrlUtil.buildUrlWithHost(url, hostName, port, isSecure);
    } else {
      this.url = url;
    }
  }

  public String getMetaUrl(){
    return this.metaurl;
  }

  public void setMetadataUrl(String metaurl, boolean absolute) {
    if (absolute) {
      this.metaurl = UrlUtil.buildUrlWithHost(metaurl, hostName, port, isSecure);
    } else {
      this.metaurl = metaurl;
    }
  }

  /**
   * An exact, case-sensitive match against only the JPEG and PNG constants.
   */
  public static boolean isImageContentType(String contentType){
    return (contentType.equals(Attachment.JPEG_CONTENT_TYPE)
            || contentType.equals(Attachment.PNG_CONTENT_TYPE));
  }

  public static boolean isSecure() {
    return isSecure;
  }

  public static void setIsSecure(boolean secure) {
    isSecure = secure;
  }
}
