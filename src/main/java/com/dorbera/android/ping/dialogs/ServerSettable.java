/*
 * Contract for objects that can be given a server name, which must be non-null.
 */
package com.dorbera.android.ping.dialogs;

import android.support.annotation.NonNull;

public interface ServerSettable {

    void setServer(@NonNull String server);

}
