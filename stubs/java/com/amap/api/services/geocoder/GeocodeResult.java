// Stand-in for the AMap search SDK (not available here): the result of a geocoding query (no
// caller reads it).
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
