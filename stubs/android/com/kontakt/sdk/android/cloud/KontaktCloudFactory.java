// Stand-in for the Kontakt beacon SDK, which no registry serves.
package com.kontakt.sdk.android.cloud;

/** Stands in for the Kontakt SDK's factory of the stand-in {@link KontaktCloud}. */
public class KontaktCloudFactory {

    public static KontaktCloud create() {
        return new KontaktCloud();
    }
}
