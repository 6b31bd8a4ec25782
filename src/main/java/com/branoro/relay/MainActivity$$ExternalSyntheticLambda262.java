package com.branoro.relay;

import android.view.MenuItem;

/**
 * Menu item listener that keeps the activity, uid, three strings and a flag. MainActivity's result
 * is returned as the handled flag.
 */
public final class MainActivity$$ExternalSyntheticLambda262 implements MenuItem.OnMenuItemClickListener {
    public final MainActivity f$0;

    public final long f$1;

    public final String f$2;

    public final String f$3;

    public final String f$4;

    public final boolean f$5;

    public MainActivity$$ExternalSyntheticLambda262(MainActivity activity, long uid, String first, String second, String third, boolean flag) {
        this.f$0 = activity;
        this.f$1 = uid;
        this.f$2 = first;
        this.f$3 = second;
        this.f$4 = third;
        this.f$5 = flag;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        return MainActivity.$r8$lambda$l6CPyzw0XCuCovM9WzIg1HF0Fqc(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, menuItem);
    }
}
