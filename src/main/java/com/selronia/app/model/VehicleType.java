package com.selronia.app.model;

/**
 * A vehicle type: its id (the index in vehicle_types) and its description.
 */
public class VehicleType {
    private int typeId;
    private String description;

    public VehicleType(int typeId, String description) {
        this.typeId = typeId;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public int getTypeId() {
        return typeId;
    }
}
