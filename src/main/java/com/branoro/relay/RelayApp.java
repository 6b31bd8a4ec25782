/*
 * Creates one RelayApi, RelayRepository and RelayFiles per process at startup and exposes them
 * through accessors.
 */
package com.branoro.relay;

import android.app.Application;

import com.bumptech.glide.Glide;

import java.io.InputStream;

public class RelayApp extends Application {
    private RelayApi api;
    private RelayFiles files;
    private RelayRepository repository;

    RelayApi transport() {
        return api;
    }

    public RelayFiles files() {
        return files;
    }

    public RelayRepository repository() {
        return repository;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The Glide loader for RelayImage is registered first, and api.history is set before
        // repository and files receive the api.
        Glide.get(this).getRegistry().prepend(RelayImage.class, InputStream.class, new RelayImage.Factory());
        api = new RelayApi(this);
        api.history = new LocalHistory(this);
        repository = new RelayRepository(api::request);
        files = new RelayFiles(api, getContentResolver());
    }
}
