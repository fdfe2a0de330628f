// Stand-in for the IPC framework that hosts the service; the real framework is not served by any registry.
package com.zoho.ipc.common.contract;

/**
 * The client end of the JSON-RPC connection.
 */
public interface IRemoteService {
}
