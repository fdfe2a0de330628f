// Stand-in for the IPC framework that hosts the service; the real framework is not served by any registry.
package com.zoho.ipc.common.executor.contract;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.eclipse.lsp4j.jsonrpc.CancelChecker;

public interface IAsyncExecutor {
    <R> CompletableFuture<R> computeAsync(Function<CancelChecker, R> code);
}
