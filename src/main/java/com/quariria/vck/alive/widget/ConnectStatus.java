/*
 * Link state of a vehicle: unconnected, connecting, connected, disconnecting or unknown.
 */
package com.quariria.vck.alive.widget;

/**
 * @desc 车辆连接状态
 */
public enum ConnectStatus {
  UN_CONNECTED,
  CONNECT_ING,
  CONNECTED,
  DIS_CONNECT_ING,
  UNKNOWN
}
