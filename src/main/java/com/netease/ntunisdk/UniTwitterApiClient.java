/*
 * Typed access to four Twitter API service interfaces for one session, each obtained through the
 * base client's getService.
 */
package com.netease.ntunisdk;

import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Bound to the given session, so every service call is made as that user.
 */
class UniTwitterApiClient extends TwitterApiClient {
    UniTwitterApiClient(TwitterSession session) { super(session); }

    FollowersService getFollowersService(){
        return getService(FollowersService.class);
    }

    FriendsService getFriendsService(){
        return getService(FriendsService.class);
    }

    StatusesPlusServices getStatusesPlusServices(){
        return getService(StatusesPlusServices.class);
    }

    UsersService getUsersService(){
        return getService(UsersService.class);
    }
}
