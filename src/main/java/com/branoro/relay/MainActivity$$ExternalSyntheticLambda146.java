package com.branoro.relay;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

/**
 * Click listener that keeps the activity, switch, chat id and text, and passes them with the
 * clicked view to MainActivity.
 */
public final class MainActivity$$ExternalSyntheticLambda146 implements View.OnClickListener {
   public final MainActivity f$0;

   public final SwitchCompat f$1;

   public final long f$2;

   public final String f$3;

   public MainActivity$$ExternalSyntheticLambda146(MainActivity activity, SwitchCompat switchView, long chatId, String text) {
      this.f$0 = activity;
      this.f$1 = switchView;
      this.f$2 = chatId;
      this.f$3 = text;
   }

   @Override
   public final void onClick(View view) {
      MainActivity.$r8$lambda$WKoFiW3w0R_n43RQHbvEkGk0XUI(this.f$0, this.f$1, this.f$2, this.f$3, view);
   }
}
