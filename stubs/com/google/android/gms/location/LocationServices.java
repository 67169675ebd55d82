// Stand-in for the Google Play services client: the location API, which the stand-in client only names.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api();
}
