package com.kontakt.sdk.android.common.profile;

/** Stands in for the Kontakt SDK's iBeacon region (only used as a type). */
public interface IBeaconRegion {
}
