/*
 * Stand-in for com.google.firebase.iid.InstanceIdResult (Firebase Instance ID SDK). The real SDK
 * needs Google Play services and Firebase's servers, which this build and its tests don't have;
 * only the members the app calls are kept.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
