/*
 * Immutable map point: a latitude, a longitude and a title set once in the constructor.
 */
package com.ixtebex.module;

//地图上标注的代办商坐标点
public class CoordinatePoint {
	private final double lat;
	private final double lon;
	private final String title;

	public CoordinatePoint(double lat, double lon, String title) {
		this.lat = lat;
		this.lon = lon;
		this.title = title;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public String getTitle() {
		return title;
	}
}
