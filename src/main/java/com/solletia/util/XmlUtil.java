/*
 * Turns two server payloads into app data. The JSON in a broadcast Intent becomes one
 * AssetRegistry. The registration form XML becomes lists of names for cascading choices, type then
 * manufacturer then model. The three list getters all go through names, which parses the whole XML
 * on every call and filters each match by its nearest type and manufacturer ancestors.
 */
package com.solletia.util;

import android.content.Intent;
import android.util.Log;

import com.solletia.model.AssetRegistry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the server's data fetch answers (message 128) and the registration form XML
 * (&lt;form&gt;&lt;type name&gt;&lt;manufacturer name&gt;&lt;model name/&gt;...).
 */
public class XmlUtil {

    private static final String TAG = "XmlUtil";

    /**
     * The "data" extra of an ASSET_DATA_RECEIVED broadcast as an AssetRegistry. Missing fields keep
     * the defaults; a missing or unreadable JSON gives error code 1, so callers show invalid_barcode.
     */
    public static AssetRegistry parseDataFetchResponse(Intent intent) {
        AssetRegistry asset = new AssetRegistry();
        // A null intent or a missing extra leaves json null, and that case goes through the same
        // catch as malformed JSON.
        String json = intent == null ? null : intent.getStringExtra("data");
        try {
            if (json == null) {
                throw new JSONException("no data");
            }
            // getJSONObject throws when the DataFetchResponse wrapper is missing or is not an
            // object, so that case also ends in error code 1.
            JSONObject o = new JSONObject(json).getJSONObject("DataFetchResponse");
            // optInt also accepts numbers sent as strings, so "7" gives 7. A value that isn't
            // numeric falls back to the current default, just as a missing one does.
            asset.setDeviceFetchID(o.optInt("deviceFetchID", asset.getDeviceFetchID()));
            asset.setErrorCode(o.optInt("errorCode", asset.getErrorCode()));
            asset.setResponseCode(o.optInt("responseCode", asset.getResponseCode()));
            asset.setAssetId(text(o, "assetID", asset.getAssetId()));
            asset.setAssetName(text(o, "assetName", asset.getAssetName()));
            asset.setTypeTitle(text(o, "type", asset.getTypeTitle()));
            asset.setManufacturerTitle(text(o, "manufacturer", asset.getManufacturerTitle()));
            asset.setModelTitle(text(o, "model", asset.getModelTitle()));
            asset.setEstateID(text(o, "estateID", asset.getEstateID()));
            JSONArray barcodes = o.optJSONArray("barcodes");
            if (barcodes != null) {
                ArrayList<String> list = new ArrayList<>();
                for (int i = 0; i < barcodes.length(); i++) {
                    // Null entries are skipped, and optString renders other values as text, so
                    // ["A", null, 5] becomes [A, 5].
                    if (!barcodes.isNull(i)) {
                        list.add(barcodes.optString(i));
                    }
                }
                asset.setBarcodes(list);
            }
        } catch (JSONException e) {
            Log.e(TAG, "bad data fetch response: " + json, e);
            // Fields read before the failure stay set. Only the error code is forced to 1, which
            // overrides any code already read from the JSON.
            asset.setErrorCode(1);
        }
        return asset;
    }

    /** Names of all types, in document order. */
    public static ArrayList<String> getAssetTypes(String xml) {
        return names(xml, "type", null, null);
    }

    /** Names of the manufacturers under the given type. */
    public static ArrayList<String> getManufacturersForType(String xml, String type) {
        return names(xml, "manufacturer", type, null);
    }

    /** Names of the models under the given type and manufacturer. */
    public static ArrayList<String> getModels(String xml, String type, String manufacturer) {
        return names(xml, "model", type, manufacturer);
    }

    /** A text field, or the fallback when it is missing or JSON null. */
    private static String text(JSONObject o, String key, String fallback) {
        // isNull is true both for an absent key and for a JSON null, so neither case becomes the
        // text "null".
        return o.isNull(key) ? fallback : o.optString(key, fallback);
    }

    /**
     * The name attributes of the given tag, in document order. A non-null type or manufacturer
     * keeps only elements under the type or manufacturer of that name. Empty on an empty or bad XML.
     */
    private static ArrayList<String> names(String xml, String tag, String type, String manufacturer) {
        ArrayList<String> result = new ArrayList<>();
        if (xml == null || xml.trim().isEmpty()) {
            return result;
        }
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)))
                    .getElementsByTagName(tag);
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                // A model under manufacturer M under type T passes getModels(xml, T, M): walking
                // up from the model finds manufacturer M, then type T.
                if (hasAncestor(element, "type", type) && hasAncestor(element, "manufacturer", manufacturer)) {
                    result.add(element.getAttribute("name"));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "bad form xml", e);
            // Cleared so that any failure gives an empty list, never a partial one.
            result.clear();
        }
        return result;
    }

    /** True when name is null, or an ancestor element of that tag carries that name. */
    private static boolean hasAncestor(Element element, String tag, String name) {
        if (name == null) {
            return true;
        }
        // The walk stops at the document node, which is not an Element. The first ancestor with
        // the tag decides, so a higher ancestor with the same tag is never checked.
        for (Node n = element.getParentNode(); n instanceof Element; n = n.getParentNode()) {
            if (tag.equals(((Element) n).getTagName())) {
                return name.equals(((Element) n).getAttribute("name"));
            }
        }
        return false;
    }
}
