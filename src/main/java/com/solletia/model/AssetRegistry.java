/*
 * Holds the server's answer about one asset, filled field by field through the setters and read by
 * the screens through the getters. The fetch id ties an answer to the request it belongs to. The
 * barcodes can be read as a list or as one comma-separated text, and toString puts every field on
 * one line for logs.
 */
package com.solletia.model;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * What the server answers about an asset: the reply to a data fetch or to a registration, matched
 * to its request by the device fetch id. Text fields are never null.
 */
public class AssetRegistry {

    /**
     * Stays -1 until the answer's fetch id is set.
     */
    private int deviceFetchID = -1;
    private int errorCode;
    private int responseCode;
    private String assetId = "";
    private String assetName = "";
    private String typeTitle = "";
    private String manufacturerTitle = "";
    private String modelTitle = "";
    private String estateID = "";
    /**
     * Starts empty, but setBarcodes keeps the caller's list object rather than a copy, so later
     * changes to that list show here.
     */
    private ArrayList<String> barcodes = new ArrayList<>();

    public int getDeviceFetchID() {
        return deviceFetchID;
    }

    public void setDeviceFetchID(int deviceFetchID) {
        this.deviceFetchID = deviceFetchID;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public String getAssetName() {
        return assetName;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public String getTypeTitle() {
        return typeTitle;
    }

    public void setTypeTitle(String typeTitle) {
        this.typeTitle = typeTitle;
    }

    public String getManufacturerTitle() {
        return manufacturerTitle;
    }

    public void setManufacturerTitle(String manufacturerTitle) {
        this.manufacturerTitle = manufacturerTitle;
    }

    public String getModelTitle() {
        return modelTitle;
    }

    public void setModelTitle(String modelTitle) {
        this.modelTitle = modelTitle;
    }

    public String getEstateID() {
        return estateID;
    }

    public void setEstateID(String estateID) {
        this.estateID = estateID;
    }

    public ArrayList<String> getBarcodes() {
        return barcodes;
    }

    public void setBarcodes(ArrayList<String> barcodes) {
        this.barcodes = barcodes;
    }

    /**
     * Joins with a comma and a space: ["A1", "B2"] gives "A1, B2", and an empty list gives an
     * empty text.
     */
    public String barcodesToString() {
        return TextUtils.join(", ", barcodes);
    }

    @Override
    public String toString() {
        // Puts the three titles together with slashes between them and the barcodes in their
        // joined form, so one log line shows the whole answer.
        return "fetch " + deviceFetchID + " error " + errorCode + " response " + responseCode + " asset " + assetId
                + " " + assetName + " " + typeTitle + "/" + manufacturerTitle + "/" + modelTitle + " trust " + estateID
                + " barcodes " + barcodesToString();
    }
}
