/*
 * Stand-in for org.altbeacon.beacon.Identifier of the AltBeacon android-beacon-library (not served):
 * a beacon identifier (a UUID, or a number such as major/minor), with only the members this project calls.
 */
package org.altbeacon.beacon;

import java.util.UUID;

public class Identifier {

    private final String value;

    private Identifier(String value) {
        this.value = value;
    }

    /**
     * @param text a UUID ("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6") or a decimal number
     */
    public static Identifier parse(String text) {
        if (text == null) {
            throw new NullPointerException("Identifier string cannot be null");
        }
        if (text.matches("\\d+")) {
            return new Identifier(text);
        }
        // Hex text such as 0x1234 throws here from UUID.fromString, while the library's parse
        // accepts hex identifiers.
        return new Identifier(UUID.fromString(text).toString());
    }

    public String toUuidString() {
        return UUID.fromString(value).toString();
    }

    public int toInt() {
        return Integer.parseInt(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier && ((Identifier) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
