/*
 * Declares no members, so all behaviour comes from EntryActivity unchanged.
 */
package com.ixmetro.salestob.app.wxapi;

public class WXPayEntryActivity extends com.ixmetro.salestob.app.wxapi.EntryActivity {
}
