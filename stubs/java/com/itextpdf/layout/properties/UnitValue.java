/* Stand-in for iText 7 (AGPL, not used here): only the members this client calls, handing the work on to OpenPDF. */
package com.itextpdf.layout.properties;

public class UnitValue {
    private final float value;

    private UnitValue(float value) {
        this.value = value;
    }

    public static UnitValue createPercentValue(float percent) {
        return new UnitValue(percent);
    }

    public static UnitValue[] createPercentArray(float[] widths) {
        UnitValue[] values = new UnitValue[widths.length];
        for (int i = 0; i < widths.length; i++) {
            values[i] = new UnitValue(widths[i]);
        }
        return values;
    }

    public float getValue() {
        return value;
    }
}
