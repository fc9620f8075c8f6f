/*
 * Collects RemoteSalesNotification objects, in the order added, in a package-visible list that
 * addNotification appends to.
 */
package com.welvoro.notifications;

import java.util.ArrayList;
import java.util.List;

public class Notifications {
    List<RemoteSalesNotification> notificationList;

    public Notifications() {
        this.notificationList = new ArrayList<>();
    }

    public void addNotification(RemoteSalesNotification notification)
    {
        notificationList.add(notification);
    }
}
