package com.branoro.relay;

import org.json.JSONObject;

/**
 * Runnable that keeps the activity, uid, payload and text, and hands them to MainActivity when
 * run.
 */
public final class MainActivity$$ExternalSyntheticLambda16 implements Runnable {
   public final MainActivity f$0;

   public final long f$1;

   public final JSONObject f$2;

   public final String f$3;

   public MainActivity$$ExternalSyntheticLambda16(MainActivity activity, long uid, JSONObject payload, String text) {
      this.f$0 = activity;
      this.f$1 = uid;
      this.f$2 = payload;
      this.f$3 = text;
   }

   @Override
   public final void run() {
      MainActivity.$r8$lambda$iF2a44P5i_TRGtefo4uQuOhFbUs(this.f$0, this.f$1, this.f$2, this.f$3);
   }
}
