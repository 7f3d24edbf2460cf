// Stand-in for Firebase's com.google.firebase.iid.InstanceIdResult, because Google's servers
// can't be reached here. It holds the token made by the FirebaseInstanceId stand-in.
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String token;

    public InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
