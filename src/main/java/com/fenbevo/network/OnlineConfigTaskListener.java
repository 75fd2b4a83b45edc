/*
 * Lets OnlineConfigTask get a Context and receive the config response.
 */
package com.fenbevo.network;

import android.content.Context;

public interface OnlineConfigTaskListener {

    public void onFetchOnlineConfig(String result);

    public Context getContext();
}
