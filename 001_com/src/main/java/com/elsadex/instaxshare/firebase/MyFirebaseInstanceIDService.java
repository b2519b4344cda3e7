/*
 * Empty FirebaseInstanceIdService subclass; all behaviour comes from the base class.
 */
package com.elsadex.instaxshare.firebase;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {}
