// Stand-in for the AMap SDK (com.amap.api.services.route): bus route result, a type for OnRouteSearchListener only.
package com.amap.api.services.route;

public class BusRouteResult {
}
