package com.meldevel.httpservice.soap.client.services;

/**
 * Client-side interface with the same int antiProfit(String) shape as AntiProfitService_PortType.
 */
public interface AntiProfitService {
  //gọi đến service soap để anti profit 1 số điện thoại
  public  int antiProfit(String msisdn);
}
