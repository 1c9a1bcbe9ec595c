/*
 * Obtains the CameraX ProcessCameraProvider asynchronously and exposes it as LiveData tied to the
 * application, so observers get the provider once it is ready.
 */
package com.obvaza.adminv2.facedetectornew;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

/** Hands out the CameraX camera provider once it is ready. */
public final class CameraViewModel extends AndroidViewModel {
    private static final String TAG = "CameraViewModel";
    private MutableLiveData<ProcessCameraProvider> cameraProviderLiveData;

    public CameraViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<ProcessCameraProvider> getProcessCameraProvider() {
        // Created on the first call only; later calls return the same LiveData, so the provider is
        // requested once per ViewModel.
        if (cameraProviderLiveData == null) {
            cameraProviderLiveData = new MutableLiveData<>();
            ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(getApplication());
            // The listener runs on the main executor, which setValue requires.
            future.addListener(() -> {
                try {
                    cameraProviderLiveData.setValue(future.get());
                } catch (ExecutionException | InterruptedException e) {
                    // On failure the error is only logged, and the LiveData never gets a value, so
                    // observers are not called.
                    Log.e(TAG, "Unhandled exception", e);
                }
            }, ContextCompat.getMainExecutor(getApplication()));
        }
        return cameraProviderLiveData;
    }
}
