// Stand-in for Google Play services' Api (play-services-base is served, but Google sign-in is a
// sign-in service and gets a plain stand-in): names an API that a GoogleApiClient uses.
package com.google.android.gms.common.api;

public class Api<O> {
}
