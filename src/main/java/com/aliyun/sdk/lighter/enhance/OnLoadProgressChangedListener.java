package com.aliyun.sdk.lighter.enhance;

/**
 * The listener the router hands to BHAPreloadProgressDialog.open.
 */
public interface OnLoadProgressChangedListener extends OnLoadCompleteListener {
}
