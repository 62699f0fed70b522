/*
 * Collects an asset's fields through setters and turns them into the JSON object the server
 * receives, with the barcodes as a JSON array.
 */
package com.solletia.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * An asset as the registration form sends it to the server.
 */
public class Asset {

    private String assetID;
    private String type;
    private String manufacturer;
    private String model;
    private String trustID;
    /**
     * Starts empty, so toJson always has a list to turn into an array; getBarcodes hands out this
     * list itself, so changes to it show up in the JSON.
     */
    private ArrayList<String> barcodes = new ArrayList<>();
    private int deviceFetchID;

    public void setAssetID(String assetID) {
        this.assetID = assetID;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setTrustID(String trustID) {
        this.trustID = trustID;
    }

    public ArrayList<String> getBarcodes() {
        return barcodes;
    }

    /**
     * Keeps a copy, so a later change to the caller's list does not change this asset.
     */
    public void setBarcodes(ArrayList<String> barcodes) {
        this.barcodes = new ArrayList<>(barcodes);
    }

    public int getDeviceFetchID() {
        return deviceFetchID;
    }

    public void setDeviceFetchID(int deviceFetchID) {
        this.deviceFetchID = deviceFetchID;
    }

    /**
     * A null assetID is sent as an empty string, while a null type, manufacturer, model or trustID
     * drops its key, because JSONObject.put removes the mapping for a null value; deviceFetchID is
     * sent as 0 until set.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("assetID", assetID == null ? "" : assetID).put("type", type)
                .put("manufacturer", manufacturer).put("model", model).put("trustID", trustID)
                .put("barcodes", new JSONArray(barcodes)).put("deviceFetchID", deviceFetchID);
    }
}
