/*
 * Checks XmlUtil's two jobs: turning a data fetch broadcast Intent into an AssetRegistry, and
 * reading type, manufacturer and model lists from the form XML. The parse helper builds the
 * broadcast with an optional data extra, and the form tests all use one fixed XML string.
 */
package com.solletia.util;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.solletia.model.AssetRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/**
 * XmlUtil's rules: reading a data fetch answer, and the form XML's lists filtered by type and
 * manufacturer.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlUtilTest {

    /**
     * Acme appears under both types, so lists must be filtered by type and not only by
     * manufacturer name.
     */
    private static final String FORM = "<form><type name=\"Infusion Pump\"><manufacturer name=\"Acme\">"
            + "<model name=\"P100\"/><model name=\"P200\"/></manufacturer><manufacturer name=\"MedFlow\">"
            + "<model name=\"MF-3\"/></manufacturer></type><type name=\"Defibrillator\">"
            + "<manufacturer name=\"Acme\"><model name=\"AED-5\"/></manufacturer></type></form>";

    private static AssetRegistry parse(String data) {
        Intent intent = new Intent("com.solletia.ASSET_DATA_RECEIVED");
        // With null the data extra is left out entirely, which is the no-answer case.
        if (data != null) {
            intent.putExtra("data", data);
        }
        return XmlUtil.parseDataFetchResponse(intent);
    }

    @Test
    public void dataFetchAnswers() {
        AssetRegistry asset = parse("{\"DataFetchResponse\": {\"deviceFetchID\": 7, \"errorCode\": 0, "
                + "\"responseCode\": 1, \"assetID\": \"1\", \"assetName\": \"Infusion Pump TR-1\", \"type\": "
                + "\"Infusion Pump\", \"manufacturer\": \"Acme\", \"model\": \"P100\", \"estateID\": \"TR-1\", "
                + "\"barcodes\": [\"A-1\", null, \"B-2\"], \"data\": \"\"}}");
        // The null barcode is dropped and the rest are joined with a comma and a space.
        assertEquals("fetch 7 error 0 response 1 asset 1 Infusion Pump TR-1 Infusion Pump/Acme/P100 trust TR-1"
                + " barcodes A-1, B-2", asset.toString());
        // JSON null and missing fields keep their empty defaults
        AssetRegistry sparse = parse("{\"DataFetchResponse\": {\"deviceFetchID\": 8, \"assetName\": null}}");
        assertEquals(8, sparse.getDeviceFetchID());
        assertEquals("", sparse.getAssetName());
        assertEquals(0, sparse.getErrorCode());
        // no answer, not JSON, or no DataFetchResponse: an error, so the screens show invalid_barcode
        assertEquals(1, parse(null).getErrorCode());
        assertEquals(1, parse("<form/>").getErrorCode());
        assertEquals(1, parse("{\"other\": {}}").getErrorCode());
    }

    @Test
    public void formListsFollowTypeAndManufacturer() {
        assertEquals(Arrays.asList("Infusion Pump", "Defibrillator"), XmlUtil.getAssetTypes(FORM));
        assertEquals(Arrays.asList("Acme", "MedFlow"), XmlUtil.getManufacturersForType(FORM, "Infusion Pump"));
        assertEquals(Arrays.asList("Acme"), XmlUtil.getManufacturersForType(FORM, "Defibrillator"));
        assertEquals(Arrays.asList("P100", "P200"), XmlUtil.getModels(FORM, "Infusion Pump", "Acme"));
        assertEquals(Arrays.asList("AED-5"), XmlUtil.getModels(FORM, "Defibrillator", "Acme"));
        // Defibrillator has only Acme, so asking for MedFlow under it gives an empty list.
        assertEquals(Collections.emptyList(), XmlUtil.getModels(FORM, "Defibrillator", "MedFlow"));
        assertEquals(Collections.emptyList(), XmlUtil.getManufacturersForType(FORM, "Bed"));
        assertEquals(Collections.emptyList(), XmlUtil.getAssetTypes(""));
        // Empty or cut-off XML gives an empty list rather than an exception.
        assertEquals(Collections.emptyList(), XmlUtil.getAssetTypes("<form><type name="));
    }
}
