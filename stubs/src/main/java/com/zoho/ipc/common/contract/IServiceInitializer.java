// Stand-in for the IPC framework that hosts the service; the real framework is not served by any registry.
package com.zoho.ipc.common.contract;

import com.zoho.ipc.common.executor.contract.IAsyncExecutor;

/**
 * A service that the host hands its executor and the client end before any request.
 */
public interface IServiceInitializer {
    void initialize(IAsyncExecutor executor, IRemoteService remoteService);
}
