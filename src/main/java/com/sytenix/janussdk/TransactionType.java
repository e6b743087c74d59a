package com.sytenix.janussdk;

// The type of transaction
public enum TransactionType {
    create,
    attach,
    server,
    message,
    trickle,
    plugin_handle_message,
    plugin_handle_webrtc_message
}
