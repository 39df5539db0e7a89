/*
 * Holds one position as mutable fields (latitude, longitude, their _m counterparts and elevation),
 * each zero until its setter is called and read back unchanged by its getter.
 */
package com.jalderia.deviceloc1;

public class Pos_Element {
    /**
     * Fields are package-private, so other classes in this package can change them without the
     * setters.
     */
    double latitude = 0;
    double longitude= 0;
    /**
     * Nothing here derives latitude_m or longitude_m from latitude or longitude; each value is set
     * on its own.
     */
    double latitude_m = 0;
    double longitude_m = 0;
    double elevation=0;

    public void set_latitude(double latitude) {
        this.latitude = latitude;
    }

    public void set_longitude(double longitude) {
        this.longitude = longitude;
    }

    public void set_latitude_m(double latitude_m) { this.latitude_m = latitude_m; }

    public void set_longitude_m(double longitude_m) { this.longitude_m = longitude_m; }

    public void set_elevation(double elevation) {
        this.elevation = elevation;
    }

    public double get_latitude() {
        return this.latitude;
    }

    public double get_longitude() {
        return this.longitude;
    }

    public double get_latitude_m() { return this.latitude_m;}

    public double get_longitude_m() {return this.longitude_m;}

    public double get_elevation() {
        return this.elevation;
    }


}
