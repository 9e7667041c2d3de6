/*
 * Integer status codes from 0 (IDLE) to 8 (INSTALL_UPDATE), each value used exactly once.
 */
package com.jalvelio.agentservice;

public interface ServiceConstants
{
  int INSTALL_UPDATE=8;
  int IDLE_WARNINGS=7;
  int IDLE_ERRORS=6;
  int IDLE_FAIL=5;
  int UPDATE_CACHE=4;
  int TRANSFERRING=3;
  int CREATING_BACKUP=2;
  int COLLECTING=1;
  int IDLE=0;
}
