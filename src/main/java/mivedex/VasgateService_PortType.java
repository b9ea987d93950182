/*
 * Remote port for the two-string vasgate call; failures surface as RemoteException.
 */
package mivedex;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface VasgateService_PortType extends Remote {
    public int vasgate(String in0, String in1) throws RemoteException;
}
