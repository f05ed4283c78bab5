/*
 * Holds an app name, app version and library version as plain strings and prints them as three
 * labeled lines after the superclass fields; the richer constructor composes both version strings
 * from their parts.
 */
package com.sytetix.protocol.vap.datamodel;

import com.sytetix.protocol.client.Configuration;

public class AppInfo extends VapDataType {
  private String app_name;
  private String app_version;
  private String libvoalte_version;

  public AppInfo(String appName, String appVersion, String libSytetixVersion) {
    app_name = appName;
    app_version = appVersion;
    libvoalte_version = libSytetixVersion;
  }

  public AppInfo(String appName, String appVersion) {
    this(appName, appVersion, Configuration.libVersion);
  }

  /**
   * Parameters arrive as build, commit hash, API version; the helper call reorders them into its
   * own version, build, API, commit order.
   */
  public AppInfo(String appName, String appVersion, String libSytetixVersion,
                 String appBuild, String libSytetixBuild, String libSytetixCommitHash, String libSytetixApiVersion) {
    app_name = appName;
    buildAppVersion(appVersion, appBuild);
    buildLibSytetixVersion(libSytetixVersion, libSytetixBuild, libSytetixApiVersion, libSytetixCommitHash);
  }

  /**
   * Example: "2.1" and "45" give "2.1 45"; a null part becomes the text "null" through string
   * concatenation.
   */
  private void buildAppVersion(String appVersion, String appBuild) {
    app_version = appVersion + " " + appBuild;
  }

  /**
   * Example: version "3.0", build "12", API "7", commit "ab12" give "3.0 API 7 build 12 commit
   * ab12".
   */
  private void buildLibSytetixVersion(String libSytetixVersion, String libSytetixBuild, String libSytetixApiVersion, String libSytetixCommitHash) {
    //format: <version> API <api version> build <build> commit <commit hash>
    libvoalte_version = libSytetixVersion + " API " + libSytetixApiVersion
        + " build " + libSytetixBuild + " commit " + libSytetixCommitHash;
  }

  protected void appendFieldsToString(StringBuffer buffer) {
    super.appendFieldsToString(buffer);

    buffer.append("  app_name: ");
    buffer.append(app_name);
    buffer.append("\n");
    buffer.append("  app_version: ");
    buffer.append(app_version);
    buffer.append("\n");
    buffer.append("  libvoalte_version: ");
    buffer.append(libvoalte_version);
    buffer.append("\n");
  }

}
