/*
 * Holds one monitored region: its identifier, centre, radius, the transition kind to watch and an
 * action string that is sent back to listeners. Gson stores and restores these objects, and
 * equality uses the identifier alone.
 */
package de.renvovan.geofencenotification;

import java.io.Serializable;

public class Geotification implements Serializable {

    private String identifier;
    private Double lat;
    private Double lng;
    private Float radius;
    private Integer eventType;
    private String action;

    public Geotification(String identifier, Double lat, Double lng, Integer radius, Integer eventType, String action) {
        this.identifier = identifier;
        this.lat = lat;
        this.lng = lng;
        // The integer radius is kept as a Float, the type geofence regions take, e.g. 150 becomes
        // 150.0f.
        this.radius = Float.valueOf(radius);
        this.eventType = eventType;
        this.action = action;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    public Float getRadius() {
        return radius;
    }

    public Integer getEventType() {
        return eventType;
    }

    public String getAction() {
        return action;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        Geotification that = (Geotification) o;
        // Only the identifier counts, so two entries with the same id but different coordinates
        // are equal.
        return this.getIdentifier().equals(that.getIdentifier());
    }
}
