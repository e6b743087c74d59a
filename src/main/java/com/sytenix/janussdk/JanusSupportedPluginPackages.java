package com.sytenix.janussdk;

// The gateway plugins this client attaches; toString gives the plugin's name
public enum JanusSupportedPluginPackages {
    JANUS_SIP("janus.plugin.sip");

    private final String data;

    JanusSupportedPluginPackages(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return data;
    }
}
