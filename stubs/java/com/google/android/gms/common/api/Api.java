// Stand-in for Google Play services' com.google.android.gms.common.api.Api, because Play
// services can't be had here. It only names an API passed to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api {
}
