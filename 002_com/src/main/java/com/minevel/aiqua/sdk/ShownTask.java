/*
 * Runnable that reports its container's campaign notification id and type to the container's
 * listener as displayed.
 */
package com.minevel.aiqua.sdk;

class ShownTask implements Runnable {

    final ContainerCallback callback;
    ShownTask(ContainerCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.container.listener.onDisplayed(
                callback.container.campaign.getNotificationId(), callback.container.campaign.getType());
    }
}
