// Stand-in for the Kontakt beacon SDK, which no registry serves.
package com.kontakt.sdk.android.cloud.response;

/** Stands in for the Kontakt SDK's cloud request callback. */
public interface CloudCallback<T> {

    void onSuccess(T response, CloudHeaders headers);

    void onError(CloudError error);
}
