// Stand-in for the Kontakt beacon SDK, which no registry serves.
package com.kontakt.sdk.android.cloud.response;

/** Stands in for the Kontakt SDK's cloud error (only used as a type). */
public class CloudError {
}
