package com.branoro.relay;

import org.json.JSONObject;

/**
 * Runnable that keeps the activity, three longs, a payload and a flag, and passes them in
 * constructor order to MainActivity when run.
 */
public final class MainActivity$$ExternalSyntheticLambda163 implements Runnable {
    public final MainActivity f$0;

    public final long f$1;

    public final JSONObject f$2;

    public final long f$3;

    public final boolean f$4;

    public final long f$5;

    public MainActivity$$ExternalSyntheticLambda163(MainActivity activity, long first, JSONObject payload, long second, boolean flag, long third) {
        this.f$0 = activity;
        this.f$1 = first;
        this.f$2 = payload;
        this.f$3 = second;
        this.f$4 = flag;
        this.f$5 = third;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$278IGjkuh5SeaLb0NtU4f4mcUv4(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
