/*
 * Adds nothing of its own; every behaviour is inherited from EntryActivity.
 */
package com.ixmetro.salestob.app.wxapi;

public class WXEntryActivity extends EntryActivity {
}
