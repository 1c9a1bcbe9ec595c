// Stand-in for the Kontakt beacon SDK, which no registry serves.
package com.kontakt.sdk.android.common.profile;

/** Stands in for the Kontakt SDK's iBeacon region (only used as a type). */
public interface IBeaconRegion {
}
