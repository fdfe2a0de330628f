package com.zoho.trident.windows.lucene;

import com.zoho.ipc.common.contract.IRemoteService;
import com.zoho.ipc.common.executor.SequentialAsyncExecutor;

import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.lsp4j.jsonrpc.Launcher;

public class Main {
    public static void main(String[] args) throws Exception {
        // Serves JSON-RPC on stdin and stdout until stdin ends, then exits with status zero.
        serve(System.in, System.out);
        System.exit(0);
    }

    /**
     * Joins a LuceneSearchService to the client on these streams, as the hosting framework does.
     * Returns once the input has ended and every request received has been answered.
     */
    public static void serve(InputStream in, OutputStream out) throws Exception {
        LuceneSearchService service = new LuceneSearchService();
        try (SequentialAsyncExecutor executor = new SequentialAsyncExecutor()) {
            Launcher<IRemoteService> launcher = new Launcher.Builder<IRemoteService>()
                    .setLocalService(service)
                    .setRemoteInterface(IRemoteService.class)
                    .setInput(in)
                    .setOutput(out)
                    .create();
            service.initialize(executor, launcher.getRemoteProxy());
            launcher.startListening().get();
        }
    }
}
