/*
 * Callback for code that needs to know when User logs in or out; User passes itself so the
 * listener can read the new state.
 */
package com.evsanex.user;

public interface UserStateListener {

    void onUserStateChanged(User user);
}
