/*
 * JAX-RPC service that gives the vasgate endpoint address and port stubs bound to that default
 * address or to a caller-given URL.
 */
package mivedex;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface VasgateServiceService extends Service {
    public String getVasgateServiceAddress();

    public VasgateService_PortType getVasgateService() throws ServiceException;

    public VasgateService_PortType getVasgateService(URL portAddress) throws ServiceException;
}
