// Stand-in for the IPC framework that hosts the service; the real framework is not served by any registry.
package com.zoho.ipc.common.executor;

import com.zoho.ipc.common.executor.contract.IAsyncExecutor;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.eclipse.lsp4j.jsonrpc.CancelChecker;
import org.eclipse.lsp4j.jsonrpc.CompletableFutures;

/**
 * Runs requests one at a time, in the order they arrive. close() waits for the queued ones.
 */
public class SequentialAsyncExecutor implements IAsyncExecutor, AutoCloseable {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public <R> CompletableFuture<R> computeAsync(Function<CancelChecker, R> code) {
        return CompletableFutures.computeAsync(executor, code);
    }

    @Override
    public void close() {
        executor.close();
    }
}
