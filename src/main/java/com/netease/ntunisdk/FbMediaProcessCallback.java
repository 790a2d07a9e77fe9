package com.netease.ntunisdk;

import com.netease.ntunisdk.base.ShareInfo;

/**
 * Told when a media task (download or save) has finished, with the share info that now points at
 * the local file.
 */
interface FbMediaProcessCallback {
    void done(boolean success, ShareInfo shareInfo);
}
