/*
 * Contract for a trigger that owns on-screen views and lets callers rebuild, remove or restyle
 * their edges; PIE_CONTROL is its only type.
 */
package com.torriTra.home.taskarou.trigger;

public interface TasKarouTrigger {
	
	public enum TriggerType {

		PIE_CONTROL
	}	
	
	public abstract void destroyViews();
	
	public abstract void updateViews();
	
	public abstract void updateEdgesThickness(int newThickness);
	
	public abstract void updateEdgesColor(int newColor);

}
