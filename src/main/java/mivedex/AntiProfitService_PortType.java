/*
 * Remote port for the one-string anti-profit call; failures surface as RemoteException.
 */
package mivedex;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface AntiProfitService_PortType extends Remote {
    public int antiProfit(String in0) throws RemoteException;
}
