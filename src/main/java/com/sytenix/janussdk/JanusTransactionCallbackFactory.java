/*
 * Builds the transaction callback object for a request, choosing the class from the
 * TransactionType and the overload from the callback interface passed in. Each overload handles
 * only the types that fit its arguments. Any other type falls through to null, so callers must
 * pass a matching pair and check the result.
 */
package com.sytenix.janussdk;

import com.sytenix.janussdk.plugin.IJanusPluginCallbacks;
import com.sytenix.janussdk.transaction.IPluginHandleSendMessageCallbacks;
import com.sytenix.janussdk.transaction.JanusAttachPluginTransaction;
import com.sytenix.janussdk.transaction.JanusCreateSessionTransaction;
import com.sytenix.janussdk.transaction.JanusSendPluginMessageTransaction;
import com.sytenix.janussdk.transaction.JanusServerMessageTransaction;

class JanusTransactionCallbackFactory {

    /**
     * Only create is handled here; attach or server through this overload returns null because no
     * plugin or callbacks are supplied.
     */
    public static ITransactionCallbacks createNewTransactionCallback(JanusServer janusClient, TransactionType type) {
        switch(type) {
            case create:
                return new JanusCreateSessionTransaction(janusClient);

        }

        return null;
    }

    /**
     * Example: type server with a plugin and IJanusPluginCallbacks gives a
     * JanusServerMessageTransaction bound to the client, while plugin_handle_message here returns
     * null.
     */
    public static ITransactionCallbacks createNewTransactionCallback(JanusServer janusClient, TransactionType type, JanusSupportedPluginPackages plugin, IJanusPluginCallbacks callbacks) {
        switch(type) {
            case create:
                return new JanusCreateSessionTransaction(janusClient);
            case attach:
                return new JanusAttachPluginTransaction(janusClient, plugin, callbacks);
            case server:
                return new JanusServerMessageTransaction(janusClient, plugin, callbacks);
        }

        return null;
    }

    public static ITransactionCallbacks createNewTransactionCallback(JanusServer janusClient, TransactionType type, JanusSupportedPluginPackages plugin, IPluginHandleSendMessageCallbacks callbacks) {
        switch(type) {
            case plugin_handle_message:
                // The client is not passed on; the transaction keeps only the plugin and the
                // callbacks.
                return new JanusSendPluginMessageTransaction(plugin, callbacks);

        }

        return null;
    }

    public static ITransactionCallbacks createNewTransactionCallback(JanusServer janusClient, TransactionType type, JanusSupportedPluginPackages plugin, IPluginHandleWebRTCCallbacks callbacks) {
        switch(type) {
            case plugin_handle_webrtc_message:
                return new JanusWebRtcTransaction(plugin, callbacks);
        }

        return null;
    }

}
