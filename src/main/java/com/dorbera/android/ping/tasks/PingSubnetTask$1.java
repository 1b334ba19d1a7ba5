package com.dorbera.android.ping.tasks;

import java.util.Comparator;

class PingSubnetTask$1 implements Comparator {
    @SuppressWarnings("unchecked")
    @Override
    public int compare(Object o1, Object o2) {
        String s1 = (String) o1;
        String s2 = (String) o2;
        String a1 = s1.substring(s1.lastIndexOf(".") + 1);
        String a2 = s2.substring(s1.lastIndexOf(".") + 1);
        return Integer.valueOf(a1).compareTo(Integer.valueOf(a2));
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }

    PingSubnetTask$1(PingSubnetTask pingSubnetTask) {
        super();
        task = pingSubnetTask;
    }

    final PingSubnetTask task;
}
