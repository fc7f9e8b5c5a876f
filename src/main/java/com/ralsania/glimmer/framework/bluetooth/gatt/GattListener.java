/*
 * Callbacks BulbGattService fires for connection, disconnection and completed service discovery.
 */
package com.ralsania.glimmer.framework.bluetooth.gatt;

public interface GattListener {
	public void onConnected();
	public void onDisconnected();
	public void onGattFound();
}
