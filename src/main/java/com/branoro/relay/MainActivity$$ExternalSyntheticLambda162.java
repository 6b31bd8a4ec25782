package com.branoro.relay;

import org.json.JSONObject;

/**
 * Runnable that keeps the activity, a payload and three long values, and passes them in order to
 * MainActivity when run.
 */
public final class MainActivity$$ExternalSyntheticLambda162 implements Runnable {
    public final MainActivity f$0;

    public final JSONObject f$1;

    public final long f$2;

    public final long f$3;

    public final long f$4;

    public MainActivity$$ExternalSyntheticLambda162(MainActivity activity, JSONObject payload, long first, long second, long third) {
        this.f$0 = activity;
        this.f$1 = payload;
        this.f$2 = first;
        this.f$3 = second;
        this.f$4 = third;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$SoOhCXMsmHa3afENH7c_aGkQ_Ac(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
