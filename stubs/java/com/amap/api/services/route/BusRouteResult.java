// Stand-in for the AMap search SDK (not available here): a bus route (never searched here).
package com.amap.api.services.route;

public class BusRouteResult {
}
