/*
 * JAX-RPC service that gives the anti-profit endpoint address and port stubs bound to that default
 * address or to a caller-given URL.
 */
package mivedex;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface AntiProfitServiceService extends Service {
    public String getAntiProfitServiceAddress();

    public AntiProfitService_PortType getAntiProfitService() throws ServiceException;

    public AntiProfitService_PortType getAntiProfitService(URL portAddress) throws ServiceException;
}
