package com.meldevel.httpservice.soap.client.services;

/**
 * Client-side interface with the same int vasgate(String, String) shape as
 * VasgateService_PortType.
 */
public interface VasgateService {
  //gọi đến service soap để vasgate gói cước
  public  int vasgate(String msisdn, String packageCode);
}
