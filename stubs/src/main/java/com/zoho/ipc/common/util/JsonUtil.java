// Stand-in for the IPC framework that hosts the service; the real framework is not served by any registry.
package com.zoho.ipc.common.util;

import java.util.Collections;

import com.google.gson.Gson;

import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler;

/**
 * Reads JSON with the same Gson that reads JSON-RPC parameters.
 */
public final class JsonUtil {
    private static final Gson GSON = new MessageJsonHandler(Collections.emptyMap()).getGson();

    private JsonUtil() {
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
