package com.branoro.relay;

import android.view.View;

import org.json.JSONObject;

/**
 * Click listener that keeps the activity, uid, two strings and a payload, and passes them with the
 * clicked view to MainActivity.
 */
public final class MainActivity$$ExternalSyntheticLambda184 implements View.OnClickListener {
    public final MainActivity f$0;

    public final long f$1;

    public final String f$2;

    public final String f$3;

    public final JSONObject f$4;

    public MainActivity$$ExternalSyntheticLambda184(MainActivity activity, long uid, String first, String second, JSONObject payload) {
        this.f$0 = activity;
        this.f$1 = uid;
        this.f$2 = first;
        this.f$3 = second;
        this.f$4 = payload;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.$r8$lambda$Ek74MQf5Rhx1s_iLL4AHrF_Fcn0(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
