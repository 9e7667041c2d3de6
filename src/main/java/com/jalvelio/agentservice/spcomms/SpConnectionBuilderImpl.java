/*
 * Builder that collects request type, logger, progress, callback and statistics into a copy of a
 * default SpConnectionProperties and turns them into a connection. build first creates the request
 * from the request type, then obtains a connection from the factory and copies the account
 * settings and each collected value onto it. The same properties copy is reused across build
 * calls, so values set once carry into later connections.
 */
package com.jalvelio.agentservice.spcomms;

import com.jalvelio.agentframework.backup.BackupStats;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.spcomms.LbpRequest;
import com.jalvelio.agentframework.spcomms.SpConnectionFactory;
import com.jalvelio.agentframework.spcomms.SpConnectionI;
import com.jalvelio.agentframework.spcomms.SpTransferListener;
import com.jalvelio.agentservice.spcomms.backup.BackupRequest;
import com.jalvelio.util.stream.Progress;

import java.util.Properties;

public class SpConnectionBuilderImpl implements SpConnectionBuilder {

  private final SpConnectionFactory spCommsProtocolFactory;
  private final Properties accountSettings;
  private final SpConnectionProperties defaultProperties;
  /**
   * Only this copy is changed by the setters; defaultProperties itself is left as given.
   */
  private SpConnectionProperties currentProperties;

  public SpConnectionBuilderImpl(SpConnectionFactory spCommsProtocolFactory, Properties accountSettings) {
    this(spCommsProtocolFactory, accountSettings, new SpConnectionPropertiesImpl());
  }

  public SpConnectionBuilderImpl(SpConnectionFactory spCommsProtocolFactory, Properties accountSettings, SpConnectionProperties defaultProperties) {
    this.spCommsProtocolFactory = spCommsProtocolFactory;
    this.accountSettings = accountSettings;
    this.defaultProperties = defaultProperties;
    // Taken once at construction, so later changes to the default object do not reach this
    // builder.
    this.currentProperties = defaultProperties.copy();
  }

  @Override
  public void setRequestType(SpRequestType type) {
    this.currentProperties.setRequestType(type);
  }

  @Override
  public void setLogger(Logger logger) {
    this.currentProperties.setLogger(logger);
  }

  @Override
  public void setShowProgress(boolean showProgress) {
    this.currentProperties.setShowProgress(showProgress);
  }

  @Override
  public void setClientCallback(SpTransferListener clientCallback) {
    this.currentProperties.setSpTransferListener(clientCallback);
  }

  @Override
  public void setTotalProgress(Progress totalProgress) {
    this.currentProperties.setTotalProgress(totalProgress);
  }

  @Override
  public void setCurrentProgress(Progress currentProgress) {
    this.currentProperties.setCurrentProgress(currentProgress);
  }

  @Override
  public void setStatistics(BackupStats statistics) {
    this.currentProperties.setStatistics(statistics);
  }

  @Override
  public SpConnectionI build() throws InstantiationException, IllegalAccessException {

    // The request is created first, so an Unknown type throws before any connection is obtained
    // from the factory.
    LbpRequest request = createRequest();

    SpConnectionI bc = spCommsProtocolFactory.getConnection();
    bc.setConnectionProperties(accountSettings);
    bc.setLogger(currentProperties.getLogger());
    bc.setCallback(currentProperties.getSpTransferListener());
    bc.setShowProgress(currentProperties.isShowProgress());
    bc.setProgress(currentProperties.getTotalProgress());
    bc.setPartProgress(currentProperties.getCurrentProgress());
    // No setter here changes this flag, so it always comes from the copied defaults.
    bc.setRetrieveNewVersion(currentProperties.isRetrieveNewVersion());
    bc.setRequest(request);

    return bc;
  }

  private LbpRequest createRequest() {

    LbpRequest request = null;
    // Only Backup builds a request, using the collected statistics; every other known type leaves
    // the request null, and a null type makes the enum switch throw NullPointerException.
    switch (currentProperties.getRequestType()) {

      case Unknown:
        throw new IllegalArgumentException("unknown request type");
      case Backup:
        request = new BackupRequest(currentProperties.getStatistics());
        break;
      default:
        break;
    }

    return request;
  }

}
