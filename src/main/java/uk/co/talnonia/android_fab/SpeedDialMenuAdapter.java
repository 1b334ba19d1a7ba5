/*
 * Subclasses supply a menu item count and MenuItem values; the no-argument MenuItem sets both
 * resource ids to -1.
 */
package uk.co.talnonia.android_fab;

public abstract class SpeedDialMenuAdapter {
    public static class MenuItem {
        public final int iconResId;

        public final int labelResId;

        public MenuItem() {
            this.iconResId = -1;
            this.labelResId = -1;
        }
    }

    public abstract MenuItem getMenuItem();

    public abstract int getCount();
}
