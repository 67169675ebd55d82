// Stand-in for the Google Play services client: an API that a GoogleApiClient asks for.
package com.google.android.gms.common.api;

public final class Api {
}
