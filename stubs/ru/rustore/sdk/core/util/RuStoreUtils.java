// Stand-in for the RuStore SDK's utilities: checks whether the RuStore app is installed.
package ru.rustore.sdk.core.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class RuStoreUtils {

    public static final RuStoreUtils INSTANCE = new RuStoreUtils();

    private RuStoreUtils() {
    }

    public boolean isRuStoreInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("ru.vk.store", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
