// Stand-in for Firebase Performance's URL connection wrapper (Google's service, not reachable
// here): nothing is measured, so the connection is handed back as given.
package com.google.firebase.perf.network;

public final class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object urlConnection) {
        return urlConnection;
    }
}
