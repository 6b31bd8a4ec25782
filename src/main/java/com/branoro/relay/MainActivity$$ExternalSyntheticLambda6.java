package com.branoro.relay;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Dialog button listener that keeps the activity, uid, a list and an id, and passes them with the
 * dialog and button index to MainActivity.
 */
public final class MainActivity$$ExternalSyntheticLambda6 implements DialogInterface.OnClickListener {
    public final MainActivity f$0;

    public final long f$1;

    public final ArrayList f$2;

    public final long f$3;

    public MainActivity$$ExternalSyntheticLambda6(MainActivity activity, long uid, ArrayList items, long id) {
        this.f$0 = activity;
        this.f$1 = uid;
        this.f$2 = items;
        this.f$3 = id;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity.$r8$lambda$PpCmq1ZNiTvX7cU5ymLiWCzN9rM(this.f$0, this.f$1, this.f$2, this.f$3, dialogInterface, i);
    }
}
